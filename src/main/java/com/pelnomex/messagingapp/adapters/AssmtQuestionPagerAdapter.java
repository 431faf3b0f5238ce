/*
 * Supplies the ViewPager with one question fragment per assessment question. The fragment type
 * depends on the user's role and attempt state, and the question is passed as JSON in the
 * fragment's arguments. The adapter also remembers which fragment the pager currently shows, so
 * callers can reach it through getPrimaryFragment.
 */
package com.pelnomex.messagingapp.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.pelnomex.messagingapp.fragments.assessment.AdminViewQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.MemberAttemptQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.MemberViewQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.QuestionFragment;
import com.pelnomex.messagingapp.interfaces.AssmtInfoProvider;

/**
 * AssmtQuestionPagerAdapter is an adapter for ViewPager.
 * This adapter will load questions
 */
public class AssmtQuestionPagerAdapter extends FragmentStatePagerAdapter {

    private AssmtInfoProvider assmtInfoProvider;
    /**
     * The fragment on screen, as last reported by setPrimaryItem; null until the pager first sets
     * one.
     */
    private Fragment mPrimaryFragment;

    private String groupId;

    public Fragment getPrimaryFragment() {
        return mPrimaryFragment;
    }

    public AssmtQuestionPagerAdapter(FragmentManager fm, AssmtInfoProvider assmtInfoProvider, String groupId) {
        super(fm);
        this.assmtInfoProvider = assmtInfoProvider;
        this.groupId = groupId;
    }

    @Override
    public Fragment getItem(int position) {
        return generateFragment(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (mPrimaryFragment != object) {
            mPrimaryFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount() {
        return assmtInfoProvider.getQuestionCount();
    }

    /**
     * Admins get the admin view fragment, members who are attempting get the attempt fragment, and
     * any other member gets the member view fragment. The question number is passed 0-based, and
     * the group id is passed unchanged.
     */
    @NonNull
    private QuestionFragment generateFragment(int position) {
        QuestionFragment questionFragment;

        if (assmtInfoProvider.isUserAdmin()) {
            questionFragment = new AdminViewQuestionFragment();
        } else if (assmtInfoProvider.isAttempting()) {
            questionFragment = new MemberAttemptQuestionFragment();
        } else {
            questionFragment = new MemberViewQuestionFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_ASSMT_QUES_INFO_JSON",
                assmtInfoProvider.getQuestion(position).toJson());

        bundle.putInt("PARAM_ASSMT_QUES_NO", position);
        bundle.putString("PARAM_GROUP_ID", groupId);

        questionFragment.setArguments(bundle);
        return questionFragment;
    }
}

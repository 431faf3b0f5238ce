/*
 * Supplies the pages of a swipeable pager: one fragment per lesson plan entry or one per offline
 * resource, depending on which list the constructor received. The chosen list fixes contentType,
 * and getItem and getCount both switch on it, so one adapter never mixes the two lists. An
 * overloaded generateFragment builds each page. It picks a fragment class from the item's type and
 * passes everything the fragment needs through an argument Bundle. setPrimaryItem records the page
 * currently shown, so callers can reach it through getPrimaryFragment.
 */
package com.pelnomex.messagingapp.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.assessment.LPAssmtFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPDocumentFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPFormFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPImageFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPUnPublishedFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPVideoFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.ArrayList;

public class LPContentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Decides which of the two lists backs the pager; the constructor sets it and nothing changes
     * it afterward.
     */
    private LesPlanDetailFragment.CONTENT_TYPE contentType;
    private ArrayList<LPMeta> nodesMeta;
    private ArrayList<OfflineResource> offlineResources;
    /**
     * Fragment the pager last reported as primary, which is the visible page; null until the first
     * setPrimaryItem call.
     */
    private Fragment mPrimaryFragment;

    public LPContentPagerAdapter(FragmentManager fm, @Nullable ArrayList<LPMeta> lpMeta, @Nullable ArrayList<OfflineResource> offlineResList) {
        super(fm);
        contentType = LesPlanDetailFragment.CONTENT_TYPE.LES_PLANS;
        // lpMeta takes priority when both lists are passed, and offlineResList is then ignored. If
        // neither is passed, the type stays LES_PLANS and no list is stored.
        if (lpMeta != null) {
            nodesMeta = lpMeta;
            contentType = LesPlanDetailFragment.CONTENT_TYPE.LES_PLANS;
        } else if (offlineResList != null)
        {
            offlineResources = offlineResList;
            contentType = LesPlanDetailFragment.CONTENT_TYPE.OFFLINE_RESOURCES;
        }

    }

    public Fragment getPrimaryFragment() {
        return mPrimaryFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes straight into the active list, so it must be below getCount.
        switch (contentType)
        {
            case LES_PLANS:
                return generateFragment(nodesMeta.get(position));
            case OFFLINE_RESOURCES:
                return generateFragment(offlineResources.get(position));
        }
        return null;
    }

    @Override
    public int getCount() {
        switch (contentType)
        {
            case LES_PLANS:
                return nodesMeta.size();
            case OFFLINE_RESOURCES:
                return offlineResources.size();
        }
        return 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this whenever the shown page changes; the cast expects each object
        // passed in to be one of the Fragments that getItem made.
        if (mPrimaryFragment != object)
            mPrimaryFragment = (Fragment) object;

        super.setPrimaryItem(container, position, object);
    }

    @NonNull
    private Fragment generateFragment(LPMeta lesPlanMeta) {
        // Any type or subtype the switch below does not match, and a document with no subtype,
        // falls back to an image fragment with no PARAM_CONTENT_URL.
        Fragment fragment = new LPImageFragment();
        Bundle arguments = new Bundle();
        // A plan that the selected group hides from this user, depending on admin role,
        // self-learning mode and join date, gets a placeholder showing its publish date instead of
        // its content. None of the common arguments below are added to that placeholder.
        if(lesPlanMeta.isDisabled(PelnomexApp.getSelectedGroupModel().isUserAdmin(),
                PelnomexApp.getSelectedGroupModel().isSelfLearningGroup(),
                PelnomexApp.getSelectedGroupModel().getUserJoinOn()))
        {
            return LPUnPublishedFragment.newInstance(lesPlanMeta.getPublishDate(PelnomexApp.getSelectedGroupModel().isSelfLearningGroup(),
                    PelnomexApp.getSelectedGroupModel().getUserJoinOn()));
        }

        // Each case replaces the fallback fragment with a type-specific one and adds its own
        // arguments. PARAM_CONTENT_URL comes from the relative path for PDFs, images and forms,
        // from the URL for HTML and stored video, and from the video id for YouTube.
        switch (lesPlanMeta.getLpType())
        {
            case DOCUMENT:
                if (lesPlanMeta.getSubType() != null)
                {
                    switch (lesPlanMeta.getSubType())
                    {
                        case PDF:
                            fragment = new LPPdfFragment();
                            arguments.putString("PARAM_CONTENT_URL", lesPlanMeta.getRelPath());
                            break;
                        case HTML:
                            fragment = new LPDocumentFragment();
                            arguments.putString("PARAM_CONTENT_URL", lesPlanMeta.getUrl());
                            break;
                    }
                }
                break;
            case VIDEO:
                // Writes the default back onto the meta object itself, so later calls for the same
                // item see AMAZON as its subtype.
                if (lesPlanMeta.getSubType() == null) {
                    lesPlanMeta.setSubType(Constants.LP_SUB_TYPE.AMAZON);
                }
                switch (lesPlanMeta.getSubType())
                {
                    case AMAZON:
                        fragment = new LPVideoFragment();
                        arguments.putString("PARAM_CONTENT_URL", lesPlanMeta.getUrl());
                        break;
                    case YOUTUBE:
                        fragment = new LPYoutubeFragment();
                        arguments.putString("PARAM_CONTENT_URL", lesPlanMeta.getYoutubeVideoId());
                        break;
                }
                break;
            case IMAGE:
                fragment = new LPImageFragment();
                arguments.putString("PARAM_CONTENT_URL", lesPlanMeta.getRelPath());
                break;
            case FORM:
                fragment = new LPFormFragment();
                arguments.putString("PARAM_CONTENT_URL", lesPlanMeta.getRelPath());
                arguments.putString("PARAM_TEMPLATE_ID", lesPlanMeta.getTemplateId());
                arguments.putBoolean("PARAM_IS_MEMBER_ONLY_FORM", lesPlanMeta.onlyForMember());
                // This flag is the inverse of the app-wide user's admin flag, not of the selected
                // group's admin flag used in the check above.
                arguments.putBoolean("PARAM_IS_USER_MEMBER", !PelnomexApp.userModel().isAdmin());
                break;
            case ASSESSMENT:
                fragment = new LPAssmtFragment();
                // Assessment and survey share one fragment class, and only this flag tells them
                // apart; neither passes a content URL.
                arguments.putBoolean("PARAM_IS_SURVEY", false);
                break;
            case SURVEY:
                fragment = new LPAssmtFragment();
                arguments.putBoolean("PARAM_IS_SURVEY", true);
                break;

        }

        // Added for every type that gets past the unpublished check, alongside whatever keys the
        // switch put in.
        arguments.putString("PARAM_CONTENT_NID", lesPlanMeta.getId());
        arguments.putString("PARAM_REF_ID", lesPlanMeta.getRefId());
        arguments.putString("PARAM_LU_NAME", lesPlanMeta.getName());
        arguments.putString("PARAM_GROUP_ID", PelnomexApp.getSelectedGroupModel().getId());
        arguments.putBoolean("PARAM_IS_MOCK_TEST", PelnomexApp.getSelectedGroupModel().isMockTest());
        arguments.putLong("PARAM_LP_PUBLISHED_ON", lesPlanMeta.getPublishOn());
        arguments.putLong("PARAM_LP_DEADLINE", lesPlanMeta.getDeadline());
        // Marks the page as coming from lesson plans, letting the fragment tell it apart from an
        // offline resource page.
        arguments.putSerializable("PARAM_LU_SOURCE_TYPE", Constants.LU_SOURCE_TYPE.RESOURCES);
        fragment.setArguments(arguments);
        return fragment;
    }
    @NonNull
    private Fragment generateFragment(OfflineResource offlineResource) {
        // Types other than image, pdf and video keep this image fragment.
        Fragment fragment = new LPImageFragment();
        Bundle arguments = new Bundle();
        // Enum valueOf throws IllegalArgumentException when the stored type string matches no
        // constant exactly, case included. Every resource type must therefore be one of the enum's
        // names.
        switch (Constants.CHAT_DATA_TYPE.valueOf(offlineResource.getType())) {
            case image:
                fragment = new LPImageFragment();
                break;
            case pdf:
                fragment = new LPPdfFragment();
                break;
            case video:
                fragment = new LPVideoFragment();
                break;
        }
        // Content comes from a local path derived from the resource id, and this path is what
        // PARAM_CONTENT_URL carries below.
        String offlineResPath = PelnomexUtils.offlineResourcePath(PelnomexApp.getInstance(), offlineResource.getId());

        arguments.putString("PARAM_CONTENT_NID", offlineResource.getId());
        arguments.putString("PARAM_LU_NAME", offlineResource.getName());
        arguments.putString("PARAM_GROUP_ID", offlineResource.getParent_group_id());
        arguments.putLong("PARAM_LP_PUBLISHED_ON", offlineResource.getPublishOn());
        arguments.putLong("PARAM_LP_DEADLINE", offlineResource.getDeadline());

        arguments.putString("PARAM_CONTENT_URL", offlineResPath);
        arguments.putSerializable("PARAM_LU_SOURCE_TYPE", Constants.LU_SOURCE_TYPE.OFFLINE_RESOURCES);

        // Set only on this path and never on the lesson plan path, so the fragment can distinguish
        // offline pages.
        arguments.putBoolean("PARAM_IS_OFFLINE_CONTENT", true);
        // Check if content is downloaded by Admin
        arguments.putBoolean("PARAM_IS_ADMIN_DOWNLOADED_CONTENT", offlineResource.getIsUserAdmin());
        arguments.putString("PARAM_OFFLINE_RES_FILE_NAME", offlineResource.getFileName());
        fragment.setArguments(arguments);
        return fragment;
    }
}

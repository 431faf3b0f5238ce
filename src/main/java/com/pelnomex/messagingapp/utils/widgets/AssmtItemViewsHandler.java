/*
 * Builds the body of an assessment or survey card inside a given LinearLayout. addHeaderView
 * clears the layout, so a rebuild starts with it and then appends rows in call order. Each row
 * view is created on first use and kept for reuse, so one handler can redraw the same card. The
 * admin and mock-test flags are fixed at construction and decide footer style and whether time
 * spent is shown.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class AssmtItemViewsHandler {

    private LinearLayout cardBody;
    private Context mContext;
    private AssmtCardHeaderView headerView;
    private AssmtCardFooterView footerView;
    /**
     * Each row view is cached and built once. A cached view can be added again only after
     * removeAllViews has detached it, since addView throws IllegalStateException for a view that
     * already has a parent.
     */
    private AssmtCardItemView noOfQuesView, maxTimeView, timeSpentView, noOfUserCompletedView, accuracyView , resultView ,noOfQuestAttemptedView;
    private AssmtCardInstructionView instructionView;
    private boolean isMockTest, isAdmin;

    public AssmtItemViewsHandler(Context context, LinearLayout cardBody, boolean isAdmin, boolean isMockTest) {
        this.mContext = context;
        this.cardBody = cardBody;
        this.isAdmin = isAdmin;
        this.isMockTest = isMockTest;
    }

    public void addHeaderView(boolean isSurvey) {
        // Detaches every cached row. This lets the add calls that follow append them again.
        cardBody.removeAllViews();
        if (headerView == null) {
            // The survey flag from the first call is kept; later calls reuse this header
            // unchanged.
            headerView = new AssmtCardHeaderView(mContext, isSurvey);
        }
        cardBody.addView(headerView);
    }

    public void addFooterView(@StringRes int rightButtonRes, boolean isSurvey, @NonNull View.OnClickListener rightListner, @Nullable View.OnClickListener leftListner, boolean isVisible) {
        // When not visible, nothing is added and no footer is created.
        if (!isVisible)
            return;
        if (footerView == null) {
            // Listeners, admin style and survey flag are fixed by this first call; later calls
            // only reach update.
            footerView = new AssmtCardFooterView(mContext, isAdmin, isSurvey, rightButtonRes, rightListner, leftListner);
        }
        footerView.update(rightButtonRes);
        cardBody.addView(footerView);
    }


    public void addNoOfQuesView(int noOfQues) {
        if (noOfQuesView == null) {
            noOfQuesView = new AssmtCardItemView(mContext);
        }
        // The count fills the format argument of the questions string; this row has no bar.
        noOfQuesView.updateView(R.drawable.ic_help_primary, String.format(mContext.getString(R.string.no_of_questions), noOfQues), null);
        cardBody.addView(noOfQuesView);
    }

    public void addMaxTimeView(String maxTime) {
        if (maxTimeView == null) {
            maxTimeView = new AssmtCardItemView(mContext);
        }
        maxTimeView.updateView(R.drawable.ic_av_timer_primary, maxTime, null);
        cardBody.addView(maxTimeView);
    }

    public void addTimeSpentView(long timeSpent, long maxTime) {
        // Mock tests skip this row entirely.
        if (isMockTest)
            return;
        if (timeSpentView == null) {
            timeSpentView = new AssmtCardItemView(mContext);
        }
        if (maxTime > 0) {
            // Both values go to the bar as int. For example, timeSpent 300 with maxTime 600 fills
            // half the bar.
            timeSpentView.updateView(R.drawable.ic_av_timer_primary, mContext.getString(R.string.time_spent),
                    PelnomexUtils.getTimeString(timeSpent) + "/" + PelnomexUtils.getTimeString(maxTime), (int) maxTime, (int) timeSpent);
        } else {
            // Without a max no bar is set, and a bar from an earlier call is hidden.
            timeSpentView.updateView(R.drawable.ic_av_timer_primary, mContext.getString(R.string.time_spent),
                    PelnomexUtils.getTimeString(timeSpent));
        }
        cardBody.addView(timeSpentView);
    }

    public void addNoOfUsersCompletedView(int userCompleted, int userCount) {
        if (noOfUserCompletedView == null) {
            noOfUserCompletedView = new AssmtCardItemView(mContext);
        }
        noOfUserCompletedView.updateView(R.drawable.ic_people_primary,
                mContext.getString(R.string.no_of_users_completed), userCompleted + "/" + userCount, userCount, userCompleted);
        cardBody.addView(noOfUserCompletedView);
    }

    public void addAccuracyView(int accuracy) {
        if (accuracyView == null) {
            accuracyView = new AssmtCardItemView(mContext);
        }
        accuracyView.updateView(R.drawable.ic_accuracy_primary,
                mContext.getString(R.string.average_accuracy), accuracy + "%", 100, accuracy);
        cardBody.addView(accuracyView);
    }

    public void addInstructionView(boolean isSurvey) {
        if (instructionView == null) {
            // Like the header, this keeps the survey flag from its first creation.
            instructionView = new AssmtCardInstructionView(mContext, isSurvey);
        }
        cardBody.addView(instructionView);
    }

    public void addResultView(int noOfCorrectAns, int noOfQues) {
        if (resultView == null) {
            resultView = new AssmtCardItemView(mContext);
        }
        // Float division before rounding keeps the fraction. For example, 7 of 9 gives 77.78,
        // shown as "78%". The bar then uses the raw counts, 7 of max 9.
        int result = Math.round((float)noOfCorrectAns/noOfQues * 100);
        resultView.updateView(R.drawable.ic_accuracy_primary,
                mContext.getString(R.string.result), result + "%", noOfQues, noOfCorrectAns);
        cardBody.addView(resultView);
    }

    public void addNoOfQuesAttemptedView(int noOfAttempted, int noOfQues) {
        if (noOfQuestAttemptedView == null) {
            noOfQuestAttemptedView = new AssmtCardItemView(mContext);
        }
        noOfQuestAttemptedView.updateView(R.drawable.ic_help_primary,
                mContext.getString(R.string.question_attempted),noOfAttempted + "/" + noOfQues, noOfQues, noOfAttempted );
        cardBody.addView(noOfQuestAttemptedView);
    }

    public void addSurveyCompletedView() {
            // A new view is inflated on each call, not cached. Passing cardBody with false gives
            // it the body's layout params without attaching it twice.
            View view = LayoutInflater.from(mContext).inflate(R.layout.survey_card_item_completed, cardBody, false);
        cardBody.addView(view);
    }
}

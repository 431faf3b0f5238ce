/*
 * Chat item that shows a shared file's name and a type icon, plus a row of status chips for
 * assessments and surveys. setChatData fills the view from a ChatData and picks the chips' content
 * by role. Admins see question count, completions and average accuracy. Members see progress,
 * result and a start, resume or view-attempts label. A click anywhere on the view hands the stored
 * ChatData to the registered listener, so setChatData must run first, and the view can be filled
 * again for another item.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.assessment.AdminAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.utils.Constants;

public class ShareDataView extends LinearLayout implements View.OnClickListener {

    private TextView filename;
    private ImageView picto;
    private TextView chipQuesCount;
    private TextView chipUserCompleted;
    private TextView chipResult;
    private TextView chipStatus;
    private View asstmInfo;
    private OnShareDataCLickListener mOnShareDataCLickListener;
    /**
     * Stored by setChatData, null until then, and handed to the click listener as it is.
     */
    private ChatData chatData;
    /**
     * Used as the total in the admin completions chip.
     */
    private int mTotalMembersCount;

    public ShareDataView(Context context) {
        super(context);

        init();
    }

    public ShareDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ShareDataView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {

        // Attaching the layout to this view makes the findViewById calls below resolve inside it.
        inflate(getContext(), R.layout.item_chat_message_share_data, ShareDataView.this);
        asstmInfo = findViewById(R.id.ll_assmt_info);
        filename = findViewById(R.id.tv_filename);
        picto = findViewById(R.id.iv_picto);
        chipQuesCount = findViewById(R.id.tv_info_chip_ques_count);
        chipUserCompleted = findViewById(R.id.tv_info_chip_user_completed);
        chipResult = findViewById(R.id.tv_info_chip_result);
        chipStatus = findViewById(R.id.tv_info_chip_status);

        // The whole item acts as one click target, reported through onClick.
        setOnClickListener(this);
    }

    /**
     * Returns this so setChatData can be chained after it.
     */
    public ShareDataView setOnShareDataCLickListener(OnShareDataCLickListener mOnShareDataCLickListener) {
        this.mOnShareDataCLickListener = mOnShareDataCLickListener;
        return this;
    }

    /**
     * totalMembers is only used by the admin completions text. adminAssmtInfo and memberAssmtInfo
     * only matter for the assessment and survey types.
     */
    public ShareDataView setChatData(boolean isAdmin, ChatData chatData, @Nullable AdminAssmtInfo adminAssmtInfo, @Nullable MemberAssmtInfo memberAssmtInfo, int totalMembers) {

        this.chatData = chatData;
        this.mTotalMembersCount = totalMembers;
        filename.setText(chatData.getName());

        int drawableResource;

        boolean isSurvey;
        Constants.CHAT_DATA_TYPE type = chatData.getType();
        // Each listed type sets asstmInfo's visibility because the view may be filled again by a
        // later call. The default branch leaves that visibility as it was.
        switch (type) {

            case pdf:
            case html:
                drawableResource = R.drawable.ic_picto_document_white;
                asstmInfo.setVisibility(GONE);
                break;
            case image:
                drawableResource = R.drawable.ic_picto_image_white;
                asstmInfo.setVisibility(GONE);
                break;
            case audio:
                drawableResource = R.drawable.ic_picto_audio_white;
                asstmInfo.setVisibility(GONE);
                break;
            case video:
                drawableResource = R.drawable.ic_picto_video_white;
                asstmInfo.setVisibility(GONE);
                break;
            case assessment:
                drawableResource = R.drawable.ic_picto_assessment_white;
                asstmInfo.setVisibility(VISIBLE);
                // isSurvey only affects the result chips; the count and status chips are the same
                // for both types.
                isSurvey = false;
                updateAssmtInfoChips(isAdmin, isSurvey, adminAssmtInfo, memberAssmtInfo);
                break;
            case survey:
                drawableResource = R.drawable.ic_picto_survey_white;
                asstmInfo.setVisibility(VISIBLE);
                isSurvey = true;
                updateAssmtInfoChips(isAdmin, isSurvey, adminAssmtInfo, memberAssmtInfo);
                break;
            case form:
                drawableResource = R.drawable.ic_picto_form_white;
                asstmInfo.setVisibility(GONE);

                break;
            default:
                drawableResource = R.drawable.ic_picto_image_white;
                break;
        }
        picto.setImageResource(drawableResource);

        return this;
    }

    /**
     * No chip is cleared before filling. On the admin path a null adminAssmtInfo returns early and
     * leaves the chips from the last fill, and chipQuesCount is never hidden here.
     */
    private void updateAssmtInfoChips(boolean isAdmin, boolean isSurvey, @Nullable AdminAssmtInfo adminAssmtInfo, @Nullable MemberAssmtInfo memberAssmtInfo) {
        if (isAdmin) {
            if (adminAssmtInfo == null)
                return;

            // questions count
            chipQuesCount.setText(String.format(getContext().getString(R.string._questions), chatData.getNoOfQuestions()));

            // user completed chip.
            if (adminAssmtInfo.getCompletedBy() > 0) {
                chipUserCompleted.setVisibility(VISIBLE);
                chipUserCompleted.setText(String.format(getContext().getString(R.string._user_completed), adminAssmtInfo.getCompletedBy(), mTotalMembersCount));
            } else {
                chipUserCompleted.setVisibility(GONE);
            }

            // Average accuracy is shown only once someone has completed, and never for surveys.
            if (!isSurvey && adminAssmtInfo.getCompletedBy() > 0) {
                chipResult.setVisibility(VISIBLE);
                chipResult.setText(String.format(getContext().getString(R.string._avg_accuracy), adminAssmtInfo.getAccuracy()));
            } else {
                chipResult.setVisibility(GONE);
            }

            chipStatus.setText(R.string.btn_text_view_details);

        } else {
            // Members never see the completions chip.
            chipUserCompleted.setVisibility(GONE);

            if (memberAssmtInfo == null) {// not started
                // questions count
                chipQuesCount.setText(String.format(getContext().getString(R.string._questions), chatData.getNoOfQuestions()));

                chipResult.setVisibility(GONE);

                // status chip
                chipStatus.setText(R.string.btn_text_start);
            } else {
                if (!memberAssmtInfo.isCompleted()) {// attempted but not completed
                    // questions attempted
                    chipQuesCount.setText(String.format(getContext().getString(R.string._questions_attempted), memberAssmtInfo.getQuesAttempted().size(), chatData.getNoOfQuestions()));

                    chipResult.setVisibility(GONE);

                    // status chip
                    chipStatus.setText(R.string.btn_text_resume);
                } else {// completed.
                    // questions attempted
                    chipQuesCount.setText(String.format(getContext().getString(R.string._questions_attempted), memberAssmtInfo.getQuesAttempted().size(), chatData.getNoOfQuestions()));

                    // status chip
                    chipStatus.setText(R.string.btn_text_view_attempts);


                    // The result chip appears only after completion, and only for assessments.
                    if (!isSurvey) {
                        // result chip
                        chipResult.setVisibility(VISIBLE);
                        chipResult.setText(String.format(getContext().getString(R.string._per_result), memberAssmtInfo.getResult(chatData.getNoOfQuestions())));
                    } else {
                        chipResult.setVisibility(GONE);
                    }
                }
            }

        }

    }

    @Override
    public void onClick(View v) {
        // A click before a listener is set is dropped, and chatData may still be null if
        // setChatData has not run.
        if (mOnShareDataCLickListener != null)
            mOnShareDataCLickListener.onShareDataClicked(chatData);
    }

    public interface OnShareDataCLickListener {
        void onShareDataClicked(ChatData chatData);
    }
}

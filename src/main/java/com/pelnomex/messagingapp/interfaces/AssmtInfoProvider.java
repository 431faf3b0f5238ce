package com.pelnomex.messagingapp.interfaces;

import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;

/**
 * Supplies an assessment's questions by position, the member's progress, and the survey and admin
 * flags.
 */
public interface AssmtInfoProvider {
    QuesMeta getQuestion(int position);

    int getQuestionCount();

    boolean isAttempting();

    MemberAssmtInfo getMemberAssmtInfo();

    boolean isSurvey();

    public boolean isUserAdmin();

    /**
     * Reports the question at position as picked, from its number circle or by a swipe.
     */
    void onQuestionSelected(int position, boolean fromCircle);
}

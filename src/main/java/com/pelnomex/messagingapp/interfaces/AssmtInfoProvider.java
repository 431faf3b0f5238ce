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
     * Reports a choice for the question at position, with whether it was correct.
     */
    void onQuestionSelected(int position, boolean isCorrect);
}

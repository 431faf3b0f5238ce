/*
 * Contract between a single question's view and its host: it exposes the options, whether each is
 * correct, the member's and admin's answer records, and it receives option taps.
 */
package com.pelnomex.messagingapp.interfaces;

import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;

public interface AssmtQuesProvider {
    boolean isCorrectOption(int position);

    int getOptionCount();

    String getOptionId(int position);

    String getOptionData(int position);

    boolean isSurvey();

    void onOptionSelected(int position);

    MemberQuesInfo getMemberQuesInfo();

    public AdminQuesInfo getAdminQuesInfo();
}

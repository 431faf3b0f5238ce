/*
 * Card header that inflates its layout and shows a survey or an assessment pictogram, picked once
 * at construction from the flag; nothing changes it later.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnomex.messagingapp.R;

public class AssmtCardHeaderView extends LinearLayout {

    private ImageView ivHeaderPicto;
    private boolean isSurvey;

    public AssmtCardHeaderView(Context context, boolean isSurvey) {
        super(context);
        this.isSurvey = isSurvey;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.assmt_card_header, this);
        ivHeaderPicto = findViewById(R.id.iv_header_picto);
        ivHeaderPicto.setImageResource(isSurvey ? R.drawable.ic_survey_white_big : R.drawable.ic_assessment_white_big);
    }
}

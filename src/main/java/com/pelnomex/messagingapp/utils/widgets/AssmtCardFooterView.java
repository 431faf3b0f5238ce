/*
 * Footer row of an assessment or survey card, built from one of two layouts chosen once by the
 * admin flag. The admin layout has a by-question button on the right and a by-member button on the
 * left, above a caption that names a survey or an assessment. The other layout has a single button
 * whose text comes from a string resource. update can later change that text.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;

public class AssmtCardFooterView extends LinearLayout {

    private boolean isSurvey;
    private boolean isAdmin;
    private Button btnLeft;
    private Button btnRight;
    private TextView tvCaption;

    public AssmtCardFooterView(Context context, boolean isAdmin, boolean isSurvey, @StringRes int rightRes, @NonNull View.OnClickListener rightListner, @NonNull View.OnClickListener leftListner) {
        super(context);
        this.isAdmin = isAdmin;
        this.isSurvey = isSurvey;
        // The survey flag needs no passing, since init reads the field, which is already set.
        init(isAdmin,rightRes,rightListner,leftListner);
    }

    private void init(boolean isAdmin, @StringRes int rightRes,@NonNull View.OnClickListener rightListner, @NonNull View.OnClickListener leftListner) {
        // For admins, rightRes is not used; the two buttons keep the labels from the admin layout.
        if(isAdmin){
            inflate(getContext(), R.layout.assmt_card_footer_admin,this);
            btnRight = findViewById(R.id.btn_by_ques);
            btnRight.setOnClickListener(rightListner);

            btnLeft = findViewById(R.id.btn_by_mem);
            tvCaption = findViewById(R.id.tv_caption);
            // Fills the caption's format argument with "Survey" or "Assessment".
            tvCaption.setText(getContext().getString(R.string.view_reports_of_,isSurvey?"Survey":"Assessment"));
            btnLeft.setOnClickListener(leftListner);
        }else {
            inflate(getContext(), R.layout.assmt_card_footer,this);
            btnRight = findViewById(R.id.btn_done);
            btnRight.setText(rightRes);
            btnRight.setOnClickListener(rightListner);
        }
    }

    /**
     * Has no effect for admins, whose right button keeps its layout label.
     */
    public void update(@StringRes int rightRes){
        if(!isAdmin) {
            btnRight.setText(rightRes);
        }
    }
}

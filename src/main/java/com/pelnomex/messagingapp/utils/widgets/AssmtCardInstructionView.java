/*
 * Collapsible instructions section of an assessment card. The whole header row is the click
 * target, and each tap flips the expanded state. The details block is then shown or removed from
 * layout, and the arrow icon is switched to match. The state starts as expanded.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnomex.messagingapp.R;

public class AssmtCardInstructionView extends LinearLayout implements View.OnClickListener {

    private boolean isSurvey;

    private View viewHeader;
    private View viewDetails;
    private ImageView ivExpStatus;
    /**
     * Starts true, so the first tap collapses the details and shows the down arrow.
     */
    private boolean expanded = true;

    public AssmtCardInstructionView(Context context, boolean isSurvey) {
        super(context);
        this.isSurvey = isSurvey;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.assmt_card_item_intuctions, this);
        viewHeader = findViewById(R.id.rl_header);
        viewHeader.setOnClickListener(this);
        viewDetails = findViewById(R.id.ll_details);
        ivExpStatus = findViewById(R.id.iv_exp_status);
    }


    /**
     * Only stores the flag; nothing in the view is redrawn from it.
     */
    public void update(boolean value) {
        isSurvey = value;

    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        // GONE rather than INVISIBLE, so the collapsed card shrinks to the header's height.
        viewDetails.setVisibility(expanded ? VISIBLE : GONE);
        ivExpStatus.setImageResource(expanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
    }
}

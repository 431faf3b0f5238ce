/*
 * One row of an assessment card: a pictogram, a start label, an end label and an optional progress
 * bar. The three-argument updateView sets the texts and hides the bar. The five-argument form
 * calls it, then shows the bar with the given values.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;

public class AssmtCardItemView extends RelativeLayout {

    private ImageView ivPicto;
    private TextView tvStart;
    private TextView tvEnd;
    private ProgressBar progressBar;

    public AssmtCardItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.assmt_card_item, this);
        tvStart = findViewById(R.id.tv_text_start);
        tvEnd = findViewById(R.id.tv_text_end);
        ivPicto = findViewById(R.id.iv_picto);
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * A null string shows an empty label. The bar is hidden; the form with a max shows it.
     */
    public void updateView(@DrawableRes int pictoRes, @Nullable String startString, @Nullable String endString) {
        ivPicto.setImageResource(pictoRes);
        tvStart.setText(startString);
        tvEnd.setText(endString);
        progressBar.setVisibility(GONE);
    }

    public void updateView(@DrawableRes int pictoRes, @Nullable String startString, @Nullable String endString, int max, int progress) {
        // Runs the three-argument form first, which hides the bar, so the bar shows only after the
        // lines below.
        updateView(pictoRes, startString, endString);
        progressBar.setVisibility(VISIBLE);
        // The max is set before the progress, since ProgressBar clamps progress to the current
        // max. For example, max 10 and progress 4 shows 40 percent.
        progressBar.setMax(max);
        // The secondary progress at max fills the whole track behind the primary progress.
        progressBar.setSecondaryProgress(max);
        progressBar.setProgress(progress);
    }


}

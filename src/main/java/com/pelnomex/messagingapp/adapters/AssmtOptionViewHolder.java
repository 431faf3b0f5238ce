/*
 * Holds the views shared by assessment option rows and shows a progress bar in place of the
 * option's web view while its content loads.
 */
package com.pelnomex.messagingapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.utils.widgets.PelnomexWebView;

/**
 * {@link AssmtOptionViewHolder} is a generic viewholder for assessment option items,
 * such as {@link R.layout#item_assmt_option_admin}.
 */
public class AssmtOptionViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "AssmtOptionViewHolder";

    protected View contentView;
    protected ImageView ivAnswerState;
    protected PelnomexWebView wvOption;
    protected ProgressBar progressBar;

    public AssmtOptionViewHolder(View itemView) {
        super(itemView);
        contentView = itemView.findViewById(R.id.rl_card_content);
        ivAnswerState = itemView.findViewById(R.id.iv_state);
        wvOption = itemView.findViewById(R.id.wv_option);
        progressBar = itemView.findViewById(R.id.progress_bar);
        // Attaching the client here lets this row's load progress and console messages drive its
        // loader.
        wvOption.setWebChromeClient(mWebChromeClient);
    }

    private void showLoader() {
        progressBar.setVisibility(View.VISIBLE);
        wvOption.setVisibility(View.INVISIBLE);
    }

    private void hideLoader() {
        progressBar.setVisibility(View.GONE);
        wvOption.setVisibility(View.VISIBLE);
    }

    /**
     * Progress below 100 shows the loader, but only a console message from the page hides it
     * again; reaching 100 alone leaves the loader up.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress < 100) {
                showLoader();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            hideLoader();
            return super.onConsoleMessage(consoleMessage);
        }
    };
}

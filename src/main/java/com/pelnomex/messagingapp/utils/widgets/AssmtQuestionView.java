/*
 * Card that shows one assessment question: a numbered badge, and the question HTML in a web view
 * with a spinner shown while it loads. A WebViewClient watches page start and finish and swaps the
 * visibility of the web view and the spinner. setInfo fills the number, text and theme, and
 * updateTheme recolors only the badge.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnomex.messagingapp.R;

public class AssmtQuestionView extends CardView {

    private AssmtQuesNoView tvQuesNo;
    private ProgressBar progressBar;
    private PelnomexWebView wvQuestion;

    public AssmtQuestionView(Context context) {
        super(context);
        init();
    }

    public AssmtQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AssmtQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.item_assmt_question, this);
        tvQuesNo = findViewById(R.id.qv_ques_no);
        // Sets the badge text to 13sp, overriding the text size from the layout for the badge.
        tvQuesNo.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);

        progressBar = findViewById(R.id.progress_bar);
        wvQuestion = findViewById(R.id.wv_question);
        // The client field is already assigned here, since field initializers run before the
        // constructor body that calls init.
        wvQuestion.setWebViewClient(webViewClient);

    }

    public void setInfo(int queNo, String questionText, AssmtQuesNoView.THEME theme) {
        // Question numbers are zero-based on input; 0 shows as "1".
        tvQuesNo.setText(Integer.toString(queNo + 1));
        wvQuestion.loadData(questionText);
        tvQuesNo.setTheme(theme);
    }

    public void updateTheme(AssmtQuesNoView.THEME theme) {
        tvQuesNo.setTheme(theme);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // INVISIBLE keeps the web view's space while the spinner shows, so the card does not
            // change size as the page loads.
            wvQuestion.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Shows the question and hides the spinner; GONE removes the spinner from layout.
            wvQuestion.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(webView, url);
        }
    };

}

/*
 * Web view for showing documents that tells LuViewPage whether it should keep a horizontal drag.
 * isZoomed asks the view itself whether any horizontal scroll room is left. The two direction
 * flags are plain state that callers must set as the content reaches or leaves an edge. It starts
 * able to go right but not left.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PdfWebView extends WebView {


    /**
     * LuViewPage reads these only when the view is not zoomed, and nothing in this class changes
     * them.
     */
    private boolean canScrollRight = true;
    private boolean canScrollLeft = false;

    public PdfWebView(Context context) {
        super(context);

        init();
    }

    public PdfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PdfWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Zoom ends up enabled because the later call wins, and the on-screen buttons are hidden
        // so only pinch zooming is offered.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        setWebChromeClient(new WebChromeClient());

    }

    public boolean isZoomed() {
        // True whenever either horizontal direction still has scroll room, for example after a
        // pinch zoom.
        return canScrollHorizontally(-1) || canScrollHorizontally(1);
    }

    public boolean isCanScrollRight() {
        return canScrollRight;
    }

    public void setCanScrollRight(boolean canScrollRight) {
        this.canScrollRight = canScrollRight;
    }

    public boolean isCanScrollLeft() {
        return canScrollLeft;
    }

    public void setCanScrollLeft(boolean canScrollLeft) {
        this.canScrollLeft = canScrollLeft;
    }


}

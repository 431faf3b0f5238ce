/*
 * Web view that renders an HTML fragment with MathJax typesetting and reports single-finger taps
 * through its own click listener. loadData wraps the trimmed fragment in a page that loads MathJax
 * from a CDN. When the fragment carries an http-src attribute, its URL is first sent to
 * GroupProvider for signing. The page loads only when the signed-URL callback arrives, with that
 * attribute rewritten to a normal src. htmlData and http_src carry the fragment and the matched
 * attribute between the request and its callback.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.providers.GroupProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PelnomexWebView extends WebView implements GroupProvider.SignedUrlResultListener {

    private static final String TAG = "PelnomexWebView";

    private static final String MATHJAX_CDN = "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.1/MathJax.js?config=TeX-AMS-MML_HTMLorMML";

    /**
     * Chooses a transparent or white background and the full-size body style, and is read again
     * each time the page is built.
     */
    private boolean isForAssmt = true; // for android assmt & webView => transparent.
    private String htmlData;
    /**
     * The whole matched attribute text, such as http-src='a.png', kept so the callback can replace
     * it exactly.
     */
    private String http_src = null;

    private OnClickListener clickListener;
    private static final String PACKAGE_NAME = "http://schemas.android.com/apk/res-auto";



    public PelnomexWebView(Context context) {
        super(context);
        init();
    }

    public PelnomexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PelnomexWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private void init() {
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        // touchListener is a field initializer, which Java runs before this constructor body, so
        // it is already set here.
        setOnTouchListener(touchListener);

        if (isForAssmt)
            setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Unlike PdfWebView, the page is laid out at the view's own width rather than a wide
        // viewport.
        webSettings.setUseWideViewPort(false);
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The background changes at once, but the body style only changes on the next load.
     */
    public void setForAssmt(boolean forAssmt) {
        isForAssmt = forAssmt;

        if (isForAssmt)
            setBackgroundColor(Color.TRANSPARENT);
        else
            setBackgroundColor(Color.WHITE);

    }

    public void loadData(String data) {

        // data must not be null, since trim is called on it. A fragment containing http-src takes
        // the signing path and loads asynchronously.
        htmlData = data.trim();
        if (htmlData.contains("http-src")) {
            signImageUrl();
        } else {
            loadDataWithBaseURL("http://webview-host.example", wrapContentInBody(), "text/html", "UTF-8", "");
        }

    }

    private void loadData() {
        loadData(htmlData);
    }


    /**
     * The fragment is inserted as raw markup inside span#math. MathJax status messages are hidden,
     * and display math is forced inline so formulas sit in the text flow.
     */
    private String wrapContentInBody() {

        StringBuilder stringBuilder = new StringBuilder().append("<html><head>")
                .append("<script type='text/x-mathjax-config'>MathJax.Hub.Config({   messageStyle: 'none'});MathJax.Hub.Queue(function () {   console.log('completed')});</script>")
                .append("<script type='text/javascript' src='").append(MATHJAX_CDN)
                .append("'></script>").append("<style type='text/css'>   body .MathJax_Display {        display: inline-block !important;        vertical-align: middle !important;        margin-right: 10px !important;        width: auto !important;}</style>").append("</head>")
                .append(isForAssmt ? "<body style='width:100%;height: 100%;margin: 0px;padding: 0px;'>" : "<body>").append("<span id='math'>").append(htmlData)
                .append("</span></body></html>");

        return stringBuilder.toString();
    }


    private void signImageUrl() {

        // parsing html data for "http-src" attr
        Matcher matcher = Pattern.compile("http-src\\s*=\\s*['\"]([^'\"]+)['\"]").matcher(htmlData);
        // Only the first http-src is handled per call. After a successful sign, loadData runs
        // again on the rewritten text, so each further attribute costs another round trip.
        if (matcher.find()) {
            http_src = matcher.group(); // http-src='___url___'

            // parsing for url
            matcher = Pattern.compile("['\"]([^'\"]+)['\"]").matcher(http_src);
            if (matcher.find()) {
                String url = matcher.group(1);
                new GroupProvider().setSignedUrlResultListener(this).signUrl(url, null);
            }
        } else {
            // Reached when the text merely contains "http-src" but not as a quoted attribute, so
            // the page loads without signing.
            loadDataWithBaseURL("http://webview-host.example", wrapContentInBody(), "text/html", "UTF-8", "");
        }

    }

    @Override
    public void onSingedUrlSuccess(String url) {
        String http_src_replaced = "src='" + url + "' style='height:auto; max-width: 80%'";
        // String.replace swaps every occurrence of the exact attribute text, so a repeated image
        // is rewritten in one pass.
        htmlData = htmlData.replace(http_src, http_src_replaced);
        loadData();
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        error.printStackTrace();

        // Loads the fragment with http-src left unsigned, so the rest of the content still shows.
        loadDataWithBaseURL("http://webview-host.example", wrapContentInBody(), "text/html", "UTF-8", "");
    }


    /**
     * States: RELEASED when no finger is down, TOUCHED after the first finger down, DRAGGING after
     * any move, UNDEFINED for anything else until the last finger lifts.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        public static final int FINGER_RELEASED = 0;

        public static final int FINGER_TOUCHED = 1;

        public static final int FINGER_DRAGGING = 2;
        public static final int FINGER_UNDEFINED = 3;

        private int fingerState = FINGER_RELEASED;

        @Override

        public boolean onTouch(View v, MotionEvent event) {
            // getAction is not masked, so a second finger's pointer-down value carries its pointer
            // index and lands in default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (fingerState == FINGER_RELEASED)
                        fingerState = FINGER_TOUCHED;

                    else
                        fingerState = FINGER_UNDEFINED;

                    break;

                case MotionEvent.ACTION_UP:
                    // Only a one-finger touch that did not move is a tap; a drag or a gesture
                    // with a second finger (pinch zoom) is not. Lifting the last finger ends any.
                    if (fingerState == FINGER_TOUCHED) {
                        fingerState = FINGER_RELEASED;
                        // click code here
                        if (clickListener != null)
                            clickListener.onClick();
                    } else

                        fingerState = FINGER_RELEASED;

                    break;

                case MotionEvent.ACTION_CANCEL:
                    fingerState = FINGER_RELEASED;

                    break;

                case MotionEvent.ACTION_MOVE:

                    // Any MOVE event, however small, turns a touch into a drag, because no slop
                    // threshold is applied.
                    if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING)

                        fingerState = FINGER_DRAGGING;

                    else
                        fingerState = FINGER_UNDEFINED;

                    break;

                default:
                    fingerState = FINGER_UNDEFINED;

            }

            // Returning false lets the web view still handle the event for scrolling, zooming and
            // links.
            return false;

        }

    };


    public interface OnClickListener {
        void onClick();
    }
}

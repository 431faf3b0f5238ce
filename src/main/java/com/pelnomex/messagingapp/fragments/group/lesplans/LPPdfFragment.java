/*
 * Shows a PDF lesson item in a web view that runs a bundled viewer page, with page navigation,
 * zoom, a page entry box and voice-note UI. Loading waits until the view exists and the fragment
 * is visible. The base class signs the content URL, or decrypts the content to a local file, and
 * the viewer is opened on the result. The viewer script reports the page count through
 * JsPdfInterface. That call is handed to mHandler, which fills the toolbar, marks the content
 * loaded and sends STARTED. Buttons, swipes and the page box all move currentPage and go through
 * showPage, which tells the script which page to render.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.PdfWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fragment to show Lesson content of PDF type
 */
public class LPPdfFragment extends LuContentFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, GroupProvider.AddVoiceNoteResultListener,
        GroupProvider.LoadVoiceNotesResultListener, AudioPlaybackDialogFragment.PlaybackListener {

    private static final String TAG = LPPdfFragment.class.getSimpleName();

    private PdfWebView webView;
    private View pdfToolbar;
    private TextView tvTotalPages;
    private EditText etPageNo;
    /**
     * Gesture detector fed from the web view's touch listener. It turns single taps into control
     * toggling and horizontal flings into page turns.
     */
    private GestureDetectorCompat mGestureDetectorCompat;

    private final String PDF_VIEWER_PATH = "file:///android_asset/pdfviewer/index.html?file=";
    private final String JS_INTERFACE_NAME = "androidPdfInterface";

    /**
     * Gate shared with setUserVisibleHint: the first of view creation and becoming visible sets
     * it, and the second calls loadPdf.
     */
    private boolean canLoadPdf;
    private boolean isPaused;
    /**
     * Page count reported by the viewer script. It stays zero until then and bounds next-page
     * moves and the page entry check.
     */
    private int totalPages;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.pdf.toString();
        View rootView = inflater.inflate(R.layout.fragment_lppdf, container, false);

        // When PelnomexApp.userModel() is null, the bare layout is returned without wiring views
        // or loading.
        if (PelnomexApp.userModel() == null)
            return rootView;

        webView = rootView.findViewById(R.id.webview);
        pdfToolbar = rootView.findViewById(R.id.pdf_toolbar);

        mGestureDetectorCompat = new GestureDetectorCompat(getActivity(), gestureListener);
        // The listener returns whatever the detector reports, so touches it does not handle fall
        // through to the web view for scrolling and zooming.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetectorCompat.onTouchEvent(event);
            }
        });
        rootView.findViewById(R.id.ibtn_next).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_prev).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_zoom_in).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_zoom_out).setOnClickListener(this);

        etPageNo = rootView.findViewById(R.id.et_page);
        etPageNo.setOnEditorActionListener(this);

        tvTotalPages = rootView.findViewById(R.id.tv_total_pages);

        // The bridge receives mHandler, so the page count it gets can be applied on the handler's
        // thread.
        webView.addJavascriptInterface(new JsPdfInterface(mHandler), JS_INTERFACE_NAME);

        if (canLoadPdf)
            loadPdf();
        else
            canLoadPdf = true;

        setupVoiceNoteUI(rootView);

        return rootView;
    }

    /**
     * Hiding brings the controls back, so the toolbar is showing on return, and sends FINISHED
     * when the gate is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (canLoadPdf)
                loadPdf();
            else
                canLoadPdf = true;
        } else {
            if (!isControlsShowing)
                showControls();
            if (canLoadPdf)
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadPdf() {
        if (isLoaded())
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        else {
            showLoader();
            loadContent(getArguments().getString("PARAM_CONTENT_URL"));
        }
    }

    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadPdf();
        }
    };

    private class JsPdfInterface {
        private Handler handler;

        public JsPdfInterface(Handler handler) {
            this.handler = handler;
        }

        /**
         * Get total no of pages from PDF html file
         */
        @JavascriptInterface
        public void setTotalPage(int totalPage) {
            // Stored before the message is posted, because handleMessage reads the field rather
            // than the message.
            totalPages = totalPage;
            // Moves the UI update off the web view's script thread. handleMessage does not inspect
            // the message code.
            handler.sendEmptyMessage(512);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint() && !getActivity().isFinishing() && isStarted) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
            isPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            if (isPaused) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
                isPaused = false;
            } else if (isStarted)
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A count that arrives after the fragment has been detached is ignored, because
            // getString and sendLuEvent need an attached fragment.
            if (!isAdded())
                return;

            etPageNo.setText("1");
            tvTotalPages.setText(String.format(getString(R.string.total_pages_),
                    totalPages));
            // Copies the count into the inherited length field.
            length = totalPages;
            // When the fragment is not resumed, setting isStarted lets onResume send STARTED
            // instead.
            if (isResumed())
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            else
                isStarted = true;
            setLoaded(true);
            hideLoader();
        }
    };

    @Override
    public void onSingedUrlSuccess(String url) {
        setContentUrl(url);
        try {
            // Encoding turns the signed URL into a single value after "file=". If encoding fails,
            // the raw URL is used.
            url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        webView.loadUrl(PDF_VIEWER_PATH + url);
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        error.printStackTrace();
        if (error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    @Override
    public void onDecryptCompleted(boolean success, String url, String filePath) {
        super.onDecryptCompleted(success, url, filePath);
        // A failed decryption leaves no file to show; super has offered to leave.
        if (!success)
            return;
        try {
            // The decrypted local file path goes to the viewer the same way a signed URL would.
            webView.loadUrl(PDF_VIEWER_PATH + URLEncoder.encode(filePath, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids not handled here are passed to the base class's click handling.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_next:
                showNextPage();
                break;

            case R.id.ibtn_prev:
                showPrevPage();
                break;

            case R.id.ibtn_zoom_in:
                webView.zoomIn();
                break;

            case R.id.ibtn_zoom_out:
                webView.zoomOut();
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Returns false and leaves state unchanged at the last page. For example, on page 3 of 3
     * nothing happens.
     */
    public boolean showNextPage() {
        if (currentPage < totalPages) {
            currentPage++;
            showPage();
            return true;
        }

        return false;
    }

    /**
     * Returns false on page 1, otherwise steps back one page.
     */
    public boolean showPrevPage() {
        if (currentPage > 1) {
            currentPage--;
            showPage();
            return true;
        }

        return false;
    }

    /**
     * Commits a typed page number. An empty box restores the current page, and a non-numeric or
     * out-of-range entry shows a toast and restores the box.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (textView.getText().toString().isEmpty()) {
            textView.setText("" + currentPage);
            return false;
        }

        int pageNo;
        try {
            pageNo = Integer.parseInt(textView.getText().toString());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            PelnomexUtils.showToast(R.string.invalid_page_no, true);
            etPageNo.setText("" + currentPage);
            return false;
        }

        // With 10 pages, an entry of 12 fails this check, shows the toast and puts currentPage
        // back in the box.
        if (pageNo <= totalPages && pageNo >= 1) {
            currentPage = pageNo;
            showPage();
            ((PelnomexBaseActivity) getActivity()).closeKeyboard(etPageNo);
        } else {
            PelnomexUtils.showToast(R.string.invalid_page_no, true);
            etPageNo.setText("" + currentPage);
        }
        // Always returns false, so the editor's default action handling also runs.
        return false;
    }

    private void showPage() {
        // Runs the viewer script's renderPage function with the one-based page number.
        webView.loadUrl("javascript:renderPage(" + currentPage + ")");
        etPageNo.setText("" + currentPage);
        // Swipes toward a missing neighbour are blocked: page 1 blocks left, the last page blocks
        // right, and middle pages allow both.
        if (currentPage == 1) {
            webView.setCanScrollLeft(false);
            webView.setCanScrollRight(true);
        } else if (currentPage == totalPages) {
            webView.setCanScrollRight(false);
            webView.setCanScrollLeft(true);
        } else {
            webView.setCanScrollRight(true);
            webView.setCanScrollLeft(true);
        }
        prepareCurrentPageVoiceNoteUI();

        // Reports the page reached as a SEEK usage event.
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, currentPage);
    }

    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    switchReadingMode();
                    return true;
                }

                // A fling turns the page only when both events exist, a single finger was used,
                // the view is not zoomed and the motion was mostly horizontal.
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    if (e1 == null || e2 == null)
                        return false;

                    if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                        return false;
                    else {
                        // if e1's X corrdinate is very close to e2,
                        //	it means the scrolling is vertical -> no page change
                        if (webView.isZoomed())
                            return false;
                        else if (Math.abs(e1.getX() - e2.getX()) < Math.abs(e1.getY() - e2.getY()))
                            return false;
                        else {
                            try {
                                // Needs more than 100 pixels of travel and more than 800 pixels
                                // per second of horizontal speed. For example, a drag from x 500
                                // to x 350 at 1000 per second moves to the next page.
                                if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
                                    showNextPage();
                                    return true;
                                } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
                                    showPrevPage();
                                    return true;
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    }
                }
            };

    /**
     * Single tap toggles between showing and hiding the controls, including the PDF toolbar.
     */
    private void switchReadingMode() {
        if (isControlsShowing)
            hideControls();
        else
            showControls();
    }

    @Override
    protected void showControls() {
        // Extends the base class's controls with the page toolbar, kept in step with
        // isControlsShowing through super.
        super.showControls();
        pdfToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideControls() {
        super.hideControls();
        pdfToolbar.setVisibility(View.GONE);
    }
}

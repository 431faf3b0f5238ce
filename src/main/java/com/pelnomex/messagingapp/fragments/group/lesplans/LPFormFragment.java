/*
 * Shows a form page from the app's bundled assets inside a web view and reports usage events for
 * it. The form loads only after the view exists and the fragment has become visible. loadForm asks
 * the base class to sign the content URL. onSingedUrlSuccess then opens the asset page with that
 * URL, and the page-finished callback marks the content loaded. The page reports back through
 * JsFormInterface, whose calls are forwarded with the template id. Pause and resume send usage
 * events only while this fragment is the visible one.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.widgets.PdfWebView;

import java.util.Locale;

public class LPFormFragment extends LuContentFragment {

    private static final String TAG = LPFormFragment.class.getSimpleName();

    private PdfWebView webView;

    /**
     * The three %s take the template's signed URL and the two booleans, which print as "true" or
     * "false", for example "...index.html?file=X&isMemberOnlyForm=true&isUserMember=false". The
     * URL is inserted encoded.
     */
    private final String FORM_IO_PATH = "file:///android_asset/formio/index.html?file=%s" +
            "&isMemberOnlyForm=%s&isUserMember=%s";
    private final String JS_INTERFACE_NAME = "androidFormInterface";
    private String templateId;

    /**
     * Two-step gate shared with setUserVisibleHint: whichever comes first, view creation or
     * becoming visible, only sets the flag, and the second one loads. For example, becoming
     * visible first sets it to true, and onCreateView then calls loadForm.
     */
    private boolean canLoadForm;
    /**
     * Set when a PAUSED event went out, so the next onResume sends RESUMED instead of STARTED.
     */
    private boolean isPaused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.form.toString();
        templateId = getArguments().getString("PARAM_TEMPLATE_ID");
        View rootView = inflater.inflate(R.layout.fragment_lpform, container, false);
        webView = rootView.findViewById(R.id.webview);
        webView.setCanScrollLeft(false);
        webView.setCanScrollRight(false);
        // Registered before any URL is loaded, so the page finds the bridge object under this name
        // from its first script run.
        webView.addJavascriptInterface(new JsFormInterface(), JS_INTERFACE_NAME);
        webView.setWebViewClient(webViewClient);

        if (canLoadForm)
            loadForm();
        else
            canLoadForm = true;
        return rootView;
    }

    /**
     * Each later show goes back into loadForm, which only resends STARTED and the LOADED form
     * event once the page has loaded. A hide sends FINISHED whenever the gate flag is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (canLoadForm)
                loadForm();
            else
                canLoadForm = true;
        } else {
            if (canLoadForm)
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void loadForm() {
        if (isLoaded()) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            sendFormEvent(UsageHandler.FORM_EVENT_TITLE.LOADED.toString(), templateId);
        } else {
            // The page fetches the template from its signed URL, see onSingedUrlSuccess.
            loadContent(getArguments().getString("PARAM_CONTENT_URL"));
        }
    }

    @Override
    public void onSingedUrlSuccess(String contentUrl) {
        boolean isMemberOnlyForm = getArguments().getBoolean("PARAM_IS_MEMBER_ONLY_FORM");
        boolean isUserMember = getArguments().getBoolean("PARAM_IS_USER_MEMBER");

        // The encoded URL forms a single query value, so its own ? and & characters cannot split
        // the page's parameters.
        String url = String.format(Locale.getDefault(), FORM_IO_PATH, Uri.encode(contentUrl), isMemberOnlyForm, isUserMember);
        webView.loadUrl(url);
    }

    /**
     * Page script calls these methods on a web view thread, not the main thread, so they only
     * forward the event and log it.
     */
    class JsFormInterface {

        /**
         * Receives a form event from the form html page
         */
        @JavascriptInterface
        public void sendEvent(String formEvent) {
            sendFormEvent(formEvent, templateId);
            Log.d(TAG, "sendEvent: " + formEvent);
        }

        /**
         * Receives a form event with its data from the form html page
         */
        @JavascriptInterface
        public void sendEvent(String formEvent, String data) {
            sendFormEvent(formEvent, templateId, data);
            Log.d(TAG, "sendEvent: " + formEvent);
        }
    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.e(TAG, "onReceivedError: " + error.toString());
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoader();
            super.onPageStarted(view, url, favicon);
        }

        // Runs for each page that finishes loading, so every finished load sets the loaded flag
        // and sends STARTED again.
        @Override
        public void onPageFinished(WebView view, String url) {
            hideLoader();
            setLoaded(true);
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            super.onPageFinished(view, url);
        }
    };

    /**
     * PAUSED is sent only when this page is visible, the activity is not finishing and the
     * inherited isStarted flag is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint() && !getActivity().isFinishing() && isStarted) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
            isPaused = true;
        }
    }

    /**
     * When visible, a recorded pause produces RESUMED and clears the flag. Without a pause,
     * STARTED is sent only if the content had already started.
     */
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
}

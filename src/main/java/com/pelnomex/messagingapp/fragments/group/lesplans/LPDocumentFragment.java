/*
 * Shows an HTML document inside a lesson page using a PelnomexWebView. Loading waits until the
 * view exists and the page is visible. It then signs the content URL through GroupProvider,
 * downloads the signed URL on a background AsyncTask and hands the text to the web view. When the
 * page finishes, the loader is hidden, the page is marked loaded and STARTED is sent; later visits
 * only send STARTED. Visibility changes and the pause and resume hooks report FINISHED, PAUSED,
 * RESUMED and STARTED through sendLuEvent.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.AsyncTaskCompat;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.PelnomexWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LPDocumentFragment extends LuContentFragment {
    private static final String TAG = LPDocumentFragment.class.getSimpleName();
    private PelnomexWebView webView;
    /**
     * Set by whichever of onCreateView and setUserVisibleHint(true) runs first, so the second of
     * them triggers loadDocument.
     */
    private boolean canLoadDocument;
    /**
     * Set only when onPause reported PAUSED, so onResume sends RESUMED instead of STARTED.
     */
    private boolean isPaused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.html.toString();
        View view = inflater.inflate(R.layout.fragment_lpdocument, container, false);
        webView = view.findViewById(R.id.webview);
        webView.setForAssmt(false);
        webView.setWebViewClient(webViewClient);
        // Whichever of onCreateView and setUserVisibleHint(true) runs first sets canLoadDocument;
        // the second one loads. Once true it stays true.
        if (canLoadDocument)
            loadDocument();
        else
            canLoadDocument = true;


        setupVoiceNoteUI(view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (canLoadDocument)
                loadDocument();
            else
                canLoadDocument = true;
        } else {
            // Leaving the page sends FINISHED once canLoadDocument is set, that is, once the view
            // was created or the page was shown before.
            if (canLoadDocument)
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void loadDocument() {
        // A page that is already loaded is not fetched again; only STARTED is sent for the new
        // visit. Otherwise the loader stays up until onPageFinished or an error hides it.
        if (isLoaded()) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        } else {
            showLoader();
            String url = getArguments().getString("PARAM_CONTENT_URL");
            new GroupProvider().setSignedUrlResultListener(this)
                    .signUrl(url, refId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the visible page reports, and only after the item has started.
        if (getUserVisibleHint() && !getActivity().isFinishing()) {
            if (isStarted) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
                isPaused = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            if (isPaused) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
                isPaused = false;
            } else {
                // Without the paused flag, an item that has started reports STARTED again.
                if (isStarted) {
                    sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
                }
            }
        }
    }

    @Override
    public void onSingedUrlSuccess(String signedUrl) {
        // Reading the body is blocking network I/O, so it runs on an AsyncTask away from the main
        // thread.
        AsyncTaskCompat.executeParallel(new LoadHtmlContent(signedUrl));
    }

    private class LoadHtmlContent extends AsyncTask<Void, Void, String> {

        private String signedUrl;

        public LoadHtmlContent(String signedUrl) {
            this.signedUrl = signedUrl;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Reads the whole body into memory one byte at a time. ByteArrayOutputStream.toString
            // decodes it with the platform default charset.
            try {
                URL url = new URL(signedUrl);
                InputStream in = url.openConnection().getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                int i = in.read();
                while (i != -1) {
                    bo.write(i);
                    i = in.read();
                }
                in.close();
                return bo.toString();
            } catch (IOException e) {
                e.printStackTrace();
                // A null result loads nothing and offers a reload.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String html) {
            super.onPostExecute(html);

            // Runs on the main thread. On success the loader stays up until onPageFinished; on
            // failure it is hidden here and a reload is offered.
            if (html != null) {
                webView.loadData(html);
            } else {
                hideLoader();
                PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
            }
        }
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        // Hides the loader first. A "Device Offline" message, ignoring case, gets the offline
        // alert; any other error gets the network alert.
        hideLoader();
        error.printStackTrace();
        if (error.getMessage() != null
                && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {

            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    /**
     * Reload runs loadDocument, which signs the URL again unless the page has already loaded.
     */
    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            loadDocument();
        }
    };


    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors are only logged; the loader is hidden by onPageFinished.
            Log.e(TAG, "onReceivedError: " + error.toString());
            super.onReceivedError(view, request, error);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        // Marks the page loaded so that later visits skip the download, and sends the first
        // STARTED for this item.
        public void onPageFinished(WebView view, String url) {
            hideLoader();
            setLoaded(true);
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            super.onPageFinished(view, url);
        }
    };
}

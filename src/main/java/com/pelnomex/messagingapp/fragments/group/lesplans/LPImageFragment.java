/*
 * Shows an image lesson item in a zoomable view and reports its usage events. Loading waits until
 * the view exists and the fragment is visible. The content URL is then signed by the base class,
 * and onSingedUrlSuccess fetches the image through the app's shared Volley image loader.
 * Alternatively, onDecryptCompleted shows a decrypted local file. Both paths mark the content
 * loaded and send STARTED. Errors either show an offline alert or a network alert whose reload
 * runs loadImage again.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.TouchImageView;

public class LPImageFragment extends LuContentFragment {

    private static final String TAG = LPImageFragment.class.getSimpleName();
    private TouchImageView netIvContent;

    /**
     * Same two-step gate as the form fragment: the first of view creation and becoming visible
     * sets it, and the second loads.
     */
    private boolean canLoadImage;
    private boolean isPaused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.image.toString();
        View rootView = inflater.inflate(R.layout.fragment_lpimage, container, false);
        netIvContent = rootView.findViewById(R.id.niv_content);

        if (canLoadImage)
            loadImage();
        else
            canLoadImage = true;

        setupVoiceNoteUI(rootView);
        return rootView;
    }

    private void loadImage() {
        if (isLoaded())
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        else {
            showLoader();
            loadContent(getArguments().getString("PARAM_CONTENT_URL"));
        }
    }

    /**
     * Reload choice of the network error alert. It reruns loadImage, which signs the URL again
     * unless the image has already loaded.
     */
    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadImage();
        }
    };

    /**
     * Hiding sends FINISHED and resets zoom, so the image is shown at full size when the user
     * comes back.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (canLoadImage)
                loadImage();
            else
                canLoadImage = true;

        } else {
            if (canLoadImage) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
                netIvContent.resetZoom();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Volley may call onResponse immediately with a null bitmap while the image is not cached, so
     * only a non-null bitmap ends loading. When the fragment is not resumed, isStarted is set so
     * onResume sends STARTED later.
     */
    private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            Bitmap bitmap = response.getBitmap();
            if (bitmap != null) {
                hideLoader();
                setLoaded(true);
                if (isResumed())
                    sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
                else
                    isStarted = true;
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            hideLoader();
            // Download failures share the signing error path and its alerts.
            onSingedUrlError(error);
        }
    };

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
     * The listener request tracks loading state, while the view fetches the same URL through the
     * same loader to display it.
     */
    @Override
    public void onSingedUrlSuccess(String url) {
        setContentUrl(url);
        PelnomexApp.getInstance().getImageLoader().get(url, imageListener);
        netIvContent.setImageUrl(url, PelnomexApp.getInstance().getImageLoader());
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        error.printStackTrace();
        // Only a message equal to "Device Offline", ignoring case, shows the offline alert. A null
        // or any other message shows the network alert, which offers a reload.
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
        hideLoader();
        // Decodes the decrypted local file directly rather than going through the URL loader.
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        netIvContent.setLocalImageBitmap(bm);
        setLoaded(true);
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }
}

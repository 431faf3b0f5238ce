package com.pelnomex.messagingapp.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Looks up a downloadable stream for a YouTube video.
 */
public class YoutubeUtils {

    private static final String TAG = YoutubeUtils.class.getSimpleName();

    private YoutubeUtils() {
    }

    /**
     * No service reachable by the app hands out direct stream URLs of YouTube videos, so every
     * lookup ends with null, which the listener treats as a restricted download. The result still
     * arrives later on the main thread, like the answer of a network lookup.
     */
    public static void getYtDownloadUrl(final String videoId, final GetYtDownloadUrlListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "getYtDownloadUrl: no download url for " + videoId);
                listener.onGetYtDownloadUrlCompleted(null);
            }
        });
    }

    public interface GetYtDownloadUrlListener {
        /**
         * @param url the stream URL, or null when the video can't be downloaded
         */
        void onGetYtDownloadUrlCompleted(String url);
    }
}

package com.pelnomex.messagingapp.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import youtube.StreamLookup;

/**
 * Looks up a downloadable stream for a YouTube video.
 */
public class YoutubeUtils {

    private static final String TAG = YoutubeUtils.class.getSimpleName();

    private YoutubeUtils() {
    }

    /**
     * Hands the lookup on to the stream lookup (off the main thread); the listener gets the stream
     * URL, or null for a video without a downloadable stream, on the main thread.
     */
    public static void getYtDownloadUrl(final String videoId, final GetYtDownloadUrlListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String url = StreamLookup.streamUrl(videoId);
                Log.d(TAG, "getYtDownloadUrl: " + videoId + " -> " + url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetYtDownloadUrlCompleted(url);
                    }
                });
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

// Stand-in for the YouTube player support fragment: hosts a stand-in YouTubePlayerView.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String pendingDeveloperKey;
    private YouTubePlayer.OnInitializedListener pendingListener;

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        YouTubePlayerView playerView = new YouTubePlayerView(inflater.getContext());
        if (pendingListener != null) {
            playerView.initialize(this, pendingDeveloperKey, pendingListener);
            pendingDeveloperKey = null;
            pendingListener = null;
        }
        return playerView;
    }

    /**
     * Called before the view exists, the initialization waits for onCreateView.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayerView playerView = (YouTubePlayerView) getView();
        if (playerView != null) {
            playerView.initialize(this, developerKey, listener);
        } else {
            pendingDeveloperKey = developerKey;
            pendingListener = listener;
        }
    }

    @Override
    public void onDestroyView() {
        YouTubePlayerView playerView = (YouTubePlayerView) getView();
        if (playerView != null) {
            playerView.release();
        }
        super.onDestroyView();
    }
}

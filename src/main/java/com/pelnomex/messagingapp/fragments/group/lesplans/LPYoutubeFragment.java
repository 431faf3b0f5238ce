/*
 * Plays a lesson-plan video in the YouTube player and reports playback to the usage log through
 * sendLuEvent. The player is created in initializeYoutubeVideo and configured in
 * onInitializationSuccess, which loads the video unless the inactivity dialog is showing. onPause
 * and hiding the page release the player, so onResume or showing the page must create it again.
 * The position saved on pause is restored in onPlaying. Fullscreen is driven by the player:
 * onFullscreen resizes the card and player, and back asks the player to leave fullscreen.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubePlayerView;

public class LPYoutubeFragment extends LuContentFragment implements PelnomexBaseActivity.OnBackPressListener,
        YouTubePlayer.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

    private static final String TAG = LPYoutubeFragment.class.getSimpleName();

    private String videoId;
    private int cardMargin;
    private YouTubePlayerView youTubePlayerView;
    private YouTubePlayer youTubePlayer;
    private boolean isFullscreen;
    private View cardView;
    private boolean isPaused;
    /**
     * Position in ms captured in onPause before the player is released, and applied by the next
     * onPlaying after a pause.
     */
    private int currentSeekPos;
    /**
     * Becomes true once either onCreateView or setUserVisibleHint(true) has run; onCreateView
     * starts the player only if the visibility hint arrived before the view existed.
     */
    private boolean canLoadVideo = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.video.toString();
        View layout = inflater.inflate(R.layout.fragment_lpyoutube, container, false);
        cardView = layout.findViewById(R.id.card_view);

        videoId = getArguments().getString("PARAM_CONTENT_URL");
        setContentUrl(videoId);

        if(canLoadVideo) {
            initializeYoutubeVideo();
        } else {
            canLoadVideo = true;
        }

        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).setOnBackPressListener(this);
        }
        return layout;
    }


    /**
     * Finds the player fragment in the layout, keeps its view for doLayout, and starts
     * asynchronous initialization with the API key, which answers through onInitializationSuccess
     * or onInitializationFailure.
     */
    private void initializeYoutubeVideo() {

        YouTubePlayerSupportFragment urlYoutubeFragment = (YouTubePlayerSupportFragment)
                getChildFragmentManager().findFragmentById(R.id.youtube_fragment);

        youTubePlayerView = (YouTubePlayerView) urlYoutubeFragment.getView();
        urlYoutubeFragment.initialize(getString(R.string.google_dev_key), this);
    }

    @Override
    protected void restartVideoPlayback() {
        super.restartVideoPlayback();
        if(youTubePlayer!=null) {
            // Clears isPaused so the reload counts as a new start in onVideoStarted rather than a
            // resume.
            isPaused = false;
            youTubePlayer.loadVideo(videoId);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser) {
            // videoId is null until onCreateView has run, so an early hint only records that
            // loading may proceed.
            if(videoId != null) {
                initializeYoutubeVideo();
            } else {
                canLoadVideo = true;
            }
        } else {
            if(youTubePlayer != null) {
                // Hiding the page releases the player and logs FINISHED; the null check keeps this
                // from repeating for a player that is already released.
                youTubePlayer.release();
                youTubePlayer = null;
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void doLayout() {
        if (isFullscreen) {
            hideToolbar();
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Saves the card start margin before zeroing it, so the else branch can restore it on
            // all four sides.
            cardMargin = params.getMarginStart();
            params.setMargins(0, 0, 0, 0);

            FrameLayout.LayoutParams videoViewParams = (FrameLayout.LayoutParams) youTubePlayerView.getLayoutParams();
            videoViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            showToolbar();
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);

            FrameLayout.LayoutParams videoViewParams = (FrameLayout.LayoutParams) youTubePlayerView.getLayoutParams();
            videoViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }


    private void hideToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer youtubePlayer, boolean wasRestored) {
        this.youTubePlayer = youtubePlayer;
        // The player goes fullscreen whenever the device is in landscape, and reports each change
        // to onFullscreen.
        this.youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
        this.youTubePlayer.setOnFullscreenListener(this);
        this.youTubePlayer.setPlaybackEventListener(this);
        this.youTubePlayer.setPlayerStateChangeListener(this);

        if (!isInactivityDialogShowing)
            this.youTubePlayer.loadVideo(videoId);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult error) {
        Log.e(TAG, "onInitializationFailure: "+error.toString());
    }

    @Override
    public void onFullscreen(boolean fullScreen) {
        // The layout follows the player's fullscreen state rather than a button of this fragment.
        isFullscreen = fullScreen;
        doLayout();
    }

    @Override
    public boolean onBackPressed() {
        if(isFullscreen) {
            // Leaving fullscreen comes back through onFullscreen(false), which restores the
            // layout.
            youTubePlayer.setFullscreen(false);
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onPlaying() {
        // Called when playback starts, either due to user action or call to play().
        Log.d(TAG, "onPlaying: ");
        // After a pause, this restores the saved position once and clears it, so later plays do
        // not jump back. For example, a position of 42000 ms seeks to 42000 and then resets to 0.
        if(isPaused) {
            if(currentSeekPos!=0) {
                youTubePlayer.seekToMillis(currentSeekPos);
                currentSeekPos = 0;
            }
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
            isPaused = false;
        } else {
            if (isFinished)
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logs the pause first, then saves the position and releases the player, which onResume
        // creates again.
        videoPaused();
        if(youTubePlayer != null) {
            currentSeekPos = youTubePlayer.getCurrentTimeMillis();
            youTubePlayer.release();
        }
        youTubePlayer = null;
    }

    @Override
    public void onPaused() {
        // Called when playback is paused, either due to user action or call to pause().
        videoPaused();
    }

    private void videoPaused() {
        // Only a started playback in an activity that is not finishing is logged as paused; the
        // flag makes the next onPlaying report RESUMED.
        if(getActivity()!=null && !getActivity().isFinishing() && isStarted) {
            Log.d(TAG, "onPaused: ");
            isPaused = true;
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player was released in onPause, so a visible page restarts the inactivity timer and
        // creates the player again.
        if(isVisibleToUser) {
            restartInactivityTimer();
            initializeYoutubeVideo();
        }
    }

     @Override
    public void onStopped() {
        // Called when playback stops for a reason other than being paused.
        Log.d(TAG, "onStopped: " );
    }

    @Override
    public void onBuffering(boolean isBuffering) {

    }

    @Override
    public void onSeekTo(int newPositionMillis) {
        Log.d(TAG, "onSeekTo: ");
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, newPositionMillis);
    }

    @Override
    public void onLoading() {
        Log.d(TAG, "onLoading: ");
    }

    @Override
    public void onLoaded(String loadedVideoId) {
        Log.d(TAG, "onLoaded: ");
    }

    @Override
    public void onAdStarted() {
        Log.d(TAG, "onAdStarted: ");
    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted: ");
        // Records the duration for the usage events, and logs STARTED only when not resuming,
        // since onPlaying already reports the resume.
        length = youTubePlayer.getDurationMillis();
        if(!isPaused)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }

    @Override
    public void onVideoEnded() {
        Log.d(TAG, "onVideoEnded: ");
        // Logs the end of playback and hands over to playbackCompleted.
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED, false);
        playbackCompleted();
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        Log.d(TAG, "onError: ");
        // Marks the error as a pause, so if playback continues, onPlaying reports it as RESUMED.
        isPaused = true;
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
    }

}

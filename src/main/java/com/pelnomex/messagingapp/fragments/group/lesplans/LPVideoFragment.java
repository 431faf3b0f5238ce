/*
 * Plays a lesson-plan video in a PelnomexVideoView and reports playback to the usage log through
 * sendLuEvent. onCreateView either plays the argument URL directly or passes it to loadContent;
 * onSingedUrlSuccess and onDecryptCompleted are the other places that set the video URI.
 * onPrepared starts playback or resumes it at the position saved in onPause, and the view's
 * playback callbacks report later plays, pauses and seeks. The fullscreen button and the back
 * button both go through setFullscreen, which rearranges the card and player in doLayout.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.PelnomexVideoView;

/**
 * Plays a lesson-plan video in a PelnomexVideoView and reports usage events (started, paused,
 * resumed, seek, finished) through sendLuEvent. It also toggles a fullscreen layout and takes over
 * the back button while fullscreen.
 */
public class LPVideoFragment extends LuContentFragment implements MediaPlayer.OnPreparedListener, View.OnClickListener, PelnomexVideoView.PlaybackListener, MediaPlayer.OnCompletionListener, PelnomexBaseActivity.OnBackPressListener {

    private static final String TAG = LPVideoFragment.class.getSimpleName();

    /**
     * Card start margin saved on entering fullscreen and reapplied to all four sides on leaving
     * it.
     */
    private int cardMargin;
    /**
     * Set by onPause after playback has started, so the next onResume sends RESUMED once.
     */
    private boolean isPaused;
    private View cardView;
    private MediaController mMediaController;
    private PelnomexVideoView videoView;
    private String url;
    private ImageButton btnFSToggle;
    private boolean isFullscreen;
    /**
     * Playback position saved in onPause; a nonzero value makes onPrepared seek there instead of
     * reporting a fresh start, and onCompletion resets it to 0.
     */
    private int seekPos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.video.toString();
        View layout = inflater.inflate(R.layout.fragment_lpvideo, container,
                false);

        cardView = layout.findViewById(R.id.card_view);

        // A valid URL is played as it is; any other value goes through loadVideo, which hands it
        // to loadContent.
        url = getArguments().getString("PARAM_CONTENT_URL");
        btnFSToggle = layout.findViewById(R.id.ibtn_fullscreen);
        btnFSToggle.setOnClickListener(this);

        mMediaController = new MediaController(getActivity());

        videoView = layout.findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setPlaybackListener(this);
        videoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(videoView);
        mMediaController.setMediaPlayer(videoView);
        // The loader is shown only for the visible page; onPrepared or setUserVisibleHint(true)
        // hides it.
        if(getUserVisibleHint()) showLoader();
        if (URLUtil.isValidUrl(url)) {
            setContentUrl(url);
            videoView.setVideoURI(Uri.parse(url));
        } else {
            loadVideo();
        }

        ((PelnomexBaseActivity) getActivity()).setOnBackPressListener(this);

        return layout;
    }

    void loadVideo() {
        loadContent(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getUserVisibleHint()) {
            // isStarted guards against reporting a pause for a video that never began, and a
            // finishing activity is not treated as a pause.
            if(videoView != null && !getActivity().isFinishing() && isStarted) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
                isPaused = true;
                seekPos = videoView.getCurrentPosition();
            }
        }
    }

    public void onResume() {
        super.onResume();
        if(getUserVisibleHint()) {
            if (isPaused) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
                isPaused = false;
            }
        }
    }

    /**
     * Reattaches the media controller to the view before starting again, so the controls work for
     * the restarted playback.
     */
    protected void restartVideoPlayback() {
        super.restartVideoPlayback();
        mMediaController.setAnchorView(videoView);
        videoView.setMediaController(mMediaController);
        videoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Nothing starts while the page is hidden or the inactivity dialog is up, so an offscreen
        // page never plays.
        if(getUserVisibleHint()) {
            if (!isInactivityDialogShowing) {
                hideLoader();
                length = mediaPlayer.getDuration();
                mediaPlayer.start();
                // A nonzero seekPos means a resume after onPause: playback jumps back, and no
                // STARTED event or isStarted change happens. For example, a pause at 42000 ms
                // seeks to 42000.
                if (seekPos != 0) {
                    mediaPlayer.seekTo(seekPos);
                } else {
                    sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
                    isStarted = true;
                }
                mediaPlayer.setOnCompletionListener(this);
                if (isInactivityDialogShowing) mediaPlayer.pause();
            }
        }
    }

    @Override
    public void onSingedUrlSuccess(String contentUrl) {
        // The URL from loadContent is recorded and played through the same path as a valid URL
        // from the arguments.
        setContentUrl(contentUrl);
        videoView.setVideoURI(Uri.parse(contentUrl));
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        error.printStackTrace();
        // Only an error whose message is exactly "Device Offline", ignoring case, shows the
        // offline alert; every other error, or one with no message, shows the retry dialog.
        if (error.getMessage() != null && error.getMessage().equalsIgnoreCase(
                "Device Offline")) {
            showOfflineAlert();
        }  else {
            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    @Override
    public void onDecryptCompleted(boolean success, String inputPath, String outputPath) {
        super.onDecryptCompleted(success, inputPath, outputPath);
        // A failed decryption leaves no file to show; super has offered to leave.
        if (!success)
            return;
        videoView.setVideoURI(Uri.parse(outputPath));
    }

    /**
     * The retry button of the network error dialog repeats loadContent with the original argument
     * value.
     */
    public DialogInterface.OnClickListener networkAlertReloadClickListener =  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadVideo();
        }
    };


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility drives playback: the page shown starts playing and hides the loader, and a
        // page hidden is paused and logged as FINISHED. videoView is null until onCreateView runs,
        // so early calls only reach super.
        if(isVisibleToUser) {
            if(videoView!=null) {
                videoView.start();
                videoView.setOnCompletionListener(this);
                hideLoader();
            }
        } else {
            if(videoView != null) {
                if(videoView.isPlaying())
                    videoView.pause();

                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void hideMediaController() {
        if(mMediaController != null) mMediaController.hide();
    }

    @Override
    public void onClick(View view) {
        // The pages beside it register for back as well when created; this one takes it back, so
        // back leaves its full screen.
        ((PelnomexBaseActivity) getActivity()).setOnBackPressListener(this);
        // The button flips between the two layouts; the same flag decides whether onBackPressed
        // consumes back.
        setFullscreen(!isFullscreen);
    }

    private void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
        doLayout();
    }

    /**
     * Both branches change the existing layout params in place. The card margin is read before it
     * is zeroed, so leaving fullscreen can restore it; with a start margin of 16 px, all four
     * sides get 16 px again.
     */
    private void doLayout() {
        if (isFullscreen) {
            hideToolbar();
            btnFSToggle.setImageResource(R.drawable.ic_fullscreen_exit_white);
            // Fullscreen locks landscape; leaving it hands orientation back to the sensor.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cardMargin = params.getMarginStart();
            params.setMargins(0, 0, 0, 0);

            RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            videoViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            showToolbar();
            btnFSToggle.setImageResource(R.drawable.ic_fullscreen_white);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);

            RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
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
    public void onPlaying() {
        Log.d(TAG, "onPlaying: ");
        // After a finished playback, a new play counts as STARTED; otherwise it is logged as
        // RESUMED.
        if(isFinished)
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        else sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused: ");
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);

    }

    @Override
    public void onSeekTo(int pos) {
        Log.d(TAG, "onSeekTo: ");
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, pos);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "onCompletion: ");
        // Completion logs FINISHED and clears seekPos, so the next onPrepared reports a fresh
        // start instead of seeking.
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED, false);
        seekPos = 0;
        playbackCompleted();
    }
    
    @Override
    public boolean onBackPressed() {
        // Returns true to consume back only while fullscreen, after restoring the normal layout;
        // otherwise the activity handles it.
        if(isFullscreen) {
            setFullscreen(false);
            return true;
        }
        return false;
    }
}

/*
 * Plays one audio item inside a lesson page. The stored content URL is first signed through
 * GroupProvider. On success a MediaPlayer is prepared asynchronously, and once it is prepared the
 * controls are enabled and playback starts by itself. Elapsed time is kept in elapsedTime, in
 * milliseconds; a Handler tick adds 1000 to it each second while playing and drives the time label
 * and the seek bar, whose maximum is the track duration. Start, pause, resume, seek and finish are
 * each reported through sendLuEvent, and the lifecycle hooks pause and restart playback for the
 * visible page only.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * Handles the play/pause button itself. The click listener is attached only in onPrepared, so
 * playPauseAudio never runs before a prepared player exists.
 */
public class LPAudioFragment extends LuContentFragment implements View.OnClickListener {

    private static final String PARAM_DATA_SOURCE_PATH = "datasource_path";

    private MediaPlayer mMediaPlayer;
    private Handler mHandler;
    /**
     * Position in milliseconds. It is changed by the timer tick, by seeking and by reset, and is
     * read from the player only when playback first starts.
     */
    private int elapsedTime = 0;
    /**
     * False until the first play after preparing or after the track finishes. It decides whether
     * the next click sends STARTED or toggles between pause and resume.
     */
    private boolean isStarted = false;
    /**
     * Set only when onPause itself stopped playback, so onResume restarts only playback it paused.
     */
    private boolean isPaused;
    private String contentUrl = "";

    ImageButton btnPlayPause;
    TextView tvElapsedTime;
    AppCompatSeekBar seekBar;
    ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Unsigned URL; onSingedUrlSuccess replaces it with the signed one.
        contentUrl  = getArguments().getString("PARAM_CONTENT_URL");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lpaudio, container, false);
        btnPlayPause = view.findViewById(R.id.btn_play_pause);
        tvElapsedTime = view.findViewById(R.id.tv_elapsed_time);
        seekBar = view.findViewById(R.id.seek_bar);
        // Stays disabled until onPrepared sets the maximum to the track duration.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        progressBar = view.findViewById(R.id.progress_bar);
        signAudioUrl();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the page the user sees is paused, and not while the activity is finishing;
        // onDestroy releases the player in that case.
        if (getUserVisibleHint() && !getActivity().isFinishing() && mMediaPlayer!=null && mMediaPlayer.isPlaying()) {
            pausePlayback();
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
            isPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            if (isPaused) {
                // Playback waits while the base class's inactivity dialog is up. The RESUMED event
                // is still sent and isPaused cleared.
                if (!isInactivityDialogShowing)
                    resumePlayback();
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
                isPaused = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so that no pending tick reads the player after release. An
        // IllegalStateException from reset or release is caught and printed.
        mHandler.removeCallbacks(playbackTimerRunnable);
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    void signAudioUrl() {
        new GroupProvider().setSignedUrlResultListener(this)
                .signUrl(contentUrl, refId);
    }

    @Override
    public void onSingedUrlSuccess(String signedUrl) {
        // contentUrl is replaced only on success, so a reload after an error signs the original
        // URL again. An answer that comes after the page is gone prepares no player.
        if (!isAdded()) return;
        this.contentUrl = signedUrl;
        prepareMediaPlayer();
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        error.printStackTrace();
        // An error whose message equals "Device Offline", ignoring case, gets the offline alert.
        // Any other error gets the network alert, whose reload button signs the URL again.
        if (error.getMessage()!=null
                && error.getMessage().equalsIgnoreCase("Device Offline")){
            showOfflineAlert();
        }else {

            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener,networkAlertCancelClickListener);
        }
    }

    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            signAudioUrl();
        }
    };
    @Override
    public void onClick(View view) {
        playPauseAudio();
    }

    /**
     * If setDataSource throws IOException the error is only printed. onPrepared then never runs,
     * so the button gets no click listener and the seek bar stays disabled.
     */
    private void prepareMediaPlayer() {
        try {
            // A player from an earlier view of this page is let go before the new one.
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(contentUrl);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call after preparing or after a finish reads the player's position into
     * elapsedTime, starts playback and sends STARTED. Later calls switch between pause and resume
     * and send PAUSED or RESUMED.
     */
    private void playPauseAudio() {

        if (isStarted) {

            if (mMediaPlayer.isPlaying()) {
                pausePlayback();
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
            } else {
                resumePlayback();
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
            }


        } else {
            isStarted = true;
            elapsedTime = mMediaPlayer.getCurrentPosition();
            resumePlayback();
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }

    }

    private void resumePlayback() {
        mMediaPlayer.start();
        // The first tick comes one second after start, and each tick reposts itself while the
        // player is playing.
        mHandler.postDelayed(playbackTimerRunnable, 1000);
        btnPlayPause.setImageResource(R.drawable.ic_pause);
    }

    private void pausePlayback() {
        mMediaPlayer.pause();
        // Dropping the pending tick keeps elapsedTime from growing while paused.
        mHandler.removeCallbacks(playbackTimerRunnable);
        btnPlayPause.setImageResource(R.drawable.ic_play_arrow);
    }

    /**
     * Runs on completion. It rewinds to 0 and clears isStarted, so the label reads 00:00 and the
     * next click counts as a new start.
     */
    void resetPlayback() {
        pausePlayback();
        mMediaPlayer.seekTo(0);
        isStarted = false;
        elapsedTime = 0;
        updateProgressView(true);
    }

    /**
     * Splits milliseconds into minutes and seconds. For example, 125000 ms is 125 s, giving min 2
     * and sec 5, shown as 02:05; minutes are not capped at 59. The bar moves only when asked, so a
     * user's drag is not overwritten.
     */
    private void updateProgressView(boolean updateSeekBar) {
        int min = (elapsedTime / 1000) / 60;
        int sec = (elapsedTime / 1000) % 60;

        tvElapsedTime.setText(String.format(Locale.getDefault(), "%02d:%02d", min, sec));
        if (updateSeekBar) {
            seekBar.setProgress(elapsedTime);
        }
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            progressBar.setVisibility(View.INVISIBLE);
            btnPlayPause.setVisibility(View.VISIBLE);
            btnPlayPause.setOnClickListener(LPAudioFragment.this);
            seekBar.setEnabled(true);
            int dur = mMediaPlayer.getDuration();
            seekBar.setMax(dur);
            // The duration is put into elapsedTime and shown on the label without moving the bar.
            // playPauseAudio then replaces it with the current position as playback starts.
            elapsedTime = dur;
            updateProgressView(false);
            // Playback starts here without a click, and STARTED is sent.
            playPauseAudio();
        }
    };
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            resetPlayback();
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED,false);
        }
    };
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser filters out the timer's own setProgress calls. During a drag only the label
            // follows the thumb.
            if (fromUser && mMediaPlayer != null) {
                elapsedTime = seekBar.getProgress();
                updateProgressView(false);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // The player seeks only when the drag ends, and the SEEK event carries the new position in
        // milliseconds.
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mMediaPlayer != null) {
                int position = seekBar.getProgress();
                mMediaPlayer.seekTo(position);
                elapsedTime = position;
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK,position);
            }
        }
    };
    private Runnable playbackTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the player is not playing, the tick neither counts nor reposts. The loop then
            // stays stopped until resumePlayback posts it again.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                elapsedTime = elapsedTime + 1000;// millisec
                mHandler.postDelayed(playbackTimerRunnable, 1000);
                updateProgressView(true);
            }
        }
    };

}

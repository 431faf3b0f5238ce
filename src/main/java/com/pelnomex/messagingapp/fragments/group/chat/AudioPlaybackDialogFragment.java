/*
 * Plays one audio clip in a dialog with play and pause, a seek bar and an elapsed time label, then
 * reports done or cancelled to a PlaybackListener. A VOICE_RECORD_OVERVIEW plays the given path at
 * once, while a PDF_VOICE_NOTE first asks GroupProvider to sign the path and plays the signed url
 * once it arrives. prepareMediaPlayer builds a fresh MediaPlayer and prepares it asynchronously;
 * onPrepared shows the play button and sets the seek bar range, so the controls depend on that
 * callback having run. A Handler adds a second to elapsedTime each second while playing, and both
 * that tick and user seeks feed updateProgressView. On completion the clip is rewound and a new
 * player prepared so it can be played again.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.IOException;
import java.util.Locale;

public class AudioPlaybackDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, GroupProvider.SignedUrlResultListener {

    private static final String PARAM_DATA_SOURCE_PATH = "datasource_path";
    /**
     * Holds the PLAYBACK_TYPE enum as a serializable.
     */
    private static final String PARAM_PLAYBACK_TYPE = "isLocal";
    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    /**
     * Kept only in the field, not in the arguments, so a fragment recreated by the system has
     * none; each call site checks for null.
     */
    private PlaybackListener playbackListener;
    /**
     * Milliseconds, shown in the label and used as seek bar progress; while playing it advances by
     * whole seconds.
     */
    private int elapsedTime = 0;
    /**
     * Stays false until the first play press; onPause and playPauseRecording use it to tell
     * whether a player has been started.
     */
    private boolean isStarted = false;
    private PLAYBACK_TYPE type;
    /**
     * Holds the local path, or for a voice note the signed url once it arrives.
     */
    private String datasourcePath = "";

    Button btnDone;
    Button btnCancel;
    ImageButton btnPlayPause;
    AppCompatSeekBar seekBar;
    TextView tvElapsedTime;
    ProgressBar progressBar;

    /**
     * The listener is set straight on the instance, since a Bundle cannot carry it.
     */
    public static AudioPlaybackDialogFragment newInstance(String dataSourcePath, PlaybackListener playbackListener, final PLAYBACK_TYPE type) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_DATA_SOURCE_PATH, dataSourcePath);
        bundle.putSerializable(PARAM_PLAYBACK_TYPE, type);

        AudioPlaybackDialogFragment fragment = new AudioPlaybackDialogFragment();
        fragment.setArguments(bundle);
        fragment.playbackListener = playbackListener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Created in onCreate on the main thread, so each timer tick runs on the UI thread.
        mHandler = new Handler();
        datasourcePath = getArguments().getString(PARAM_DATA_SOURCE_PATH);
        type = (PLAYBACK_TYPE) getArguments().getSerializable(PARAM_PLAYBACK_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_audio_playback, container, false);

        btnDone = rootView.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);
        btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnPlayPause = rootView.findViewById(R.id.btn_play_pause);
        btnPlayPause.setOnClickListener(this);
        tvElapsedTime = rootView.findViewById(R.id.tv_elapsed_time);
        seekBar = rootView.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        progressBar = rootView.findViewById(R.id.progress_bar);

        // A voice record prepares at once; a voice note waits for the signed url, so the player
        // stays null until onSingedUrlSuccess. Non-admins lose the done button, and admins see it
        // relabelled as change audio.
        if (type == PLAYBACK_TYPE.VOICE_RECORD_OVERVIEW) {
            prepareMediaPlayer();
        } else if (type == PLAYBACK_TYPE.PDF_VOICE_NOTE) {
            GroupProvider groupProvider = new GroupProvider();
            groupProvider.setSignedUrlResultListener(this).signUrl(datasourcePath, null);
            if (!PelnomexApp.userModel().isAdmin()) {
                btnDone.setVisibility(View.GONE);
            } else {
                btnDone.setText(R.string.change_audio);
            }
        }


        return rootView;
    }

    @Override
    public void onSingedUrlSuccess(String signedUrl) {
        // Replacing the path means every later re-preparation after completion reuses the signed
        // url.
        datasourcePath = signedUrl;
        prepareMediaPlayer();
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        // No player can be built, so the spinner stops and the user is told.
        progressBar.setVisibility(View.INVISIBLE);
        PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // the player does not exist yet while the signed url is loading, and a player never
        // started cannot be paused
        if (mMediaPlayer != null && isStarted)
            pausePlayback();
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed before the player is released, so no tick runs against a
        // released player.
        mHandler.removeCallbacks(playbackTimerRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Cancelling the dialog, as with the back key, acts like the cancel button: it rewinds
            // and reports cancel.
            getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    resetPlayback();
                    if (playbackListener != null)
                        playbackListener.onPlaybackCancled();
                }
            });
            // Touches outside the dialog do not cancel it, so the only exits are the buttons or
            // back.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play_pause:
                playPauseRecording();
                break;

            case R.id.btn_done:
                // Done dismisses without rewinding; onDestroy still releases the player.
                dismiss();
                if (playbackListener != null)
                    playbackListener.onPlaybackDone();
                break;

            case R.id.btn_cancel:
                resetPlayback();
                dismiss();
                if (playbackListener != null)
                    playbackListener.onPlaybackCancled();
                break;

        }
    }

    private void prepareMediaPlayer() {
        try {
            // Each call builds a new player, releasing the one before; completion calls this again.
            // Preparation is async, so the play button stays hidden until onPrepared.
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setDataSource(datasourcePath);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {

            progressBar.setVisibility(View.INVISIBLE);
            btnPlayPause.setVisibility(View.VISIBLE);
            // The duration in milliseconds sets the seek range, and elapsedTime takes it so the
            // label shows the total length before play, such as 95000 ms showing 01:35; the bar
            // itself stays at 0.
            final int mediaDuration = mMediaPlayer.getDuration();
            seekBar.setMax(mediaDuration);
            elapsedTime = mediaDuration;
            updateProgressView(false);

        }
    };

    /*
     * On Media completion listener
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            // Reset rewinds and clears isStarted, then a new player is built so the clip can be
            // played from the start again.
            resetPlayback();
            prepareMediaPlayer();
        }
    };

    /*
     * Logs media player errors
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            final String TAG = "MediaPlayerError";
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    //not conforming to relevant standard
                    Log.d(TAG, "onError: Mallformed");
                    break;

                case MediaPlayer.MEDIA_ERROR_IO:
                    //file/network related operational errors
                    Log.d(TAG, "onError: IO");
                    break;

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d(TAG, "onError: Timeout");
                    break;

                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d(TAG, "onError: Unsupported");
                    break;
            }
            return true;
        }
    };


    /**
     * Needs a prepared player. The first press swaps the total length shown by onPrepared for the
     * current position, which a seek may have moved; later presses toggle between pause and
     * resume.
     */
    private void playPauseRecording() {
        if (isStarted) {
            if (mMediaPlayer.isPlaying())
                pausePlayback();
            else
                resumePlayback();
        } else {
            isStarted = true;
            elapsedTime = mMediaPlayer.getCurrentPosition();
            resumePlayback();
        }
    }

    private void resumePlayback() {
        mMediaPlayer.start();
        // The first tick comes one second after start, matching the one-second step in the
        // runnable.
        mHandler.postDelayed(playbackTimerRunnable, 1000);
        btnPlayPause.setImageResource(R.drawable.ic_pause);
    }

    private void pausePlayback() {
        mMediaPlayer.pause();
        mHandler.removeCallbacks(playbackTimerRunnable);
        btnPlayPause.setImageResource(R.drawable.ic_play_arrow);
    }

    /**
     * Does nothing before a player exists; otherwise pauses, rewinds to 0 and moves both label and
     * bar back to 00:00.
     */
    void resetPlayback() {
        if (mMediaPlayer == null)
            return;
        pausePlayback();
        mMediaPlayer.seekTo(0);
        isStarted = false;
        elapsedTime = 0;
        updateProgressView(true);
    }

    /**
     * Reposts itself each second only while playing, so the chain ends by itself on pause or end.
     * elapsedTime counts ticks instead of reading the player: three ticks from 0 show 00:03.
     */
    private Runnable playbackTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                elapsedTime += 1000;
                mHandler.postDelayed(playbackTimerRunnable, 1000);
                updateProgressView(true);
            }
        }
    };

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the label here; progress set from updateProgressView(true) is
            // ignored, so the two never loop.
            if (fromUser) {
                elapsedTime = seekBar.getProgress();
                updateProgressView(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A voice note has no player while its signed url is loading
            if (mMediaPlayer != null)
                mMediaPlayer.seekTo(seekBar.getProgress());
            elapsedTime = seekBar.getProgress();
        }
    };

    /**
     * Splits milliseconds into minutes and seconds: 125000 gives 2 and 5, shown as 02:05; seek
     * also moves the bar.
     */
    private void updateProgressView(boolean seek) {
        int min = elapsedTime / 1000 / 60;
        int sec = (elapsedTime / 1000) % 60;
        tvElapsedTime.setText(String.format(Locale.getDefault(), "%02d:%02d", min, sec));
        if (seek)
            seekBar.setProgress(elapsedTime);
    }


    /**
     * Cancel comes from the cancel button or a dialog cancel; done comes only from the done
     * button.
     */
    public interface PlaybackListener {
        void onPlaybackCancled();

        void onPlaybackDone();
    }

    public enum PLAYBACK_TYPE {
        PDF_VOICE_NOTE,
        VOICE_RECORD_OVERVIEW
    }

}

package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells a PlaybackListener when playback starts, pauses or seeks, whether the
 * MediaController or the code asked for it.
 */
public class PelnomexVideoView extends VideoView {

    private PlaybackListener playbackListener;

    public PelnomexVideoView(Context context) {
        super(context);
    }

    public PelnomexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PelnomexVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * onPlaying is told only when playback really begins: not for a start before the video is
     * prepared (VideoView only remembers it), nor while it already plays.
     */
    @Override
    public void start() {
        boolean wasPlaying = isPlaying();
        super.start();
        if (!wasPlaying && isPlaying() && playbackListener != null) {
            playbackListener.onPlaying();
        }
    }

    /**
     * onPaused is told only when playing video is paused.
     */
    @Override
    public void pause() {
        boolean wasPlaying = isPlaying();
        super.pause();
        if (wasPlaying && playbackListener != null) {
            playbackListener.onPaused();
        }
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        if (playbackListener != null) {
            playbackListener.onSeekTo(msec);
        }
    }

    public interface PlaybackListener {
        void onPlaying();

        void onPaused();

        void onSeekTo(int pos);
    }
}

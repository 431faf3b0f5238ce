// Stand-in for the YouTube player view: a black 16:9 box that shows the loaded video id and
// hands out a simulated player that plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The YouTube API's view has a public initialize(developerKey, listener) and needs the YouTube
 * app's service. Here initialize is package-private, takes the provider too, and plays nothing.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private static final String TAG = "YouTubePlayerView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView label;
    private Runnable pendingInit;
    private Player player;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Like the real player, the result arrives later on the main thread. A new initialization
     * releases the player handed out before.
     */
    void initialize(final YouTubePlayer.Provider provider, final String developerKey,
                    final YouTubePlayer.OnInitializedListener listener) {
        release();
        pendingInit = new Runnable() {
            @Override
            public void run() {
                pendingInit = null;
                if (TextUtils.isEmpty(developerKey)) {
                    listener.onInitializationFailure(provider, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                    return;
                }
                player = new Player(YouTubePlayerView.this);
                listener.onInitializationSuccess(provider, player, false);
            }
        };
        handler.post(pendingInit);
    }

    /**
     * Drops a pending initialization and releases the current player.
     */
    void release() {
        if (pendingInit != null) {
            handler.removeCallbacks(pendingInit);
            pendingInit = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void showVideo(String videoId) {
        label.setText(videoId == null ? "" : "YouTube video: " + videoId);
    }

    /**
     * Without an exact height the view takes a 16:9 box for its width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Simulated player: loadVideo starts "playing" at once and the position advances with the
     * clock. The real length is unknown, so every video pretends to last DURATION_MILLIS and
     * the position stops there (no end-of-video callback). Listener callbacks are synchronous.
     * A released player ignores every call.
     */
    private static class Player implements YouTubePlayer {

        private static final int DURATION_MILLIS = 5 * 60 * 1000;

        private final YouTubePlayerView view;
        private OnFullscreenListener fullscreenListener;
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;
        private boolean fullscreen;
        private boolean released;
        private String videoId;
        private boolean playing;
        // Position at the last start, seek or stop; playStartedAt is when it was taken.
        private int positionMillis;
        private long playStartedAt;

        Player(YouTubePlayerView view) {
            this.view = view;
        }

        /**
         * Calls on a released player are logged and ignored here. The YouTube API's player throws
         * IllegalStateException instead.
         */
        private boolean isReleased() {
            if (released) {
                Log.w(TAG, "call on a released player ignored");
            }
            return released;
        }

        /**
         * No-op: the stand-in never changes fullscreen by itself, only through setFullscreen.
         */
        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            if (!isReleased()) {
                fullscreenListener = listener;
            }
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            if (!isReleased()) {
                playbackListener = listener;
            }
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            if (!isReleased()) {
                stateListener = listener;
            }
        }

        @Override
        public void loadVideo(String videoId) {
            if (isReleased()) {
                return;
            }
            this.videoId = videoId;
            playing = false;
            positionMillis = 0;
            view.showVideo(videoId);
            if (stateListener != null) {
                stateListener.onLoading();
            }
            if (TextUtils.isEmpty(videoId)) {
                this.videoId = null;
                if (stateListener != null) {
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                }
                return;
            }
            playing = true;
            playStartedAt = SystemClock.elapsedRealtime();
            if (stateListener != null) {
                stateListener.onLoaded(videoId);
                stateListener.onVideoStarted();
            }
            // A listener may have released the player meanwhile.
            if (!released && playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void release() {
            if (released) {
                return;
            }
            positionMillis = getCurrentTimeMillis();
            playing = false;
            released = true;
            fullscreenListener = null;
            playbackListener = null;
            stateListener = null;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (isReleased() || this.fullscreen == fullscreen) {
                return;
            }
            this.fullscreen = fullscreen;
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void seekToMillis(int millis) {
            if (isReleased() || videoId == null) {
                return;
            }
            positionMillis = Math.max(0, Math.min(millis, DURATION_MILLIS));
            playStartedAt = SystemClock.elapsedRealtime();
            if (playbackListener != null) {
                playbackListener.onSeekTo(positionMillis);
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            // Like getDurationMillis, this does not check released, so after release it still
            // returns the position that release saved.
            if (!playing) {
                return positionMillis;
            }
            long elapsed = SystemClock.elapsedRealtime() - playStartedAt;
            return (int) Math.min(positionMillis + elapsed, DURATION_MILLIS);
        }

        @Override
        public int getDurationMillis() {
            return videoId == null ? 0 : DURATION_MILLIS;
        }
    }
}

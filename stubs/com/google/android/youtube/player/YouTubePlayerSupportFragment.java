/* Stands in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves: a plain player that fires the playback callbacks. */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A black surface with a player that plays a blank clip of {@link #CLIP_MILLIS}: loadVideo reports loading,
 * loaded, a short buffering, start and playing, then the end of the clip, on the main thread.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    /** Length of the blank clip that the plain player plays for any video id. */
    public static final int CLIP_MILLIS = 60000;
    private static final int BUFFER_MILLIS = 500;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new PlainPlayer(), false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(Color.BLACK);
        return surface;
    }

    private static class PlainPlayer implements YouTubePlayer {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlaybackEventListener playback;
        private PlayerStateChangeListener state;
        /** Uptime at which the clip started playing, or -1. */
        private long startedAt = -1;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playback = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            state = listener;
        }

        @Override
        public void loadVideo(final String videoId) {
            handler.removeCallbacksAndMessages(null);
            startedAt = -1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state != null) {
                        state.onLoading();
                        state.onLoaded(videoId);
                    }
                    if (playback != null) {
                        playback.onBuffering(true);
                    }
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startedAt = SystemClock.uptimeMillis();
                    if (state != null) {
                        state.onVideoStarted();
                    }
                    if (playback != null) {
                        playback.onBuffering(false);
                        playback.onPlaying();
                    }
                }
            }, BUFFER_MILLIS);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playback != null) {
                        playback.onStopped();
                    }
                    if (state != null) {
                        state.onVideoEnded();
                    }
                }
            }, BUFFER_MILLIS + CLIP_MILLIS);
        }

        @Override
        public int getDurationMillis() {
            return CLIP_MILLIS;
        }

        @Override
        public int getCurrentTimeMillis() {
            return startedAt < 0 ? 0 : (int) Math.min(CLIP_MILLIS, SystemClock.uptimeMillis() - startedAt);
        }
    }
}

/* Stands in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves: a plain player that fires the playback callbacks. */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        CHROMELESS
    }

    enum ErrorReason {
        UNAUTHORIZED_OVERLAY
    }

    interface Provider {
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {

        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {

        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    int getDurationMillis();

    int getCurrentTimeMillis();
}

/* Stands in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves: a plain player that fires the playback callbacks. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}

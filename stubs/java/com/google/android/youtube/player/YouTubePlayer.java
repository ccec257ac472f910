// Stand-in for the YouTube player library (a host program that is not rebuilt): the player interface, only the members the app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setFullscreenControlFlags(int controlFlags);

    /** Loads the video and plays it from startTimeMillis. */
    void loadVideo(String videoId, int startTimeMillis);

    /** Loads the video paused at startTimeMillis. */
    void cueVideo(String videoId, int startTimeMillis);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void release();

    int getCurrentTimeMillis();

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }
}

// Stand-in for the YouTube player library (a host program that is not rebuilt): a player that keeps its video, play state and position (the position runs by wall clock while playing).
package com.google.android.youtube.player;

public class StandInPlayer implements YouTubePlayer {
    private String videoId;
    private boolean playing;
    // position at playingSince (or the position while paused)
    private int timeMillis;
    private long playingSince;

    @Override
    public void setFullscreenControlFlags(int controlFlags) {
    }

    @Override
    public void loadVideo(String videoId, int startTimeMillis) {
        this.videoId = videoId;
        timeMillis = startTimeMillis;
        playing = true;
        playingSince = System.currentTimeMillis();
    }

    @Override
    public void cueVideo(String videoId, int startTimeMillis) {
        this.videoId = videoId;
        timeMillis = startTimeMillis;
        playing = false;
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
    }

    @Override
    public void release() {
        timeMillis = getCurrentTimeMillis();
        playing = false;
    }

    @Override
    public int getCurrentTimeMillis() {
        if (playing)
            return timeMillis + (int) (System.currentTimeMillis() - playingSince);
        return timeMillis;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return playing;
    }
}

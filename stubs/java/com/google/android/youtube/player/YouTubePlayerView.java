// Stand-in for the YouTube player library (a host program that is not rebuilt): a player's view; initialize answers success with a StandInPlayer.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    StandInPlayer player;

    public YouTubePlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    /** Answers on the UI thread, after this call returns, as the library does. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        player = new StandInPlayer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }
}

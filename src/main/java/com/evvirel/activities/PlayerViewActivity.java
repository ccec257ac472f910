/*
 * Plays one YouTube video across the whole screen. The launching intent must carry extras
 * (getExtras is dereferenced): "url" names the video and "timeMills" the start offset, 0 when
 * absent. The player view is sized to fill its parent and is the only child of a full-size
 * LinearLayout, and its extra names match those PDFActivity.onActivityResult reads back.
 */
package com.evvirel.activities;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.evvirel.pdfreader.media.YouTubeVideoView;

public class PlayerViewActivity extends YouTubeBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getExtras().getString("url");
        int timeMills = getIntent().getExtras().getInt("timeMills", 0);

        YouTubeVideoView youTubePlayer = new YouTubeVideoView(this, timeMills, true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        youTubePlayer.youTubeView.setLayoutParams(layoutParams);

        youTubePlayer.loadVideo(url, true);

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(linLayoutParams);
        layout.addView(youTubePlayer.youTubeView);
        setContentView(layout);
    }
}

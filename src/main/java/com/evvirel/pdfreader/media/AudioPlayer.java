/*
 * A strip of audio controls (a backdrop image, play/pause and stop buttons and a progress bar) in
 * a RelativeLayout that plays one local file at a time through a MediaPlayer. setPlayer must run
 * first: it inflates the controls, moves them into this layout and creates the player with its
 * listeners. initializePlayer then places the controls beside the reader's button row and
 * bookmark, loads a file and starts a Timer that refreshes the progress bar. Playback itself
 * begins in the player's prepared callback. playerStop and recycle end the timer and release the
 * player, and hide takes the controls off screen.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solteto.vinograd.R;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer extends RelativeLayout {

    private MediaPlayer mediaPlayer;

    private Context context;

    public AudioPlayer(Context context) {
        super(context);
        this.context = context;
    }

    private ProgressBar progressBar;
    private ImageView ivPlayer;
    private Button btnPlayPause;
    private Button btnStop;
    private Timer timer;
    /**
     * How many reader buttons share the row with the controls. Together with buttonSize, it sets
     * how much width setControlsPosition reserves before the controls. Both stay 0 until their
     * setters run.
     */
    private int buttonsCount;

    public void setButtonsCount(int buttonsCount) {
        this.buttonsCount = buttonsCount;
    }

    private int buttonSize;

    public void setButtonsSize(int buttonSize) {
        this.buttonSize = buttonSize;
    }

    /**
     * Must run before initializePlayer, because it fills every view field and creates the player.
     * Each call inflates a fresh set of controls and adds them to this layout.
     */
    public void setPlayer() {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout mediaPlayerLayout = (RelativeLayout) inflater.inflate(R.layout.media_player, null);

        // Find controls to update layout with
        btnPlayPause = (Button) mediaPlayerLayout.findViewById(R.id.btnPlay);
        btnPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                playerPlayPause();
            }
        });
        btnStop = (Button) mediaPlayerLayout.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                playerStop();
            }
        });
        progressBar = (ProgressBar) mediaPlayerLayout.findViewById(R.id.pbProgress);
        TextView tvTitle = (TextView) mediaPlayerLayout.findViewById(R.id.tvTitle);
        tvTitle.setText("media player");

        // The player of an earlier tap is released, so it does not play on beside the new one.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                Log.d("MediaPlayer", "buffered " + percent);
            }
        });
        // Playback starts here, not in initializePlayer, which only prepares the file. The
        // isPlaying check stops any running playback before start is called.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.start();
            }
        });
        // Returning false leaves the error unhandled, so MediaPlayer goes on to its completion
        // step. No completion listener is set, so the error is only logged.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d("MediaPlayer", "what = " + what + " extra = " + extra);
                return false;
            }
        });
        mediaPlayer.getCurrentPosition();

        ivPlayer = (ImageView) mediaPlayerLayout.findViewById(R.id.ivPlayer);

        // A view that still has a parent cannot be added to another one, so the inflated root lets
        // go of its children first. Each child keeps the RelativeLayout.LayoutParams it got from
        // that root, and setControlsPosition later casts and edits them.
        mediaPlayerLayout.removeAllViews();
        this.addView(ivPlayer);
        this.addView(btnPlayPause);
        this.addView(btnStop);
        this.addView(progressBar);
    }

    /**
     * The button shows the action the next tap will perform: while playing, a tap pauses and shows
     * the play icon; otherwise it resumes and shows the pause icon. Does nothing once playerStop
     * has cleared the player.
     */
    void playerPlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayPause.setBackgroundResource(R.drawable.icon_play);
            } else {
                mediaPlayer.start();
                btnPlayPause.setBackgroundResource(R.drawable.icon_player_pause);
            }
        }
    }

    public void playerStop() {
        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // Released here, since recycle cannot reach it once dropped; initializePlayer needs a
            // new player from setPlayer after this.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        hide();
    }

    /**
     * Fades the controls in, then sets the margins and widths of the four controls so they sit
     * after the reader's button row without covering the bookmark. In landscape only half the
     * reader width is used, because the page spread is split in two. All widths derive from the
     * play icon bitmap.
     */
    private void setControlsPosition(boolean isRight, int readerRoot_width) {

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);
        this.startAnimation(fadeIn);

        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        int topMargin = 0;
        int halfScreenWidth = isPortrait ? readerRoot_width : (readerRoot_width / 2);

        int iconWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_play).getWidth();
        int pbWidth = 150;
        int buttonsWidth = iconWidth * 2;
        // Two icons, gaps of 10px and 20px and a 150px bar. With a 64px icon: 128 + 10 + 150 + 20
        // = 308.
        int controlsWidth = buttonsWidth + 10 + 150 + 20;

        int bookmarkWidth = BookmarkPanel.bookmarkWidth;
        // bookmarkWidth is the static value BookmarkPanel sets from its drawable; until a panel is
        // built it is 30.
        int availableWidth = halfScreenWidth - bookmarkWidth;

        int pbOffset;
        int leftMargin;

        // In the right half in landscape, the row holds buttonsCount + 1 buttons.
        if (!isPortrait && isRight) {
            int freeWidth = availableWidth - ((buttonsCount + 1) * buttonSize + 20);
            if (controlsWidth > freeWidth) {
                if (freeWidth > 170) {
                    // shrink the progress bar to fit the remaining space
                    pbOffset = (int) ((float) freeWidth / controlsWidth * 10);
                    // Example: freeWidth 200 and controlsWidth 308 give pbOffset (int)(0.649 * 10)
                    // = 6 and pbWidth 200 - 128 - 6 = 66.
                    pbWidth = freeWidth - buttonsWidth - pbOffset;
                    leftMargin = readerRoot_width / 2 + bookmarkWidth + 10;
                } else {
                    // Too narrow: the controls move to the left of the page center, so they end a
                    // button width plus 10px before it.
                    leftMargin = readerRoot_width / 2 - buttonSize - 10 - controlsWidth;
                    pbOffset = 10;
                }
            } else {
                leftMargin = getWidth() / 2 + bookmarkWidth + 10;
                pbOffset = 10;
            }
        } else {
            // Portrait example with width 1080, a 60px bookmark and 3 buttons of 100px:
            // availableWidth is 1020 and freeWidth is 1020 - 320 = 700. That fits 308, so
            // leftMargin becomes 310.
            int freeWidth = availableWidth - (buttonSize * buttonsCount + 20);
            if (controlsWidth > freeWidth) {
                if (freeWidth > 170) {
                    // shrink the progress bar to fit the remaining space
                    pbOffset = (int) ((float) freeWidth / controlsWidth * 10);
                    pbWidth = freeWidth - buttonsWidth - pbOffset;
                    leftMargin = buttonsCount * buttonSize + 10;
                } else {
                    // not enough room: place the controls below the buttons row
                    topMargin = buttonSize + 5;
                    pbOffset = 10;
                    leftMargin = 10;
                }
            } else {
                leftMargin = buttonsCount * buttonSize + 10;
                pbOffset = 10;
            }
        }

        RelativeLayout.LayoutParams ivPlayerParams = (RelativeLayout.LayoutParams) ivPlayer.getLayoutParams();
        ivPlayerParams.leftMargin = leftMargin;
        ivPlayerParams.topMargin = topMargin;
        // The backdrop spans both buttons, the bar and 40px of gaps.
        ivPlayerParams.width = buttonsWidth + 40 + pbWidth;

        RelativeLayout.LayoutParams btnPlayParams = (RelativeLayout.LayoutParams) btnPlayPause.getLayoutParams();
        btnPlayParams.leftMargin = leftMargin;
        btnPlayParams.topMargin = topMargin;

        // Stop sits one icon plus 10px to the right of play. The bar follows stop by another icon
        // plus pbOffset plus 10px, and sits 23px lower. With leftMargin 310, a 64px icon and
        // pbOffset 10, stop lands at 384 and the bar at 468.
        int btnStopLeftMargin = leftMargin + (iconWidth + 10);
        RelativeLayout.LayoutParams btnStopParams = (RelativeLayout.LayoutParams) btnStop.getLayoutParams();
        btnStopParams.leftMargin = btnStopLeftMargin;
        btnStopParams.topMargin = topMargin;

        RelativeLayout.LayoutParams pbParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        pbParams.leftMargin = btnStopLeftMargin + (iconWidth + pbOffset + 10);
        pbParams.topMargin = topMargin + 23;
        pbParams.width = pbWidth;
    }

    /**
     * Only detaches the four controls; the player and the timer keep running until playerStop or
     * recycle is called.
     */
    public void hide() {
        removeView(ivPlayer);
        removeView(btnPlayPause);
        removeView(btnStop);
        removeView(progressBar);
    }

    /**
     * Runs every 300 ms on the Timer's own thread, because the Runnable is run directly rather
     * than posted. Progress is the percentage of elapsed time: 45000 ms of 180000 ms gives 25.
     */
    protected void updatePlayPosition() {
        if (mediaPlayer == null)
            return;
        Runnable updatePositionRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    progressBar.setProgress((int) ((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100));
                } catch (Exception e) {
                    // The exception is logged and only this tick is skipped; the timer keeps
                    // scheduling further ones.
                    Log.d("MyLog", e.toString());
                }
            }
        };

        updatePositionRunnable.run();
    }

    /**
     * The pause icon is set up front because the prepared callback starts playback. Any failure
     * while loading, including a player cleared by playerStop, is only printed. In that case the
     * controls stay placed but no new timer is started.
     */
    public void initializePlayer(String audioFile, boolean isRight, int readerRoot_width) {
        btnPlayPause.setBackgroundResource(R.drawable.icon_player_pause);
        setControlsPosition(isRight, readerRoot_width);
        try {
            // Assumes setPlayer has already run. The timer of an earlier track is cancelled
            // whether that track still plays or is paused.
            if (timer != null)
                timer.cancel();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            } else {
                new AlphaAnimation(0, 1).setDuration(500);
            }
            // reset puts the player back into the idle state that setDataSource requires, whether
            // it was stopped, paused or never used.
            mediaPlayer.reset();
            // The stream is closed after setDataSource, also when that throws; MediaPlayer keeps
            // its own copy of the descriptor.
            try (FileInputStream fis = new FileInputStream(audioFile)) {
                mediaPlayer.setDataSource(fis.getFD());
            }
            mediaPlayer.prepare();
            // A new Timer is created on each call, because a cancelled Timer cannot schedule
            // again. The first tick runs at once, then one every 300 ms.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   updatePlayPosition();
                               }
                           }, 0, 300
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Teardown: cancelling the timer stops further progress ticks, then the player is stopped if
     * needed and released.
     */
    public void recycle() {
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
}

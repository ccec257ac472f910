/*
 * Lays out the row of media buttons: one group for the page in portrait, or a left and a right
 * group for a two-page spread in landscape. The constructor sets the shared button size and builds
 * the groups, then leaves filling them until the first layout pass. updateMediaButtons refills
 * both groups on each page change and drops any audio player. attachAudioPlayer adds a player set
 * up from the visible buttons of the chosen side.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.solteto.vinograd.R;
import com.evvirel.pdfreader.media.AudioPlayer;
import com.evvirel.utils.DeviceUtils;

public class MediaPanel extends RelativeLayout {

    private Context context;
    private MediaGroup leftGroup;
    private MediaGroup rightGroup;

    private int leftPageNum;
    private int rightPageNum;

    public boolean isPortraitMode;

    /**
     * Shared with MediaGroup, which reads it for offsets and widths; x is one button's width and y
     * the row height.
     */
    public static Point buttonSize;

    public AudioPlayer audioPlayer;

    public MediaPanel(Context context, int startPage) {
        super(context);
        this.context = context;

        BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_audio_norm);

        buttonSize = DeviceUtils.getMediaButtonSize();

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize.y));

        isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        leftGroup = new MediaGroup(context);
        addView(leftGroup);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        RelativeLayout.LayoutParams params;

        if (isPortraitMode) {
            leftPageNum = startPage;

            params = new RelativeLayout.LayoutParams(screenWidth, buttonSize.y);
        } else {
            // Landscape shows a spread: with startPage 6 the left group serves page 5 and the
            // right group page 6.
            leftPageNum = startPage - 1;
            rightPageNum = startPage;

            params = new RelativeLayout.LayoutParams(screenWidth / 2, buttonSize.y);

            rightGroup = new MediaGroup(context);
            // Five button widths fit a full row; with x = 80 the group is 400 px wide and ends 80
            // px short of the panel's right edge.
            LayoutParams rightParams = new RelativeLayout.LayoutParams(
                    buttonSize.x * 5, buttonSize.y);
            rightParams.addRule(ALIGN_PARENT_RIGHT);
            rightParams.setMargins(0, 0, buttonSize.x, 0);

            rightGroup.setLayoutParams(rightParams);
            addView(rightGroup);
        }

        leftGroup.setLayoutParams(params);
        leftGroup.init(leftPageNum, false);

        // the current page, from which updateMediaButtons numbers both groups
        initialize(leftGroup, startPage);

        if (rightGroup != null) {
            rightGroup.init(rightPageNum, true);

            // rightPageNum equals startPage here, so both listeners call updateMediaButtons with
            // the same page.
            initialize(rightGroup, rightPageNum);
        }

    }

    public void updateMediaButtons(int curPage) {

        if (isPortraitMode) {
            leftPageNum = curPage;
        } else {
            leftPageNum = curPage - 1;
            rightPageNum = curPage;
        }

        leftGroup.update(leftPageNum);
        if (rightGroup != null)
            rightGroup.update(rightPageNum);

        // The player from the previous page is stopped and dropped, so it does not keep playing
        // after the page changes.
        if (audioPlayer != null) {
            audioPlayer.playerStop();
            removeView(audioPlayer);
            audioPlayer = null;
        }
    }

    public void initialize(final MediaGroup group, final int pageNumber) {
        // The listener waits for the group's first layout pass and runs once, then removes itself
        // so later passes do not reset the buttons.
        ViewTreeObserver viewTree = group.getViewTreeObserver();
        viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.d("custom_shop", "w = " + getWidth());
                updateMediaButtons(pageNumber);
                group.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                group.requestLayout();
            }
        });

    }

    public void attachAudioPlayer(String url, boolean isRight) {
        // The player may place its controls below the buttons row, so the panel takes in its height.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(context);
            addView(audioPlayer);
            // The player is created once and reused; bringToFront draws it over the button groups.
            audioPlayer.bringToFront();
        }

        audioPlayer.setPlayer();
        audioPlayer.setButtonsSize(buttonSize.y);
        // Portrait has no right group, so a right-side request counts zero buttons.
        audioPlayer.setButtonsCount(isRight ?
                (rightGroup == null ? 0 : rightGroup.getVisibleButtonsCount()) :
                leftGroup.getVisibleButtonsCount());

        audioPlayer.initializePlayer(url, isRight, getWidth());

    }
}

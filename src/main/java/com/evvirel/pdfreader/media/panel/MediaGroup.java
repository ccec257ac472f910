/*
 * Keeps one row of media buttons for a single page. init builds the five buttons once, and update
 * looks the page up in the activity's shared document media. It then detaches every button and
 * re-adds only those whose init accepts the page, packing them left one button width apart. Widths
 * come from MediaPanel's static buttonSize, so a MediaPanel must set it before init runs.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.media.PageMedia;

import java.util.ArrayList;

public class MediaGroup extends RelativeLayout {

    private Context mContext;
    private boolean isRight;

    /**
     * Number of buttons added by the latest initAllButtons; MediaPanel passes it to the audio
     * player.
     */
    private int visibleButtonsCount;
    private int pageNumber;

    /**
     * Row order is url, text, video, audio, gallery; gallery is built before audio but added after
     * it.
     */
    private ArrayList<MediaButton> mediaButtons = new ArrayList<MediaButton>(5);

    public MediaGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        visibleButtonsCount = 0;
    }

    public MediaGroup(Context context) {
        super(context);
        mContext = context;

        visibleButtonsCount = 0;
    }

    public MediaGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        visibleButtonsCount = 0;
    }

    public void init(int pageNumber, boolean isRight) {

        this.isRight = isRight;
        this.pageNumber = pageNumber;

        MediaButton url = new UrlButton(
                mContext);
        MediaButton text = new TextButton(
                mContext);
        MediaButton video = new VideoButton(
                mContext);
        MediaButton gallery = new GalleryButton(
                mContext);
        MediaButton audio = new AudioButton(
                mContext);

        mediaButtons.add(url);
        mediaButtons.add(text);
        mediaButtons.add(video);
        mediaButtons.add(audio);
        mediaButtons.add(gallery);

        int i = 0;
        for (MediaButton b : mediaButtons) {
            // With button width x, the five offsets are 0, x, 2x, 3x and 4x.
            b.show(MediaPanel.buttonSize.x * (i++));
            addView(b);
        }

    }

    public void update(final int pageIndex) {

        try {
            // documentMedia and its page list are static activity state; if either is null, the
            // NullPointerException below leaves the row empty.
            PageMedia pageMedia = PDFActivity.documentMedia.pagesMedia
                    .get(pageIndex);

            // Clearing first detaches every button, so initAllButtons can add them again without
            // the already-has-parent error.
            hideAllButtons();
            initAllButtons(pageMedia);


        } catch (NullPointerException e) {
            hideAllButtons();
        }
    }

    public void hideAllButtons() {
        removeAllViews();
    }

    public void initAllButtons(PageMedia pageMedia) {
        visibleButtonsCount = 0;

        int leftPosition = 0;

        for (MediaButton button : mediaButtons) {
            // leftPosition is the x of the next free slot: with a width of 80 and only url and
            // video accepted, url gets 0 and video 80, so no gaps are left.
            if (button.init(pageMedia, isRight, leftPosition)) {
                try {

                    leftPosition += MediaPanel.buttonSize.x;
                    addView(button);
                    button.getLayoutParams().width = MediaPanel.buttonSize.x;
                    visibleButtonsCount++;

                    Log.d("custom_shop", "***" + button.toString());
                    Log.d("custom_shop", "left = " + button.getLeft());
                    Log.d("custom_shop", "right = " + button.getRight());
                    Log.d("custom_shop", "visibility = " + button.getVisibility());
                } catch (IllegalStateException e) {
                    Log.d("custom_shop", "view " + button.toString() + " already has parent");
                }
            } else {
                removeView(button);
            }
        }

        requestLayout();

        Log.d("custom_shop", "width of parent view = " + getWidth());
    }

    public int getVisibleButtonsCount() {
        return visibleButtonsCount;
    }

    public int getPageNumber() {
        return pageNumber;
    }

}

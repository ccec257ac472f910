/*
 * Bookmark bar laid over the reader that toggles the bookmark flag of pages in the shared
 * PDFActivity.pages map, keyed by page index. In portrait, one bookmark button at the right edge
 * serves the displayed page, with a menu button to its left. In landscape, two buttons either side
 * of the center serve a two-page spread: the left one is for the page before the displayed index,
 * the right one for the displayed page. The constructor places the buttons, wires their clicks and
 * sets their first state, and updateButtons refreshes icons and visibility for the current page
 * and orientation.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solteto.vinograd.R;
import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.ReaderView;

import java.util.HashMap;

public class BookmarkPanel extends LinearLayout {

    private ReaderView readerView;

    /**
     * Overwritten in the constructor with the bookmark drawable's width, and read by AudioPlayer
     * when it lays out its controls. The value 30 holds only until a panel is built.
     */
    public static int bookmarkWidth = 30;

    /**
     * Gap in px between the page center and each landscape bookmark.
     */
    public static int offset = 20;

    private Button btnBookmark;
    private Button btnMenu;

    private Button btnBookmarkLandL;
    private Button btnBookmarkLandR;

    /**
     * The same map object as PDFActivity.pages, so toggles made here are seen wherever that map is
     * read.
     */
    private HashMap<Integer, Page> pages;

    private Context mContext;

    public RelativeLayout contentLayout;

    public BookmarkPanel(Context context, ReaderView readerView) {
        super(context);

        mContext = context;

        pages = PDFActivity.pages;
        this.readerView = readerView;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentLayout = (RelativeLayout) inflater.inflate(R.layout.bookmark_panel, null);
        LayoutParams lpv = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lpv);

        btnBookmark = (Button) contentLayout.findViewById(R.id.btnBookmark);
        btnBookmarkLandL = (Button) contentLayout.findViewById(R.id.btnBookmarkLandL);
        btnBookmarkLandR = (Button) contentLayout.findViewById(R.id.btnBookmarkLandR);

        // Layout uses the full display width from the reader view's metrics. Example with width
        // 1920, a 60px drawable and offset 20: the left bookmark goes at 880, the right at 980 and
        // the portrait bookmark at 1860.
        int rectangleWidth = this.readerView.dm.widthPixels;

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookmark);
        bookmarkWidth = bm.getWidth();
        RelativeLayout.LayoutParams btnBookmarkLandParamsL = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        int pageCenter = rectangleWidth / 2;
        btnBookmarkLandParamsL.leftMargin = pageCenter - bm.getWidth() - offset;
        btnBookmarkLandL.setLayoutParams(btnBookmarkLandParamsL);
        RelativeLayout.LayoutParams btnBookmarkLandParamsR = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        btnBookmarkLandParamsR.leftMargin = pageCenter + offset;
        btnBookmarkLandR.setLayoutParams(btnBookmarkLandParamsR);
        RelativeLayout.LayoutParams btnBookmarkParams = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        btnBookmarkParams.leftMargin = rectangleWidth - bookmarkWidth;
        btnBookmark.setLayoutParams(btnBookmarkParams);
        btnMenu = (Button) contentLayout.findViewById(R.id.btnMenu);
        RelativeLayout.LayoutParams btnMenuParams = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        int orientation = mContext.getResources().getConfiguration().orientation;
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        // In portrait the menu sits to the left of the bookmark (1920 - 120 = 1800 in the
        // example). In landscape that bookmark is hidden, so the menu takes its slot at the right
        // edge.
        if (isPortrait) {
            btnMenuParams.leftMargin = rectangleWidth - bookmarkWidth * 2;
        } else {
            btnMenuParams.leftMargin = rectangleWidth - bookmarkWidth;
        }
        btnMenu.setLayoutParams(btnMenuParams);

        setListeners();

        // The right bookmark shows while the displayed index is below the adapter's count. The
        // left one shows from index 1 on, because it marks index - 1.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.readerView.getDisplayedViewIndex() > 0) {
                btnBookmarkLandL.setVisibility(Button.VISIBLE);
            } else {
                btnBookmarkLandL.setVisibility(Button.INVISIBLE);
            }

            if (this.readerView.getDisplayedViewIndex() < this.readerView.getAdapter().getCount()) {
                btnBookmarkLandR.setVisibility(Button.VISIBLE);
            } else {
                btnBookmarkLandR.setVisibility(Button.INVISIBLE);
            }

            btnBookmark.setVisibility(Button.INVISIBLE);
        } else {
            btnBookmarkLandL.setVisibility(Button.INVISIBLE);
            btnBookmarkLandR.setVisibility(Button.INVISIBLE);
            btnBookmark.setVisibility(Button.VISIBLE);
        }

        this.addView(contentLayout);
        // Repeats the visibility choice and also sets each button's icon from the pages' current
        // bookmark state.
        updateButtons(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

    }

    /**
     * Each click flips the page's flag, then reads the new state back to pick the icon, so the
     * icon follows the page.
     */
    private void setListeners() {
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Page currentPage = pages.get(readerView.getDisplayedViewIndex());

                currentPage.toggleBookmark();

                if (currentPage.isBookmarked()) {
                    btnBookmark.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmark.setBackgroundResource(R.drawable.bookmark);
                }

            }
        });

        btnBookmarkLandR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Page currentPage = pages.get(readerView.getDisplayedViewIndex());

                currentPage.toggleBookmark();

                if (currentPage.isBookmarked()) {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark);
                }

            }
        });

        btnBookmarkLandL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The left button of a spread acts on the page before the displayed index.
                Page currentPage = pages.get(readerView.getDisplayedViewIndex() - 1);

                currentPage.toggleBookmark();

                if (currentPage.isBookmarked()) {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark);
                }

            }
        });

        // Requires the context to be a PDFActivity; otherwise the cast throws a
        // ClassCastException.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PDFActivity) mContext).getReaderView().showMenu(false);
            }
        });
    }

    /**
     * The caller passes in the orientation, so it decides which layout is shown. Landscape
     * example: at index 0 only the right bookmark shows, for page 0; at index 5 the left one shows
     * page 4's state and the right one page 5's.
     */
    public void updateButtons(boolean isPortrait) {
        if (isPortrait) {

            if(pages.get(readerView.getDisplayedViewIndex()).isBookmarked()) {
                btnBookmark.setBackgroundResource(R.drawable.bookmark_press);
            } else {
                btnBookmark.setBackgroundResource(R.drawable.bookmark);
            }

            btnBookmarkLandL.setVisibility(INVISIBLE);
            btnBookmarkLandR.setVisibility(INVISIBLE);
            btnBookmark.setVisibility(VISIBLE);

        } else {
            if (readerView.getDisplayedViewIndex() < readerView.getAdapter().getCount()) {

                if(pages.get(readerView.getDisplayedViewIndex()).isBookmarked()) {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark);
                }

                btnBookmarkLandR.setVisibility(VISIBLE);
            } else {
                btnBookmarkLandR.setVisibility(INVISIBLE);
            }

            if (readerView.getDisplayedViewIndex() > 0) {

                if(pages.get(readerView.getDisplayedViewIndex() - 1).isBookmarked()) {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark);
                }

                btnBookmarkLandL.setVisibility(VISIBLE);
            } else {
                btnBookmarkLandL.setVisibility(INVISIBLE);
            }

            btnBookmark.setVisibility(INVISIBLE);
        }
    }

}

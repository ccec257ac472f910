/*
 * A single bookmark button bound to one page of PDFActivity.pages, showing the pressed drawable
 * while that page is bookmarked. A click toggles the page and the local flag together and redraws
 * the button. update rebinds the button to another page. Each constructor call sizes the button to
 * the bookmark drawable and overwrites the static mWidth that all instances share.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.solteto.vinograd.R;
import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.Page;

public class BookmarkView extends Button {

    private Page page;
    private boolean isBookmarked;
    private int pageNumber;

    public static int mWidth = 31;
    public int mHeight = 53;

    public static int offset = 20;

    public BookmarkView(Context context, int pageNumber) {
        super(context);
        this.pageNumber = pageNumber;

        page = PDFActivity.pages.get(this.pageNumber);
        isBookmarked = page.isBookmarked();

        setImage();

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page.toggleBookmark();
                // The local flag mirrors the toggle instead of reading the state back from the
                // page.
                isBookmarked = !isBookmarked;
                setImage();
            }
        });

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookmark);
        // Static, so the last constructed view sets the width seen by all instances.
        mWidth = bm.getWidth();
        mHeight = bm.getHeight();

        this.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
    }

    private void setImage() {
        if (isBookmarked) {
            this.setBackgroundResource(R.drawable.bookmark_press);
        } else {
            this.setBackgroundResource(R.drawable.bookmark);
        }
    }

    /**
     * Swaps the page and shows its bookmark state.
     */
    public void update(int pageNumber) {
        this.pageNumber = pageNumber;
        page = PDFActivity.pages.get(pageNumber);
        isBookmarked = page.isBookmarked();
        setImage();
    }
}

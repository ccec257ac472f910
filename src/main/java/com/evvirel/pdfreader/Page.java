/*
 * Per-page reader state: a bookmark flag and a cached page image shared by reference counting.
 * queryCache registers an owner and loads the image from the issue's cache folder when the first
 * owner arrives. releaseCache removes an owner and recycles the image when its count reaches zero,
 * so getCache returns an image only while an owner holds it. A separate full cache is released the
 * same way through its own owner set and count.
 */
package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.evvirel.activities.PDFActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Page {
    private Bitmap cache;
    private Bitmap full_cache;

    /**
     * Sets make the counts per owner: querying or releasing twice with the same owner changes
     * nothing.
     */
    private Set<Object> owners = new HashSet<Object>();
    private Set<Object> full_owners = new HashSet<Object>();

    final int index;

    private int useLinkCount = 0;
    private int fullUseLinkCount = 0;

    private final Paint bitmapPaint = bitmapPaint();
    private boolean bookmarked;

    private RenderProxy renderer;

    private Paint bitmapPaint() {
        return new Paint();
    }

    public Page(RenderProxy renderer, int index) {
        this.index = index;
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setFilterBitmap(true);
        this.renderer = renderer;
    }

    public void queryCache(Object owner) {
        Log.i("queryCache", "Begin");
        if (owners.contains(owner)) return;

        // Loads only on the first owner; if the file is missing, cache stays null but the owner is
        // still counted.
        if (useLinkCount == 0)
            loadCache();

        useLinkCount++;
        owners.add(owner);

        Log.i("queryCache", "Ok");
    }

    public void releaseCache(Object owner, boolean full) {
        Set<Object> targetSet = full ? full_owners : owners;

        // An owner not in the chosen set is ignored, so a double release cannot push the count
        // below zero.
        if (targetSet.contains(owner)) {
            targetSet.remove(owner);

            if (full)
                fullUseLinkCount--;
            else
                useLinkCount--;

            int count = full ? fullUseLinkCount : useLinkCount;

            if (count == 0)
                deleteCache(full);
        } else
            return;

        Log.i("releaseCache", "Ok");
    }


    public boolean loadCache() {

        boolean result = true;

        // Example: page 3 reads cache/page3.tmp. The result says whether the file existed, not
        // whether decoding succeeded.
        String cachePath = PDFActivity.ISSUES_FILE_PATH + "/cache/page" + index + ".tmp";

        final File cacheFile = new File(cachePath);
        result = cacheFile.exists();

        if (result) {
            try {
                cache = BitmapFactory.decodeFile(cachePath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Each bitmap is recycled, then set to null, so getCache never hands out a recycled bitmap.
     */
    public void deleteCache(boolean full) {
        if (full) {
            if (full_cache != null) {
                full_cache.recycle();
                full_cache = null;
            }
        } else {
            if (cache != null) {
                cache.recycle();
                cache = null;
            }
        }
    }


    public Bitmap getCache() {
        if (useLinkCount > 0) {
            return cache;
        }

        return null;
    }

    public int getCacheWidth() {
        final PointF pageSize = renderer.getPageSize(index);
        // Example: a 1200x800 landscape spread gives (1200/2)*(240/800) = 180.
        final boolean isPortraitMode = renderer.getMode();

        // Width of a single page scaled to a preview height of 240
        return (int) ((pageSize.x / (isPortraitMode ? 1 : 2)) *
                (240 / pageSize.y));
    }


    public boolean isBookmarked() {
        return bookmarked;
    }

    public void toggleBookmark() {
        bookmarked = !bookmarked;
    }

    public void setBookmark(boolean isBookmarked) {
        bookmarked = isBookmarked;
    }

    /**
     * Only reports whether page<index>.inf exists in the cache folder; its contents are not read.
     */
    public boolean loadPageInfo() {
        final String pageInfoPath =
                PDFActivity.ISSUES_FILE_PATH + "/cache/page" + index + ".inf";

        final File cacheFile = new File(pageInfoPath);
        return cacheFile.exists();
    }


}

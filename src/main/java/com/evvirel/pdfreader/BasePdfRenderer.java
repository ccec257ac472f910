/*
 * Abstract base for PDF page renderers. Subclasses report the page count, page sizes and links,
 * and draw a rectangular patch of a page, scaled to a given size, into a bitmap. The base holds
 * the portrait/landscape flag and a page count that starts at -1 until first counted.
 */
package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.PointF;

public abstract class BasePdfRenderer {

    /**
     * Volatile, so a mode change made on one thread is seen by rendering on another.
     */
    protected volatile boolean isPortraitMode;
    protected int numPages;

    protected float pageWidth;
    protected float pageHeight;

    public BasePdfRenderer() {
        isPortraitMode = true;
        numPages = -1;
    }

    public BasePdfRenderer(String fileName) throws Exception  {
        isPortraitMode = true;
        numPages = -1;
    }

    public void setMode(boolean portraitMode) {
        this.isPortraitMode = portraitMode;
    }

    public boolean getMode() {
        return  isPortraitMode;
    }

    public abstract int countPages();
    public abstract PointF getPageSize(int page);

    /**
     * w and h are the full scaled page size, and the patch is the pixel rectangle of that scaled
     * page to return.
     */
    public abstract Bitmap drawPage(
            int page, int w, int h,
            int patchX, int patchY, int patchWidth, int patchHeight);

    public abstract void onDestroy();
    public abstract LinkInfo[] getPageLinks(int page);
}

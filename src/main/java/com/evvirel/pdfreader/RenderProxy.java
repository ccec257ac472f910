package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Opens one document through NativeRenderer and hands every call on to it. One instance is shared
 * by the UI thread and background tasks: the renderer synchronizes each call on itself, and the
 * mode lives only in the renderer (a volatile field), so this class keeps no state of its own.
 */
public class RenderProxy extends BasePdfRenderer {

    private final BasePdfRenderer renderer;

    public RenderProxy(String pdfPath) throws Exception {
        super(pdfPath);
        renderer = new NativeRenderer(pdfPath);
    }

    @Override
    public void setMode(boolean portraitMode) {
        renderer.setMode(portraitMode);
    }

    @Override
    public boolean getMode() {
        return renderer.getMode();
    }

    @Override
    public int countPages() {
        return renderer.countPages();
    }

    /**
     * Size in points; in landscape the width is that of a two-page spread.
     */
    @Override
    public PointF getPageSize(int page) {
        return renderer.getPageSize(page);
    }

    @Override
    public Bitmap drawPage(int page, int w, int h,
                           int patchX, int patchY, int patchWidth, int patchHeight) {
        return renderer.drawPage(page, w, h, patchX, patchY, patchWidth, patchHeight);
    }

    @Override
    public void onDestroy() {
        // Takes the renderer's own lock, so the document is not closed under a page being drawn.
        synchronized (renderer) {
            renderer.onDestroy();
        }
    }

    @Override
    public LinkInfo[] getPageLinks(int page) {
        return renderer.getPageLinks(page);
    }
}

/*
 * Renders PDF pages with Android's PdfRenderer, opened read-only from a file path. PdfRenderer
 * allows one open page at a time, so every public rendering call runs under this object's lock and
 * opens and closes the page it needs. In portrait mode a page is drawn alone. In landscape mode
 * the reported page size doubles in width, and drawPage composes a two-page spread from two strips
 * drawn by the private helper. The page count is read once and cached in numPages.
 */
package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

public class NativeRenderer extends BasePdfRenderer {

    String TAG = "MyLog_drawPage";
    private PdfRenderer renderer;

    public NativeRenderer(String fileName) throws Exception {
        super(fileName);

        File file = new File(fileName);

        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (Exception e) {
            // a document the renderer refuses leaves the descriptor to be closed here
            descriptor.close();
            throw e;
        }
    }

    public int countPages() {
        synchronized(this) {
            // The landscape branch of drawPage reads numPages directly, so until this has run it
            // is -1 and the right-hand page is skipped.
            if (numPages < 0)
                numPages = renderer.getPageCount();

            return numPages;
        }
    }

    public PointF getPageSize(int page) {
        synchronized(this) {
            // Out-of-range indices are clamped, e.g. page 12 of a 10-page file reads page 9.
            if (page < 0) page = 0;
            if (page >= countPages()) page = countPages() - 1;

            final PdfRenderer.Page renderPage = renderer.openPage(page);

            // Example: a 600x800 page reports 1200x800 in landscape, the size of a two-page
            // spread.
            PointF result = isPortraitMode ?
                    new PointF( renderPage.getWidth(), renderPage.getHeight() ) :
                    new PointF( renderPage.getWidth() * 2, renderPage.getHeight() );

            // The page must be closed before any other page can be opened.
            renderPage.close();
            return result;
        }
    }

    public Bitmap drawPage(int page, int w, int h,
                           int patchX, int patchY, int patchWidth, int patchHeight) {
        synchronized(this) {
            // The bitmap covers only the patch, so its memory follows patchWidth x patchHeight
            // rather than the full page.
            Bitmap  bitmap = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);

            if (isPortraitMode) {

                // Used only in the log message below.
                final Rect drawRect =  new Rect(
                        patchX, patchY, patchX + patchWidth, patchY + patchHeight );

                final Matrix matrix = new Matrix();

                final PdfRenderer.Page render_page = renderer.openPage( page );
                // The page is scaled to w x h and moved so that the patch lands on the bitmap.
                matrix.setScale((float) w / render_page.getWidth(), (float) h / render_page.getHeight());
                // Example: a 612x792 page with w=1224 and h=1584 scales by 2; a patch at (300,400)
                // is shifted by -300,-400 so that scaled point lands at the bitmap's origin.
                matrix.postTranslate(-patchX, -patchY);

                try {
                    // A rejected render is only logged, leaving the freshly created bitmap
                    // transparent.
                    render_page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } catch (IllegalArgumentException e) {
                    Log.d("MyLog_drawPage", e.getMessage());
                    e.printStackTrace();

                    Log.d(TAG, "rect: " + "\nleft: " + drawRect.left+ " \ntop: " + drawRect.top +
                            " \nright: " + drawRect.right + " \nbottom: " + drawRect.bottom);
                }
                render_page.close();
            } else {
                Canvas canvas = new Canvas(bitmap);
                final int index1, index2;

                // Landscape shows a spread: an odd page on the left, the next one on the right
                if (page % 2 == 0) {
                    // Example: page 4 pairs pages 3 and 4, and page 5 pairs 5 and 6; page 0 gives
                    // index1 = -1, so the left half stays empty and page 0 sits alone on the
                    // right.
                    index1 = page - 1;
                    index2 = page;
                } else {
                    index1 = page;
                    index2 = page + 1;
                }

                // Each page of the spread gets half the width; leftLength is how many patch
                // columns fall on the left page. Example: w=2000, patchX=800, patchWidth=400 gives
                // contentLength 1000, leftLength 200 and rightLength 200.
                int contentLength = w / 2;
                int firstPoint = (contentLength - patchX);
                int leftLength =  firstPoint < contentLength  ? firstPoint : contentLength;
                if (leftLength  < 0 ) leftLength = 0;
                int rightLength = patchWidth - leftLength;

                Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );

                if (leftLength > 0) {
                    Bitmap drawBitmap = Bitmap.createBitmap(leftLength, patchHeight, Bitmap.Config.ARGB_8888);

                    Rect leftRect = new Rect( patchX, patchY, patchX + leftLength, patchY + patchHeight );

                    // With no left page the strip stays blank but is still drawn, keeping the
                    // right strip's offset correct.
                    if (index1 >= 0) drawPage(index1, leftRect, drawBitmap, contentLength, h);
                    canvas.drawBitmap(drawBitmap, 0, 0, paint);
                    drawBitmap.recycle();
                }

                if (rightLength > 0) {

                    Bitmap drawBitmap = Bitmap.createBitmap(rightLength, patchHeight, Bitmap.Config.ARGB_8888);

                    // If the patch crosses the middle, the right page starts at its own x=0;
                    // otherwise x is patchX minus half the width, e.g. patchX=1200 with w=2000
                    // gives 200.
                    int xPrev = leftLength == 0 ? patchX - contentLength : 0;

                    Rect rightRect = new Rect( xPrev, patchY, xPrev + rightLength, patchY + patchHeight);

                    // An index past the last page, such as the page after the final odd page,
                    // leaves the right strip blank.
                    if (index2 < numPages) drawPage(index2, rightRect, drawBitmap, contentLength, h);

                    // Placed at column leftLength so the two strips meet without overlap.
                    canvas.drawBitmap(drawBitmap, leftLength, 0, paint);
                    drawBitmap.recycle();
                }

            }

            return bitmap;
        }
    }

    /**
     * Draws the part rect of one page, scaled to w x h, into a strip; a render error only gets
     * logged, so the strip stays blank.
     */
    private void drawPage(int page, Rect rect, Bitmap drawBitmap, int w, int h) {
        Log.d(TAG, "drawPage num " + page);
        PdfRenderer.Page render_page = renderer.openPage( page );
        Matrix matrix = new Matrix();
        // Here w is half the spread width, so each page is scaled into its own half of the spread.
        matrix.setScale((float) w / render_page.getWidth(), (float) h / render_page.getHeight());
        matrix.postTranslate(-rect.left, -rect.top);

        try {
            render_page.render(drawBitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } catch (IllegalArgumentException e) {
            Log.d("MyLog_drawPage", e.getMessage());
        }

        render_page.close();
    }

    /**
     * Closing PdfRenderer also closes the descriptor it took in the constructor; rendering calls
     * after this throw.
     */
    public void onDestroy() {
        renderer.close();
    }

    /**
     * This renderer reports no links, so its pages have nothing to tap.
     */
    public LinkInfo[] getPageLinks(int page) {
        return  new LinkInfo[] {};
    }
}

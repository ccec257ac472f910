package com.evvirel.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * One page (in landscape one two-page spread) of the reader. It measures itself to the page's
 * aspect inside the size it is offered, or to exactly the size asked for when ReaderView zooms it,
 * and draws the page on white paper. The bitmap is rendered off the UI thread through
 * RenderProxy.drawPage, always as a whole page at (0, 0). A new size (zoom) renders again after a
 * short pause, and meanwhile the old bitmap is stretched over the view.
 */
public class PageView extends View {

    /**
     * Wait before rendering at a new size, so a pinch renders once when the fingers rest.
     */
    private static final int RENDER_DELAY = 200;

    /**
     * A rendered bitmap holds at most this many screens of pixels; a larger zoom stretches it.
     */
    private static final int MAX_RENDER_SCREENS = 4;

    private final RenderProxy mRenderer;
    private final Point mParentSize;

    private int mPageNumber;
    /**
     * Page size in points; null while the page is blank.
     */
    private PointF mPageSize;

    private final BitmapHolder mBitmapHolder = new BitmapHolder();
    private AsyncTask<Void, Void, Bitmap> mDrawTask;

    /**
     * Size of the bitmap drawn or being drawn, so a layout at the same size renders nothing new.
     */
    private int mRenderWidth, mRenderHeight;

    private final Paint mPaperPaint = new Paint();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Runnable mRenderRunnable = new Runnable() {
        @Override
        public void run() {
            startRender();
        }
    };

    public PageView(Context context, RenderProxy renderer, Point parentSize) {
        super(context);
        mRenderer = renderer;
        mParentSize = parentSize;
        mPaperPaint.setColor(Color.WHITE);
    }

    public int getPage() {
        return mPageNumber;
    }

    /**
     * Shows empty paper for the page until setPage gives its size.
     */
    public void blank(int page) {
        clearBitmap();
        mPageNumber = page;
        mPageSize = null;
        requestLayout();
        invalidate();
    }

    public void setPage(int page, PointF size) {
        if (page != mPageNumber || !size.equals(mPageSize)) {
            clearBitmap();
        }
        mPageNumber = page;
        mPageSize = size;
        requestLayout();
        invalidate();
    }

    private void clearBitmap() {
        removeCallbacks(mRenderRunnable);
        if (mDrawTask != null) {
            mDrawTask.cancel(false);
            mDrawTask = null;
        }
        mBitmapHolder.setBm(null);
        mRenderWidth = 0;
        mRenderHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = mParentSize.x;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = mParentSize.y;

        boolean exact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        if (exact || mPageSize == null || mPageSize.x <= 0 || mPageSize.y <= 0) {
            setMeasuredDimension(width, height);
        } else {
            // Fits the page into the offered size and keeps its aspect.
            float scale = Math.min(width / mPageSize.x, height / mPageSize.y);
            setMeasuredDimension((int) (mPageSize.x * scale), (int) (mPageSize.y * scale));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        requestRender();
    }

    private void requestRender() {
        int width = getWidth();
        int height = getHeight();
        if (mPageSize == null || width <= 0 || height <= 0) return;

        // Limits the bitmap to a few screens of pixels; a deeper zoom stretches it.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float maxPixels = (float) MAX_RENDER_SCREENS * dm.widthPixels * dm.heightPixels;
        if ((float) width * height > maxPixels) {
            float shrink = (float) Math.sqrt(maxPixels / ((float) width * height));
            width = (int) (width * shrink);
            height = (int) (height * shrink);
        }

        if (width == mRenderWidth && height == mRenderHeight) return;
        mRenderWidth = width;
        mRenderHeight = height;

        removeCallbacks(mRenderRunnable);
        // The first bitmap of a page is drawn at once, a new size only once the zoom rests.
        postDelayed(mRenderRunnable, mBitmapHolder.getBm() == null ? 0 : RENDER_DELAY);
    }

    private void startRender() {
        if (mDrawTask != null) {
            mDrawTask.cancel(false);
        }

        final int page = mPageNumber;
        final int width = mRenderWidth;
        final int height = mRenderHeight;

        mDrawTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return mRenderer.drawPage(page, width, height, 0, 0, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                if (mDrawTask != this || page != mPageNumber) {
                    result.recycle();
                    return;
                }
                mDrawTask = null;
                mBitmapHolder.setBm(result);
                invalidate();
            }

            @Override
            protected void onCancelled(Bitmap result) {
                if (result != null) result.recycle();
            }
        };
        mDrawTask.execute();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A page out of the reader keeps no bitmap; it renders again when it comes back.
        clearBitmap();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The renderer leaves an unpainted page background transparent, so paper goes first.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaperPaint);

        Bitmap bm = mBitmapHolder.getBm();
        if (bm != null) {
            canvas.drawBitmap(bm, null, new Rect(0, 0, getWidth(), getHeight()), mBitmapPaint);
        }
    }

    /**
     * The page's link under a point of this view, or null.
     */
    public LinkInfo hitLink(float x, float y) {
        if (mPageSize == null) return null;

        float scale = getWidth() / mPageSize.x;
        for (LinkInfo link : mRenderer.getPageLinks(mPageNumber)) {
            if (link.rect.contains(x / scale, y / scale)) return link;
        }
        return null;
    }

    /**
     * Turns a rectangle in page points into this view's pixels.
     */
    public RectF toViewRect(RectF pageRect) {
        float scale = getWidth() / mPageSize.x;
        return new RectF(pageRect.left * scale, pageRect.top * scale,
                pageRect.right * scale, pageRect.bottom * scale);
    }
}

/*
 * Draws a horizontal, scrollable ribbon of page thumbnails from the shared pages map, and lets the
 * user drag, fling or tap it to jump to a page in the ReaderView. Every method that turns a
 * position into pixels walks the pages with the same rule: each thumbnail is previewWidth wide,
 * and a page_space gap follows every even-index page. Page 0 therefore stands alone and later
 * pages form pairs (1,2), (3,4). In bookmark mode only bookmarked pages are laid out, each
 * followed by a gap. The scroll offset lives in scrollPos, which both drags and ImageScroller
 * animations write. draw, getPageOnTouch and scrollToPage all read it.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.solteto.vinograd.R;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.ReaderView;

import java.util.HashMap;

public class PagesRibbon extends View {

    private VelocityTracker velocityTracker;
    private float lastX;
    private ImageScroller scroller;
    private Context mContext;

    /**
     * Thumbnail height plus topGap and textGap; the constructor sets it.
     */
    private int panelHeight = 230;

    /**
     * topGap is the blank band above the thumbnails, and textGap is the band below them for the
     * page numbers and the current-page marker.
     */
    int topGap= 5;
    int textGap = 30;

    /**
     * Content x offset, in pixels, that sits at the left edge of the view. Dragging sets it
     * directly, and computeScroll copies the scroller position into it while an animation runs.
     */
    private float scrollPos = 0;
    /**
     * Largest scroll offset, equal to the total content width minus the view width; calcMaxWidth
     * raises a negative value to 0. It is the upper bound of a fling and the clamp for
     * scrollToPage.
     */
    private int maxValue = 0;

    private ReaderView readerView;

    /**
     * Where the last gesture went down; ACTION_UP compares against it to tell a tap from a drag.
     */
    private Point lastTouch = new Point(0, 0);

    public HashMap<Integer, Page> pages;

    private Bitmap bmShadGloss;
    private Bitmap bmShadow;
    private Bitmap bmCurrentPage;

    /**
     * pageCount is refreshed from the adapter on every draw, and getPageOnTouch relies on that
     * cached value. pageIndex is the page that gets the current-page marker.
     */
    private int pageCount, pageIndex;

    private boolean bookmarkMode = false;

    public int previewHeight, previewWidth;

    /**
     * The preview height is a quarter of the screen height clamped into this range, so on a 1920
     * px tall screen it is 480, clamped to 240.
     */
    public int MAX_HEIGHT = 240;
    public int MIN_HEIGHT = 128;

    private int page_space; // this is how far apart pages are from each other

    /**
     * Sizes the thumbnails from the aspect ratio of page 0. Page 0 must be present in the map and
     * cacheable here; otherwise fixed fallback sizes are used.
     */
    public PagesRibbon(Context context, ReaderView readerView, HashMap<Integer, Page> pages) {
        super(context);

        this.mContext = context;

        scroller = new ImageScroller(context);

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.readerView = readerView;

        bmShadGloss = BitmapFactory.decodeResource(context.getResources(), R.drawable.page_shad_gloss);
        bmShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.page_shadow);
        bmCurrentPage = BitmapFactory.decodeResource(context.getResources(), R.drawable.popup_line);

        this.pages = pages;

        // With no page 0 the width falls back to 3/2 of the height: 240 gives 360, and page_space
        // becomes 64.
        Page page = pages.get(0);
        if (page == null) {
            previewHeight = MAX_HEIGHT;
            previewWidth = previewHeight * 3 / 2;
            panelHeight = previewHeight + topGap + textGap;
            page_space = (int) ((double) previewWidth * 0.18);
            return;
        }

        page.queryCache(this); // load the first page cache to get its size

        previewHeight = readerView.dm.heightPixels / 4;

        if(previewHeight > MAX_HEIGHT)
            previewHeight = MAX_HEIGHT;
        else if(previewHeight < MIN_HEIGHT)
            previewHeight = MIN_HEIGHT;

        // The width keeps the aspect of the first page's cache: a 600x800 cache at height 240
        // gives 240 / 800 * 600 = 180.
        previewWidth = (int) (previewHeight / (float) page.getCache().getHeight() * page.getCacheWidth());

        // With the example height 240 the panel is 240 + 5 + 30 = 275 px tall.
        panelHeight = previewHeight + topGap + textGap;

        // The gap is 18% of a thumbnail width, so 180 gives (int) 32.4 = 32.
        page_space = (int) ((double) previewWidth * 0.18);
        Log.d("PageSpace", " = " + page_space);
    }

    /**
     * The width is whatever the parent offers, and the height is always panelHeight, whatever the
     * spec asks for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(parentWidth, panelHeight);
    }

    /**
     * Computes maxValue from the adapter count. It adds a gap after even pages, or after every
     * page in bookmark mode, and does not skip unbookmarked pages. A negative result is raised to
     * 0.
     */
    private void calcMaxWidth() {
        int currentXPos = 0;
        for (int i = 0; i < readerView.getAdapter().getCount(); i++) {
            currentXPos = currentXPos + previewWidth +  ( ((i % 2) == 0) || bookmarkMode ? page_space : 0 );
        }

        maxValue = currentXPos - this.getWidth();
        if (maxValue < 0)
            maxValue = 0;
    }

    /**
     * After a resize the content may be narrower than before. If the current position lies past
     * the new maxValue, it animates back to it over 500 ms.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        calcMaxWidth();
        if (scroller.getCurrX() > maxValue)
            scroller.startScroll(scroller.getCurrX(), 0, maxValue - scroller.getCurrX(), 0, 500);
    }

    /**
     * Paints only the thumbnails that lie within one preview width of the visible area. Each
     * page's cache is requested before drawing and released once it scrolls out of that window, so
     * only nearby bitmaps stay loaded.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        pageCount = readerView.getAdapter().getCount();

        Paint pgPaint = new Paint();
        pgPaint.setAntiAlias(true);
        pgPaint.setFilterBitmap(true);
        pgPaint.setColor(Color.WHITE);
        pgPaint.setTextAlign(Paint.Align.CENTER);
        pgPaint.setTextSize(15);

        // Scale that makes the current-page marker 30 px tall whatever the height of its bitmap.
        float rathW = (float) 30 / bmCurrentPage.getHeight();

        int currentXPos = 0;

        for (int i = 0; i < pageCount; i++) {
            if (bookmarkMode && !pages.get(i).isBookmarked())
                continue;

            // The test is done in screen x, which is content x minus scrollPos. The extra
            // previewWidth on each side keeps neighbours cached before they come into view.
            if ((currentXPos - getCurrentValue() + previewWidth > 0) && (currentXPos - getCurrentValue() - previewWidth < getWidth())) {
                pages.get(i).queryCache(this);
                // Turns 15 (or 11) cache pixels into a ratio, so the shadow margin scales with the
                // thumbnail. For example, a 600 px cache and a 180 px preview give a margin of 4.5
                // px.
                float rathShadW = (float) 15 / pages.get(i).getCacheWidth();
                float rathShadBmW = (float) 11 / pages.get(i).getCacheWidth();

                // An odd page that is neither first nor last starts a two-page pair, so one shadow
                // spanning both thumbnails is drawn here. The even partner draws no shadow of its
                // own, and the lone first and last pages get a single-width shadow in the next
                // branch.
                if ((i % 2 == 1) && i!=0 && !bookmarkMode && i != pageCount - 1) {
                    canvas.drawBitmap(bmShadow,
                            new Rect(0, 0, bmShadow.getWidth(), bmShadow.getHeight()),  // src
                            new RectF(
                                    -getCurrentValue() + currentXPos - (float)previewWidth * rathShadW,
                                    0,
                                    -getCurrentValue() + currentXPos + previewWidth * 2 + (float)previewWidth * rathShadW,
                                    (float)previewHeight * 1.0708333F), // dst
                            pgPaint);
                } else if (i == 0 || bookmarkMode || i == pageCount -1) {
                    canvas.drawBitmap(bmShadow,
                            new Rect(0, 0, bmShadow.getWidth(), bmShadow.getHeight()),  // src
                            new RectF(
                                    -(int)getCurrentValue() + currentXPos - previewWidth * rathShadBmW,
                                    0,
                                    -(int)getCurrentValue() + currentXPos + previewWidth + previewWidth * rathShadBmW,
                                    (float)previewHeight * 1.0708333F), // dst
                            pgPaint);
                }

                // The full cached page bitmap is scaled down into the preview slot between topGap
                // and topGap + previewHeight.
                canvas.drawBitmap(pages.get(i).getCache(),
                        new Rect(0, 0, pages.get(i).getCacheWidth(), pages.get(i).getCache().getHeight()),  // src
                        new RectF(
                                -getCurrentValue() + currentXPos,
                                topGap,
                                -getCurrentValue() + currentXPos + previewWidth,
                                topGap + previewHeight), // dst
                        pgPaint);


                // An even page after 0 is the right half of a pair, so the gloss is centred on the
                // spine at currentXPos. It reaches back over the left page, inset by 20 px on each
                // side.
                if (i % 2 == 0 && i > 0 && !bookmarkMode) {
                    canvas.drawBitmap(bmShadGloss,
                            new Rect(0, 0, bmShadGloss.getWidth(), bmShadGloss.getHeight()),  // src
                            new RectF(
                                    -getCurrentValue() + currentXPos - previewWidth + 20,
                                    topGap,
                                    -getCurrentValue() + currentXPos + previewWidth - 20,
                                    previewHeight + topGap), // dst
                            pgPaint);
                }

                // The marker is horizontally centred under the thumbnail and sits flush with the
                // bottom of the panel.
                if (i == pageIndex) {
                    canvas.drawBitmap(bmCurrentPage,
                            new Rect(0, 0, bmCurrentPage.getWidth(), bmCurrentPage.getHeight()),  // src
                            new RectF(
                                    -getCurrentValue() + currentXPos + previewWidth / 2 - (bmCurrentPage.getWidth() / 2),
                                    panelHeight - bmCurrentPage.getHeight() * rathW,
                                    -getCurrentValue() + currentXPos + previewWidth / 2 - (bmCurrentPage.getWidth() / 2) + bmCurrentPage.getWidth(),
                                    panelHeight), // dst
                            pgPaint);
                }
                // Page numbers are shown 1-based and centred under each thumbnail, 10 px above the
                // bottom.
                canvas.drawText(
                        (i+1)+"",
                        -getCurrentValue() + currentXPos + previewWidth / 2,
                        panelHeight-10,
                        pgPaint);

            } else {
                // Off-screen pages give their cache back so memory stays bounded to roughly the
                // visible thumbnails.
                pages.get(i).releaseCache(this, false);
            }

            // Advances by the same spacing rule as calcMaxWidth and getPageOnTouch; changing one
            // without the others makes taps and scroll limits disagree with the drawing.
            currentXPos += previewWidth + ( ((i % 2) == 0) || bookmarkMode ? page_space : 0 );
        }

        // Recomputed from the pages actually laid out, so in bookmark mode this is based only on
        // bookmarked pages and is not clamped at 0.
        maxValue = currentXPos - this.getWidth();

    }

    public float getCurrentValue() {
        return scrollPos;
    }

    /**
     * Dragging moves scrollPos directly, lifting the finger flings the scroller, and a touch that
     * moved less than 5 px between down and up counts as a tap. A tap selects a page and hides the
     * pages panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        super.onTouchEvent(e);


        // One tracker collects every event of a gesture and is recycled on ACTION_UP, so the next
        // down event obtains a fresh one.
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);


        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A touch that stops a running fling does not record a new start point, so the
                // matching up event is measured against the previous start point.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                } else {
                    lastTouch.x = (int)e.getX();
                    lastTouch.y = (int)e.getY();
                }
                lastX = e.getX();


                break;

            case MotionEvent.ACTION_MOVE:
                // Moving the finger right by 10 px lowers scrollPos by 10, which reveals earlier
                // pages. The value is not clamped while dragging.
                setCurrentValue(getCurrentValue() - (e.getX() - lastX));
                lastX = e.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is measured in pixels per 500 ms and negated, because a leftward swipe
                // must increase the offset.
                velocityTracker.computeCurrentVelocity(500);

                // The fling is bounded to the range 0 to maxValue.
                scroller.fling(
                        (int)getCurrentValue(),
                        0,
                        (int)-velocityTracker.getXVelocity(),
                        0,
                        0, maxValue,
                        0, 0,
                        200);

                velocityTracker.recycle();
                velocityTracker = null;

                // Movement under 5 px between the recorded down point and the lift point is a tap
                // rather than a drag.
                if (PointF.length((float)lastTouch.x - e.getX(), (float)lastTouch.y - e.getY()) < 5) {
                    int pageNumber = getPageOnTouch((int)e.getX());

                    if (pageNumber >= 0) {
                        // In landscape, an odd page number is sent to the reader as the next
                        // index; otherwise the tapped index is used unchanged.
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && pageNumber % 2 == 1)
                            readerView.setDisplayedViewIndex(pageNumber + 1);
                        else
                            readerView.setDisplayedViewIndex(pageNumber);
                    }

                    // The panel is hidden after any tap, including one that landed past the last
                    // thumbnail.
                    readerView.getPagesPanel().hide();
                }

                break;
        }

        invalidate();
        return true;
    }

    /**
     * Maps a view x coordinate to a page index by walking the same layout as draw. It returns the
     * first page whose slot end, trailing gap included, lies past the point, so a tap in a gap
     * selects the page before it. It returns -1 beyond the last slot.
     */
    private int getPageOnTouch(int dX) {
        int touchX = (int) (getCurrentValue() + dX);
        int currentPos = 0;
        for (int i = 0; i < pageCount; i++) {
            if (bookmarkMode && !pages.get(i).isBookmarked())
                continue;

            currentPos += previewWidth + ( (i % 2 == 0) || bookmarkMode ? page_space : 0 );
            if (currentPos > touchX)
                return i;
        }

        return -1;
    }

    public void setCurrentValue(float currentValue) {
        scrollPos = currentValue;
    }

    /**
     * While the scroller is animating, its position is mirrored into scrollPos and another frame
     * is requested, so the animation keeps driving redraws until it finishes.
     */
    @Override
    public void computeScroll() {

        if(scroller.computeScrollOffset()) {
            setCurrentValue(scroller.getCurrX());
            invalidate();
        }
    }

    ///scroll to the page
    public void scrollToPage(int pageIndex){

        // Stores the index that draw marks as current, before any scrolling happens.
        this.pageIndex = pageIndex;

        // maxValue may still be 0 if no layout has happened yet, so it is computed on demand here.
        if (maxValue <= 0)
            calcMaxWidth();

        if (!bookmarkMode) {
            int pageOffset = 0;
            // Sums the slots before the page, so the offset is the page's left edge, capped at
            // maxValue.
            for (int i = 0; i < pageIndex; i++) {
                pageOffset += previewWidth + ((i % 2 == 0) ? page_space : 0);
            }

            pageOffset = Math.min(pageOffset, maxValue);

            Log.d("scrollToPage", "All pages scroller.getCurrX = " + scroller.getCurrX());

            int deltaX = pageOffset - scroller.getCurrX();
            // When the scroller is at 0 and the page is within one screen width of the end, the
            // scroll distance is taken as the content width minus the screen width instead, or 0
            // for content narrower than the screen. maxValue already has the view width taken off
            // once the ribbon is laid out.
            int contentWidth = maxValue + getWidth();
            if (scroller.getCurrX() == 0 && (contentWidth - pageOffset) < readerView.dm.widthPixels) {
                deltaX = Math.max(contentWidth - readerView.dm.widthPixels, 0);
            }

            scroller.startScroll(scroller.getCurrX(), 0, deltaX, 0, 300);
        } else {

            // An index past the end of the map is stepped back by one before the lookup.
            if (pageIndex >= pages.size())
                pageIndex--;

            // An unbookmarked page has no slot in bookmark mode, so the ribbon scrolls back to the
            // start.
            if (!pages.get(pageIndex).isBookmarked()) {
                scroller.startScroll(scroller.getCurrX(), 0, -scroller.getCurrX(), 0, 300);
            } else {
                int pageOffset = 0;
                // Counts the bookmarked pages up to and including this one, giving the right edge
                // of its slot. Six bookmarked pages with 212 px slots give 1272.
                for (int i = 0; i <= pageIndex; i++) {
                    if (pages.get(i).isBookmarked())
                        pageOffset += previewWidth + page_space;
                }

                Log.d("scrollToPage", "Bookmark scroller.getCurrX = " + scroller.getCurrX());

                // If the scroller is already past the target edge, the animation restarts from 0
                // instead of scrolling back.
                int startX =
                        scroller.getCurrX() > pageOffset ?
                                0 : scroller.getCurrX();

                // Aligns the page's right edge with the right side of the screen: 1272 on a 1080
                // px wide screen gives 192, and anything narrower than the screen gives 0.
                int targetX = pageOffset > readerView.dm.widthPixels ? pageOffset - readerView.dm.widthPixels : 0;

                scroller.startScroll(startX, 0, targetX - startX, 0, 300);
            }
        }

        invalidate();
    }

    /**
     * Switching modes changes which pages are laid out. The limit is recomputed first so that
     * scrollToPage clamps against the new layout.
     */
    public void  setBookmarkMode(boolean mode) {
        bookmarkMode = mode;
        calcMaxWidth();
        scrollToPage(pageIndex);
        invalidate();
    }

}

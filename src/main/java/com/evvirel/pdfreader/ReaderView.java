package com.evvirel.pdfreader;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.media.PagesPanel;
import com.evvirel.pdfreader.media.YouTubeVideoView;

import java.util.LinkedList;

/**
 * Shows the adapter's pages one at a time; in landscape each view is a two-page spread and the
 * index steps by two (index p shows pages p-1 and p, so only even indices are shown). Each page
 * sits centred in a slot one view wide; the neighbouring pages wait in the slots left and right of
 * it. A drag moves the slots, and on release, or on a sideways fling, the row settles on the next
 * page, the previous one, or back. A pinch zooms the displayed page (mScale, 1 = fitted), and while
 * zoomed a drag or fling pans it inside the view instead of turning pages. A tap on a page link is
 * handed on: external links to OpeningLink, internal ones move to their page.
 */
public class ReaderView extends AdapterView<Adapter>
        implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "MyLogReaderView";

    /**
     * Gap between neighbouring page slots while a page is dragged.
     */
    private static final int GAP = 20;
    private static final float MAX_SCALE = 4.0f;
    private static final int SETTLE_DURATION = 300;

    private final PDFActivity mContext;
    private Adapter mAdapter;

    /**
     * Index of the displayed page; in landscape always even.
     */
    private int mCurrent;
    private final SparseArray<View> mChildViews = new SparseArray<View>(3);
    private final LinkedList<View> mViewCache = new LinkedList<View>();

    /**
     * Screen metrics, filled in the constructor so panels can size themselves before layout.
     */
    public DisplayMetrics dm;

    /**
     * Zoom of the displayed page: 1 is the page fitted to the view.
     */
    public float mScale = 1.0f;

    /**
     * Inline video player over the page; OpeningLink creates it on the first in-page video.
     */
    public YouTubeVideoView videoView;

    private PagesPanel pagesPanel;
    private final OpeningLink openingLink;

    /**
     * Read from the configuration like PDFActivity does, so steps agree with the renderer mode.
     */
    private final boolean isPortraitMode;

    /**
     * Offset of the displayed page from its centred place. Unzoomed only x is used, and one slot
     * (view width + GAP) left or right lines up the next or previous page. Zoomed, both pan the
     * page and stay inside its overhang.
     */
    private int mXScroll, mYScroll;

    private boolean mScaling;

    /**
     * Pages to move by (+1 next, -1 previous, 0 none) when the running scroller animation ends.
     */
    private int mSettleStep;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final Scroller mScroller;

    public ReaderView(PDFActivity context) {
        super(context);
        mContext = context;

        dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);

        openingLink = new OpeningLink(context, this);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mChildViews.clear();
        mViewCache.clear();
        removeAllViewsInLayout();
        mCurrent = normalizeIndex(mCurrent);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getDisplayedView();
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public View getDisplayedView() {
        return mChildViews.get(mCurrent);
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /**
     * Shows a page unzoomed. Out-of-range indices are clamped and, in landscape, an odd index
     * moves to the next even one.
     */
    public void setDisplayedViewIndex(int index) {
        mScroller.forceFinished(true);
        mSettleStep = 0;
        mCurrent = normalizeIndex(index);
        mScale = 1.0f;
        mXScroll = 0;
        mYScroll = 0;
        onMoveToChild(mCurrent);
        requestLayout();
    }

    /**
     * Called whenever the displayed page is set or a swipe has reached a new page. The inline
     * video belonged to the previous page and the pages menu showed it, so both close.
     */
    protected void onMoveToChild(int index) {
        if (videoView != null) {
            videoView.hide(true);
        }
        showMenu(true);
    }

    public void setPagesPanel(PagesPanel pagesPanel) {
        this.pagesPanel = pagesPanel;
    }

    public PagesPanel getPagesPanel() {
        return pagesPanel;
    }

    /**
     * Opens the pages menu (ribbon and action bar) at the displayed page, or closes it when it is
     * open. With hideOnly it only closes an open menu.
     */
    public void showMenu(boolean hideOnly) {
        if (pagesPanel == null) return;

        if (pagesPanel.isVisible) {
            pagesPanel.hide();
        } else if (!hideOnly) {
            pagesPanel.show(getDisplayedViewIndex());
        }
    }

    /**
     * Offset of a page view inside the reader's parent (the activity's content layout), for
     * placing things over the page.
     */
    public Point subScreenSizeOffset(View view) {
        return new Point(getLeft() + view.getLeft(), getTop() + view.getTop());
    }

    private int step() {
        return isPortraitMode ? 1 : 2;
    }

    /**
     * In landscape the last spread of an even page count is index count: the last page on the
     * left and a blank right half.
     */
    private int lastIndex() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        return isPortraitMode ? count - 1 : (count / 2) * 2;
    }

    private int normalizeIndex(int index) {
        if (!isPortraitMode && index % 2 != 0) index++;
        return Math.max(0, Math.min(index, lastIndex()));
    }

    private boolean hasNext() {
        return mCurrent + step() <= lastIndex();
    }

    private boolean hasPrevious() {
        return mCurrent - step() >= 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth();
        int height = getHeight();
        if (mAdapter == null || mAdapter.getCount() == 0 || width == 0 || height == 0) return;

        // Views of pages that are no longer next to the displayed one go back to the cache.
        for (int i = mChildViews.size() - 1; i >= 0; i--) {
            int index = mChildViews.keyAt(i);
            if (index < mCurrent - step() || index > mCurrent + step()) {
                View v = mChildViews.valueAt(i);
                mChildViews.removeAt(i);
                removeViewInLayout(v);
                mViewCache.add(v);
            }
        }

        View current = getOrCreateChild(mCurrent);
        int cw = current.getMeasuredWidth();
        int ch = current.getMeasuredHeight();

        if (mScale == 1.0f) {
            mYScroll = 0;
        } else {
            // A zoomed page pans only as far as it overhangs the view.
            int maxX = Math.max(0, (cw - width) / 2);
            int maxY = Math.max(0, (ch - height) / 2);
            mXScroll = Math.max(-maxX, Math.min(mXScroll, maxX));
            mYScroll = Math.max(-maxY, Math.min(mYScroll, maxY));
        }

        int cl = (width - cw) / 2 + mXScroll;
        int ct = (height - ch) / 2 + mYScroll;
        current.layout(cl, ct, cl + cw, ct + ch);

        int slot = width + GAP;
        if (hasPrevious()) {
            View previous = getOrCreateChild(mCurrent - step());
            int pw = previous.getMeasuredWidth();
            // Unzoomed it waits in the slot to the left; zoomed, beyond the zoomed page's edge.
            int pl = mScale == 1.0f ? mXScroll - slot + (width - pw) / 2 : Math.min(cl, 0) - GAP - pw;
            layoutCentredVertically(previous, pl, height);
        }
        if (hasNext()) {
            View next = getOrCreateChild(mCurrent + step());
            int nw = next.getMeasuredWidth();
            int nl = mScale == 1.0f ? mXScroll + slot + (width - nw) / 2 : Math.max(cl + cw, width) + GAP;
            layoutCentredVertically(next, nl, height);
        }
    }

    private void layoutCentredVertically(View v, int left, int height) {
        int top = (height - v.getMeasuredHeight()) / 2;
        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }

    private View getOrCreateChild(int index) {
        View v = mChildViews.get(index);
        if (v == null) {
            v = mAdapter.getView(index, mViewCache.poll(), this);
            LayoutParams params = v.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(v, 0, params, true);
            mChildViews.put(index, v);
        }
        measureChild(v, index == mCurrent);
        return v;
    }

    /**
     * Fits the page into the view, and the displayed page is then enlarged by mScale.
     */
    private void measureChild(View v, boolean zoomed) {
        v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        if (zoomed && mScale != 1.0f) {
            v.measure(MeasureSpec.makeMeasureSpec((int) (v.getMeasuredWidth() * mScale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (v.getMeasuredHeight() * mScale), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // A release that no fling answered settles the unzoomed row on the nearest page.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mScale == 1.0f && mScroller.isFinished()) {
            settle();
        }
        return true;
    }

    private void settle() {
        int width = getWidth();
        if (mXScroll < -width / 2 && hasNext()) {
            startSettle(-(width + GAP), 1);
        } else if (mXScroll > width / 2 && hasPrevious()) {
            startSettle(width + GAP, -1);
        } else if (mXScroll != 0) {
            startSettle(0, 0);
        }
    }

    private void startSettle(int targetX, int pageStep) {
        mSettleStep = pageStep;
        mScroller.startScroll(mXScroll, 0, targetX - mXScroll, 0, SETTLE_DURATION);
        postOnAnimation(mScrollStepper);
    }

    /**
     * Moves the pages one animation frame along the scroller, until it finishes.
     */
    private final Runnable mScrollStepper = new Runnable() {
        @Override
        public void run() {
            if (!mScroller.computeScrollOffset()) return;

            mXScroll = mScroller.getCurrX();
            mYScroll = mScroller.getCurrY();
            if (mScroller.isFinished()) {
                endSettle();
            } else {
                postOnAnimation(this);
            }
            requestLayout();
        }
    };

    /**
     * At the end of a settle on a neighbour, that neighbour becomes the displayed page, centred.
     */
    private void endSettle() {
        if (mSettleStep != 0) {
            mCurrent += mSettleStep * step();
            mSettleStep = 0;
            mXScroll = 0;
            onMoveToChild(mCurrent);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch finishes a running settle or pan fling where it was going.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            mXScroll = mScroller.getCurrX();
            mYScroll = mScroller.getCurrY();
            endSettle();
            requestLayout();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mScaling) return true;

        mXScroll -= (int) distanceX;
        if (mScale == 1.0f) {
            // Unzoomed the row moves sideways, at most one slot, and not past the first or last
            // page.
            int slot = getWidth() + GAP;
            mXScroll = Math.max(hasNext() ? -slot : 0, Math.min(mXScroll, hasPrevious() ? slot : 0));
        } else {
            mYScroll -= (int) distanceY;
        }
        requestLayout();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mScaling) return true;

        if (mScale == 1.0f) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                int width = getWidth();
                if (velocityX < 0 && hasNext()) {
                    startSettle(-(width + GAP), 1);
                } else if (velocityX > 0 && hasPrevious()) {
                    startSettle(width + GAP, -1);
                }
            }
        } else {
            View current = getDisplayedView();
            if (current != null) {
                int maxX = Math.max(0, (current.getWidth() - getWidth()) / 2);
                int maxY = Math.max(0, (current.getHeight() - getHeight()) / 2);
                mSettleStep = 0;
                mScroller.fling(mXScroll, mYScroll, (int) velocityX, (int) velocityY, -maxX, maxX, -maxY, maxY);
                postOnAnimation(mScrollStepper);
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View v = getDisplayedView();
        if (!(v instanceof PageView)) return false;

        final PageView pageView = (PageView) v;
        LinkInfo link = pageView.hitLink(e.getX() - v.getLeft(), e.getY() - v.getTop());
        if (link == null) return false;

        link.acceptVisitor(new LinkInfoVisitor() {
            @Override
            public void visitInternal(LinkInfoInternal li) {
                setDisplayedViewIndex(li.pageNumber);
            }

            @Override
            public void visitExternal(LinkInfoExternal li) {
                openingLink.open(li, pageView.toViewRect(li.rect));
            }

            @Override
            public void visitRemote(LinkInfoRemote li) {
                // Only this document is open in the reader; links into other files do nothing.
                Log.d(TAG, "remote link not opened: " + li.fileSpec);
            }
        });
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        mScroller.forceFinished(true);
        mSettleStep = 0;
        if (mScale == 1.0f) {
            // A pinch starts from the centred page, whatever a drag had moved.
            mXScroll = 0;
            mYScroll = 0;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float previousScale = mScale;
        mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), 1.0f), MAX_SCALE);
        float factor = mScale / previousScale;

        // Keeps the page point under the fingers in place: it lies this far from the page centre.
        float fx = detector.getFocusX() - (getWidth() / 2f + mXScroll);
        float fy = detector.getFocusY() - (getHeight() / 2f + mYScroll);
        mXScroll += (int) (fx - fx * factor);
        mYScroll += (int) (fy - fy * factor);

        requestLayout();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
        if (mScale == 1.0f) {
            mXScroll = 0;
            mYScroll = 0;
            requestLayout();
        }
    }
}

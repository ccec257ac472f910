package com.evvirel.pdfreader;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Supplies one PageView per page and caches page sizes so each is read from the renderer only
 * once.
 */
public class PageAdapter extends BaseAdapter {

    private final Context mContext;
    private final RenderProxy mRenderer;

    private PointF pageSize;
    private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();

    public PageAdapter(Context c, RenderProxy renderer) {
        mContext    = c;
        mRenderer   = renderer;

        // Reading page 0 at construction fails when the document has no pages.
        pageSize = renderer.getPageSize(0);
    }

    public int getCount() {
        return mRenderer.countPages();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        PageView pageView;
        if (convertView == null) {
            // New views are sized to the parent at creation; reused views keep the size they were
            // first given.
            pageView = new PageView(mContext, mRenderer, new Point(parent.getWidth(), parent.getHeight()));
            Log.d("mViews", "new pageView");
        } else {
            pageView = (PageView) convertView;
        }

        final PointF pageSize = mPageSizes.get(position);
        if (pageSize != null) {
            // We already know the page size. Set it up
            // immediately
            pageView.setPage(position, pageSize);
        } else {
            // Page size as yet unknown. Blank it for now, and
            // start a background task to find the size
            pageView.blank(position);

            final PageView finalPageView = pageView;
            new AsyncTask<Void, Void, PointF>() {
                @Override
                protected PointF doInBackground(Void... params) {
                    // Runs off the UI thread; this is fine because the renderer calls are
                    // synchronized.
                    return mRenderer.getPageSize(position);
                }

                @Override
                protected void onPostExecute(PointF result) {
                    super.onPostExecute(result);
                    // We now know the page size
                    mPageSizes.put(position, result);

                    // Check that this view hasn't been reused for
                    // another page since we started
                    if (finalPageView.getPage() == position)
                        finalPageView.setPage(position, result);
                }
            }.execute();
        }

        return pageView;
    }

}

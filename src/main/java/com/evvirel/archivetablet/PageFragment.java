/*
 * Lays out one pager page of issue cards on tablets. For each IssueTabletFragment of the page it
 * creates an absolutely positioned RelativeLayout cell in a grid, then attaches all the fragments
 * to their cells in one transaction. The fragment list comes from the constructor, or after
 * re-creation is rebuilt in onCreate from the static TabletPagerAdapter.adapterRef using the saved
 * position. Cell view ids start at TabletPagerUtils.getStartIndex(position).
 */
package com.evvirel.archivetablet;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solteto.vinograd.R;
import com.evvirel.utils.DeviceUtils;

import java.util.ArrayList;

public class PageFragment extends Fragment {
    private String TAG = "MyLog_TABLET_PageFragment";
    private Context mContext;
    private ArrayList<IssueTabletFragment> issueTabletFragments;
    private TabletPagerAdapter adapter;
    private int position;
    private int indexStart;

    /**
     * Used on re-creation. onCreate then fills the fields from the saved position and the static
     * adapter.
     */
    public PageFragment(){}
    public PageFragment(TabletPagerAdapter adapter,
                        ArrayList<IssueTabletFragment> fragmentsPerPageList, int position){
        this.adapter = adapter;
        this.mContext = TabletPagerAdapter.mContext;
        this.issueTabletFragments = fragmentsPerPageList;
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.page, container, false);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // indexStart is set in onCreate, which runs before this method.
        int index = indexStart;
        // Without a fragment list the page has no content, and null is returned instead of the
        // inflated layout.
        if (issueTabletFragments == null) return null;
        int row = 0;
        int column = 0;
        for (IssueTabletFragment thisFragment : issueTabletFragments) {
            /* Создаем временный слой для фрагмента, размещенный по строке и столбцу.
             * Данный метод возвращает сгенерированный временный слой:
             * 1. Задав уникальный id */
            RelativeLayout layoutpaste = createTempLayout(row, column, index);

            /* 2. Вставив в главный слой контейнера */
            layout.addView(layoutpaste);

            /* 3. Прикрепим фрагмент на специально созданный слой */
            if (!thisFragment.isAdded())
                transaction.replace(layoutpaste.getId(), thisFragment, thisFragment.hash);
            // Cells fill row by row. After column_issues cells the column resets and the row
            // advances, wrapping to 0 after the last row. With 3 columns and 2 rows, cells 0–2 go
            // to row 0 and 3–5 to row 1, and a seventh cell would land back on row 0.
            index += 1;
            column += 1;
            if (column == TabletPagerUtils.column_issues){
                if (row == TabletPagerUtils.row_issues - 1)
                    row = 0;
                else
                    row += 1;
                column = 0;
            }
        }
        try {
            // commitAllowingStateLoss lets the attach run even after state has been saved. Any
            // exception is only logged.
            transaction.commitAllowingStateLoss();
        } catch (Exception e){
            Log.d(TAG, e.toString());
        }
        return layout;
    }

    private RelativeLayout createTempLayout(int row, int column, int index) {
        RelativeLayout temLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) DeviceUtils.convertDpToPixel(TabletPagerUtils.ISSUES_WIDTH, mContext),
                (int) DeviceUtils.convertDpToPixel(TabletPagerUtils.ISSUES_HEIGHT, mContext));

        // Each row and column is preceded by one margin. Row 0 sits row_margin dp from the top,
        // and row 1 sits ISSUES_HEIGHT + 2 × row_margin dp from the top.
        params.topMargin = (int) DeviceUtils.convertDpToPixel(
                row * TabletPagerUtils.ISSUES_HEIGHT + (row + 1) * TabletPagerUtils.row_margin, mContext);

        params.leftMargin = (int) DeviceUtils.convertDpToPixel(
                column * TabletPagerUtils.ISSUES_WIDTH + (column + 1) * TabletPagerUtils.column_margin, mContext);

        temLayout.setLayoutParams(params);
        // This index becomes the container id that transaction.replace targets in onCreateView.
        temLayout.setId(index);

        return temLayout;
    }

    /**
     * Linear search of this page's fragments by hash, returning null if none matches. The fragment
     * list must be non-null.
     */
    public IssueTabletFragment getIssueFragmentByHash(String hash){
        for (IssueTabletFragment fragment : issueTabletFragments){
            if (fragment.hash.equals(hash)){
                return fragment;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only in the re-created case: after init(), the fragments for the saved position are
        // rebuilt from the adapter's TabletPagerUtils.
        if (issueTabletFragments == null && savedInstanceState != null){
            this.position = savedInstanceState.getInt("position");
            this.adapter = TabletPagerAdapter.adapterRef;
            TabletPagerUtils pagerUtils = adapter.pagerUtils;
            pagerUtils.init();
            this.issueTabletFragments = pagerUtils.getFragmentsPerPage(position);
            this.mContext = TabletPagerAdapter.mContext;
        }
        // Computed on every create, so onCreateView numbers its cells from this page's first
        // index.
        indexStart = TabletPagerUtils.getStartIndex(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Always rebinds to the current static adapter. On restore, this page's issue fragments
        // are registered in that adapter's hash map again.
        this.adapter = TabletPagerAdapter.adapterRef;
        if (issueTabletFragments != null && savedInstanceState != null) {
            adapter.addFragmentsToMap(issueTabletFragments);
        }
    }
}

/*
 * Pages a publication's issues on tablets. It builds one IssueTabletFragment per issue up front,
 * lets TabletPagerUtils split them into pages, and serves one PageFragment per page. A
 * hash-to-issue-fragment map is kept for the listener, gaining a page's issues when that page is
 * built and losing them when it is destroyed. The activity and the adapter itself are stored in
 * static fields that PageFragment and IssueTabletFragment read, so the adapter constructed last is
 * the one they see.
 */
package com.evvirel.archivetablet;

import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.evvirel.archive.pager.FragmentMapChangeListener;
import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabletPagerAdapter extends FragmentStatePagerAdapter {
    public TabletPagerUtils pagerUtils;
    public String publication;

    public Map<String, Fragment> mPageReferenceMap;
    public FragmentMapChangeListener listener;
    public static FragmentActivity mContext;
    public static TabletPagerAdapter adapterRef;
    String TAG = "MyLog_TABLET_PagerAdapter";

    /**
     * Live PageFragments by page position. getItem reuses an entry until destroyItem removes it.
     */
    private SparseArray<PageFragment> pageFragments = new SparseArray<>();

    public TabletPagerAdapter(FragmentManager fm, String publicationHash, ArrayList<IssueInfo> issuesInfo,
                              FragmentActivity context, FragmentMapChangeListener mapChangeListener) {
        super(fm);
        // Set first because TabletPagerUtils is built from it just below.
        TabletPagerAdapter.mContext = context;
        ArrayList<IssueTabletFragment> issueFragments = getIssueFragments(issuesInfo);
        this.pagerUtils = new TabletPagerUtils(mContext, issueFragments, this);
        pagerUtils.init();
        this.mPageReferenceMap = new HashMap<>();
        this.listener = mapChangeListener;
        this.publication = publicationHash;
        adapterRef = this;
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment pf;
        // A new page registers all its issue fragments in the map and notifies the listener. A
        // cached page is returned unchanged.
        if (pageFragments.get(position) == null){
            ArrayList<IssueTabletFragment> fragmentsPerPageList = pagerUtils.getFragmentsPerPage(position);
            pf = new PageFragment(this, fragmentsPerPageList, position);
            pageFragments.append(position, pf);
            addFragmentsToMap(fragmentsPerPageList);
        } else {
            pf = pageFragments.get(position);
        }
        return pf;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's issue fragments are dropped from the map and removed in a separate
        // transaction on the activity's support FragmentManager, before the page itself is
        // destroyed.
        FragmentTransaction mCurTransaction = mContext.getSupportFragmentManager().beginTransaction();

        ArrayList<IssueTabletFragment> fragmentsPerPageList = pagerUtils.getFragmentsPerPage(position);
        for (IssueTabletFragment pairFragment : fragmentsPerPageList) {
            mPageReferenceMap.remove(pairFragment.hash);
            mCurTransaction.remove(pairFragment);
        }

        pageFragments.remove(position);

        listener.mapChange(mPageReferenceMap);

        try {
            // For the "fav" publication the removal is committed allowing state loss. Otherwise a
            // normal commit is used, and any exception it throws is only logged.
            if (publication.equals("fav"))
                mCurTransaction.commitAllowingStateLoss();
            else
                mCurTransaction.commit();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        try {
            super.destroyItem(container, position, object);
        } catch (Exception e){
        }
    }

    @Override
    public int getCount() {
        // The page count as computed by TabletPagerUtils from the issue list.
        return pagerUtils.getPageCount();
    }

    /**
     * Overwrites entries that have the same hash, and notifies the listener even when the list is
     * empty.
     */
    public void addFragmentsToMap(ArrayList<IssueTabletFragment> fragments){
        for (IssueTabletFragment f : fragments){
            mPageReferenceMap.put(f.hash, f);
        }
        listener.mapChange(mPageReferenceMap);
    }

    private ArrayList<IssueTabletFragment> getIssueFragments(ArrayList<IssueInfo> issuesInfo){
        ArrayList<IssueTabletFragment> f = new ArrayList<>();
        for (IssueInfo issueInfo : issuesInfo){
            IssueTabletFragment pair = new IssueTabletFragment(issueInfo.hash);
            f.add(pair);
        }
        return f;
    }

    /**
     * Returns the PageFragment that holds the issue, not the issue fragment itself. Only pages
     * currently cached in pageFragments are searched.
     */
    public Fragment getFragmentByHash(String searchingFragmentHash){
        for (int i = 0; i < pageFragments.size(); i++){
            int index = pageFragments.keyAt(i);
            ArrayList<IssueTabletFragment> pairFragmentList = pagerUtils.getFragmentsPerPage(index);

            Fragment findFragment = getFragmentByHash(pairFragmentList, searchingFragmentHash);
            if (findFragment != null) return pageFragments.get(index);
        }
        return null;
    }

    /**
     * Returns the matching issue fragment itself, or null if no hash matches.
     */
    public Fragment getFragmentByHash(ArrayList<IssueTabletFragment> pairFragmentList, String searchingFragmentHash){
        for (IssueTabletFragment pair : pairFragmentList){
            if (pair.hash.equals(searchingFragmentHash)){
                return pair;
            }
        }
        return null;
    }
}

/*
 * Supplies one IssueFragmentPhone per issue to a ViewPager and keeps a map from issue hash to the
 * fragment currently held for that page. getItem and instantiateItem add entries and destroyItem
 * removes them. After each change the same map object, not a copy, is passed to the listener, so
 * the listener sees the live contents.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fixed at construction from issues.size(). The list reference is stored, not copied, so if
     * that list later changes size this count does not follow it.
     */
    private int count;
    private ArrayList<IssueInfo> issuesInfo = new ArrayList<>();
    private Context context;
    /**
     * Keyed by IssueInfo.hash. Two issues with the same hash share one entry, and the page mapped
     * last wins.
     */
    public Map<String, Fragment> mPageReferenceMap;
    public FragmentMapChangeListener listener;

    public PagerAdapter(FragmentManager fm, ArrayList<IssueInfo> issues, Context context, FragmentMapChangeListener listener) {
        super(fm);
        this.issuesInfo = issues;
        count = issues.size();
        this.context = context;
        mPageReferenceMap = new HashMap<>();
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        IssueFragmentPhone fragment = IssueFragmentPhone.newInstance(position, issuesInfo, context);
        mPageReferenceMap.put(issuesInfo.get(position).hash, fragment);
        listener.mapChange(mPageReferenceMap);
        return fragment;
    }

    // Fragments the pager restores after the activity is recreated come back without getItem,
    // so they are mapped here as well.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mPageReferenceMap.put(issuesInfo.get(position).hash, fragment);
        listener.mapChange(mPageReferenceMap);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The bounds check below keeps a destroy for a position past the end of the list from
        // throwing. The listener is notified either way.
        super.destroyItem(container, position, object);
        // карта фрагментов хранится по hash выпуска
        if (position < issuesInfo.size())
            mPageReferenceMap.remove(issuesInfo.get(position).hash);
        listener.mapChange(mPageReferenceMap);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return issuesInfo.get(position).getNumberInfo();
    }

    /**
     * Returns the fragment currently mapped for an issue hash, or null when no page for that issue
     * is live.
     */
    public Fragment getItemByHash(String hash) {
        if (mPageReferenceMap != null)
            return mPageReferenceMap.get(hash);
        return null;
    }
}

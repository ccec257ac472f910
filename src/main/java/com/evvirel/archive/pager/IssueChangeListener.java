/*
 * Keeps the read button's image in step with the issue on the selected pager page. On each
 * selection it takes the issue at the pager's current index from the list, so the list must follow
 * the pager's page order. Scroll events are ignored.
 */
package com.evvirel.archive.pager;

import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;

public class IssueChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private Button btnRead;
    private ArrayList<IssueInfo> issueInfos;

    public IssueChangeListener(ViewPager pager, Button btnRead, ArrayList<IssueInfo> issueInfos) {
        this.pager = pager;
        this.btnRead = btnRead;
        this.issueInfos = issueInfos;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) { }

    @Override
    public void onPageSelected(int i) {
        UpdateViewUtils.updateButtonImage(issueInfos.get(pager.getCurrentItem()), btnRead);
    }

    @Override
    public void onPageScrollStateChanged(int i) { }
}

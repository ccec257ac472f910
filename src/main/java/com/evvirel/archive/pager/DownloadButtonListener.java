/*
 * Loads the issue on the pager's current page when the download button is clicked. The click takes
 * the list entry at the pager's current index. So setIssuesInfo must run before the first click,
 * and the list must follow the pager's page order.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;

public class DownloadButtonListener implements View.OnClickListener {

    private ViewPager pager;
    private BaseArchiveActivity activity;
    private ArrayList<IssueInfo> issuesInfo;

    public DownloadButtonListener(Context context, ViewPager pager){
        this.pager = pager;
        // The context must be a BaseArchiveActivity, or this cast throws ClassCastException.
        this.activity = (BaseArchiveActivity) context;
    }

    @Override
    public void onClick(View view) {
        IssueInfo info = issuesInfo.get(pager.getCurrentItem());
        activity.onButtonLoad(info);
    }

    public void setIssuesInfo(ArrayList<IssueInfo> issuesInfo) {
        this.issuesInfo = issuesInfo;
    }
}

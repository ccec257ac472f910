/*
 * Opens the table-of-contents preview for the issue on the pager's current page. If the preview
 * file is missing or empty, it shows a not-found alert instead.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.solteto.vinograd.R;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.MyAlert;

import java.io.File;
import java.util.ArrayList;

public class PreviewButtonListener implements View.OnClickListener{
    private Context context;
    private ArrayList<IssueInfo> issuesInfo;

    private ViewPager pager;

    public PreviewButtonListener(Context context, ViewPager pager){
        this.context = context;
        this.pager = pager;
    }

    @Override
    public void onClick(View v) {
        try {
            // setIssuesInfo must have been called before any click. An index past the list, such
            // as page 0 of an empty list, throws IndexOutOfBoundsException, which is caught below
            // and shows the same not-found alert.
            IssueInfo issue = issuesInfo.get(pager.getCurrentItem());
            // For example, publication "p" and hash "h" give BASE_DIR + "p/preview/h_toc.html".
            String previewPath = Dependence.BASE_DIR + issue.publication + "/preview/" + issue.hash + "_toc.html";
            File checkPreviewFile = new File(previewPath);

            if (ContentManager.checkFile(previewPath) && checkPreviewFile.length() != 0) {
                try {
                    PreviewDialog previewDialog = new PreviewDialog(context, issue.hash);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                new MyAlert(context, context.getString(R.string.previewNotFound));
            }
        } catch (IndexOutOfBoundsException e){
            Log.d("MyLog_Preview", e.toString());
            new MyAlert(context, context.getString(R.string.previewNotFound));
        }
    }

    public void setIssuesInfo(ArrayList<IssueInfo> list){
        this.issuesInfo = list;
    }
}

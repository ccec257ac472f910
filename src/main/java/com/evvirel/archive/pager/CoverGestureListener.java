/*
 * Maps gestures on one issue's cover to actions of the archive screen. A long press asks to delete
 * the issue, a confirmed single tap starts loading it, and a double tap opens its large cover in a
 * BigCoverDialog. The context passed in must be a BaseArchiveActivity, or the constructor throws
 * ClassCastException.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.publishlikeapi.IssueInfo;

public class CoverGestureListener extends GestureDetector.SimpleOnGestureListener{

    private IssueInfo issueInfo;
    private BaseArchiveActivity activity;

    public CoverGestureListener(Context context, IssueInfo issueInfo) {
        this.activity = (BaseArchiveActivity) context;
        this.issueInfo = issueInfo;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        activity.showDeleteDialog(issueInfo.hash);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        activity.onButtonLoad(issueInfo);
        // Returning true marks the tap as consumed.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        new BigCoverDialog(activity, issueInfo.hash);
        return true;
    }

}

/*
 * Callback that receives a view's new and old width and height. IssueFragmentPhone uses it on its
 * StoryTextView to count lines after layout.
 */
package com.evvirel.archive.pager;

public interface OnSizeChangeListener {
    void onSizeChanged(int w, int h, int oldw, int oldh);
}

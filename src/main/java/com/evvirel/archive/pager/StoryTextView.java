/*
 * A TextView that reports each size change to one optional listener, after the view's own handling
 * in super.onSizeChanged has run.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StoryTextView extends TextView {
    private OnSizeChangeListener m_listener;

    public StoryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops the callbacks.
     */
    public void setOnSizeChangedListener(OnSizeChangeListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(m_listener != null) {
            m_listener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}

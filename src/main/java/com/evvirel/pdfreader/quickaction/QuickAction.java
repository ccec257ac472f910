package com.evvirel.pdfreader.quickaction;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Menu of actions (icon and title each) shown in the middle of the view it belongs to, such as an
 * issue card. A tap outside closes it.
 */
public class QuickAction extends PopupWindow {

    /**
     * setAnimStyle value that opens and closes the menu like a dialog; any other value shows it
     * without animation.
     */
    public static final int ANIM_GROW = 4;

    private final View anchor;
    private final LinearLayout track;
    private int animStyle;

    public QuickAction(View anchor) {
        super(anchor.getContext());
        this.anchor = anchor;

        track = new LinearLayout(anchor.getContext());
        track.setOrientation(LinearLayout.VERTICAL);

        setContentView(track);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(MediaPopup.BACKGROUND_COLOR));
    }

    public void addActionItem(ActionItem item) {
        track.addView(MediaPopup.createItemView(anchor.getContext(), item, false));
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void show() {
        setAnimationStyle(animStyle == ANIM_GROW ? android.R.style.Animation_Dialog : 0);

        track.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0] + (anchor.getWidth() - track.getMeasuredWidth()) / 2;
        int y = location[1] + (anchor.getHeight() - track.getMeasuredHeight()) / 2;

        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}

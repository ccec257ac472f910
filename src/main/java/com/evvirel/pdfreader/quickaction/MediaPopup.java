/*
 * Builds a PopupWindow whose content is a scroll view holding one LinearLayout track. The
 * constructor chooses a horizontal scroller for IMAGE and a vertical one for every other type.
 * Each addActionItem call stores the item and appends its view to the track at the same time, so
 * list index and child order stay matched. show drops the window below the anchor, and each item's
 * view runs that item's listener when tapped.
 */
package com.evvirel.pdfreader.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Drop-down list of a media button's items under the button. Images are a row of thumbnails, the
 * other media types a column of titles. A popup of a button on the right-hand page lines up with
 * the button's right edge, otherwise with its left edge. A tap outside closes it.
 */
public class MediaPopup extends PopupWindow {

    public enum MediaType {
        TEXT, AUDIO, IMAGE, URL, VIDEO
    }

    /**
     * Package-visible so that QuickAction uses the same shade; an alpha of 235 out of 255 leaves
     * the panel slightly see-through.
     */
    static final int BACKGROUND_COLOR = Color.argb(235, 40, 40, 40);

    private final View anchor;
    private final MediaType type;
    private final boolean isRight;

    /**
     * Single child of the scroller: both scroll views accept only one direct child, so items go
     * into this track instead.
     */
    private final LinearLayout track;
    /**
     * Kept in step with the track's children, so getActionListItem(i) is the item behind the i-th
     * view.
     */
    private final ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();

    public MediaPopup(View anchor, MediaType type, boolean isRight) {
        super(anchor.getContext());
        this.anchor = anchor;
        this.type = type;
        this.isRight = isRight;

        Context context = anchor.getContext();
        track = new LinearLayout(context);

        FrameLayout scroller;
        if (type == MediaType.IMAGE) {
            track.setOrientation(LinearLayout.HORIZONTAL);
            scroller = new HorizontalScrollView(context);
        } else {
            track.setOrientation(LinearLayout.VERTICAL);
            scroller = new ScrollView(context);
        }
        scroller.addView(track);

        setContentView(scroller);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // The background drawable, together with outside-touchable, is what lets a tap outside
        // dismiss the window on older Android versions.
        setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
    }

    public void addActionItem(ActionItem item) {
        actionList.add(item);
        // Only the IMAGE type gets icon-only thumbnails; every other type gets title rows.
        track.addView(createItemView(anchor.getContext(), item, type == MediaType.IMAGE));
    }

    public int getActionListSize() {
        return actionList.size();
    }

    public ActionItem getActionListItem(int index) {
        return actionList.get(index);
    }

    public void show() {
        // With RIGHT gravity the popup's right edge lines up with the anchor's right edge.
        showAsDropDown(anchor, 0, 0, isRight ? Gravity.RIGHT : Gravity.LEFT);
    }

    /**
     * A thumbnail of the item's icon, or a row of its title with the icon before it.
     */
    static View createItemView(Context context, ActionItem item, boolean iconOnly) {
        // The same 10dp serves as the view's padding and as the gap between icon and title.
        int padding = dp(context, 10);
        View view;

        if (iconOnly) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(item.getIcon());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Every thumbnail is a fixed 100 by 100dp square, and FIT_CENTER keeps the icon's
            // aspect ratio inside it.
            image.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 100), dp(context, 100)));
            view = image;
        } else {
            TextView text = new TextView(context);
            text.setText(item.getTitle());
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Caps a title at two thirds of the screen width, for example 720 px on a 1080 px
            // screen, so longer titles wrap.
            text.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            text.setCompoundDrawablePadding(padding);
            view = text;
        }

        view.setPadding(padding, padding, padding, padding);
        // The tap goes straight to the item's listener; nothing here dismisses the popup.
        view.setOnClickListener(item.getListener());
        return view;
    }

    private static int dp(Context context, int value) {
        // Multiplies by the display density and the int cast truncates, for example 10dp at
        // density 2.625 gives 26.25, stored as 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}

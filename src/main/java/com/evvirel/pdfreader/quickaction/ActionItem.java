package com.evvirel.pdfreader.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a MediaPopup or QuickAction: a title and/or an icon, and what a tap does.
 */
public class ActionItem {

    private String title;
    private Drawable icon;
    private String url;
    private View.OnClickListener listener;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * The media address behind the entry; the tap itself goes through the listener.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}

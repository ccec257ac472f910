/*
 * Shared behaviour of the panel's media buttons: init stores the page's media and side, sizes the
 * button, and shows it only if its media type is present. A tap then goes to showDialog, which by
 * default shows a popup from createPopupItems. mediaAction reports each use to analytics and to a
 * background service.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;
import com.evvirel.utils.GoogleAnaliticsSender;

/**
 * Base for the panel's media buttons. Subclasses set their drawables and media type in
 * setResourcesId.
 */
public abstract class MediaButton extends Button {

    protected int normalRes;
    protected int pressedRes;
    protected Context mContext;
    /**
     * True for the right-hand panel; it mirrors the x position and is passed on to popups.
     */
    protected boolean isRight;
    protected PageMedia pageMedia;
    protected MediaPopup.MediaType mediaType;

    public MediaButton(Context context) {
        super(context);
        mContext = context;
        // Called in every constructor so the drawables and media type are set before init runs.
        // Subclass versions must only assign those fields, since subclass field initialisers run
        // after this call.
        setResourcesId();
    }

    public MediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setResourcesId();
    }

    public MediaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setResourcesId();
    }

    public void mediaAction(String url, String label) {
        GoogleAnaliticsSender.sendGoogleAnalitics(mContext, "Reader mode", "Multimedia button", "Tap "+label, url);
        String action = "media://" + url;
        String urlMedia = "https://api.reader-backend.example/v2/redirect.php?url=@LINK&session=@DEVICE_ID&code=@HASH".replace("@LINK", Uri.encode(action)).replace("@DEVICE_ID", Dependence.DEVICE_ID).replace("@HASH", 
               DocumentMedia.issueId);
        Intent mServiceIntent = new Intent(Dependence.INTENT_SERVICE);
        mServiceIntent.putExtra("url", urlMedia);
        
        mContext.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(mContext, mServiceIntent));
    }

    public boolean init(PageMedia pm, boolean isRight, int xpos) {
        this.isRight = isRight;
        pageMedia = pm;
        setBackgroundResource(normalRes);
        setSize();
        // Returns whether the button is now shown. A hidden button is INVISIBLE, so it still takes
        // its space in the layout.
        if(isMediaTypePresent()) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
            show(xpos);
            return true;
        } else {
            hide();
            return false;
        }
    }
    
    public void show (int xpos) {
        setVisibility(View.VISIBLE);
        // On the right side the position is mirrored within four button widths: with a width of 80
        // and xpos of 80, the left side gets 80 and the right side gets 240.
        int x = isRight ? MediaPanel.buttonSize.x*4-xpos : xpos;
        setSize();
        setX(x);
        requestLayout();
    }

    public void hide () {
        setVisibility(View.INVISIBLE);
    }

    public void showDialog(){
        setBackgroundResource(pressedRes);
        final MediaPopup popup = createPopupItems(pageMedia);
        final MediaButton ref = this;
        // The pressed background lasts until the popup closes, however it is closed.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ref.setBackgroundResource(normalRes);
            }
        });
        popup.show();
    }

    public void setSize() {
        // The parent must use RelativeLayout params: existing ones are cast and resized in place,
        // and new ones are made only when none are set.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        if(lp == null) {
            setLayoutParams(new RelativeLayout.LayoutParams(MediaPanel.buttonSize.x, MediaPanel.buttonSize.y));
        } else {
            lp.width = MediaPanel.buttonSize.x;
            lp.height = MediaPanel.buttonSize.y;
        }
        requestLayout();
    }

    public abstract void setResourcesId();

    public abstract MediaPopup createPopupItems(PageMedia pageMedia);

    public abstract boolean isMediaTypePresent();
}

/*
 * Image button of the media panel. It works with the page's images whose preview or full file can
 * be decoded from the gallery folder; opening one logs the tap and starts GalleryActivity with the
 * folder path and file name. A direct tap opens the first such image, while createPopupItems lists
 * each one with its picture as the icon.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.solteto.vinograd.R;
import com.evvirel.activities.GalleryActivity;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

public class GalleryButton extends MediaButton {

    public GalleryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryButton(Context context) {
        super(context);
    }

    public void mediaAction(String url) {
        String label = "Tap GalleryButton";
        // The analytics action carries the file name, for example "GalleryButton =a.jpg".
        String action = "GalleryButton =" + url;
        super.mediaAction(action, label);

        // The gallery directory template with [id] and [pubId] filled in; the activity gets this
        // folder and the file name as separate extras.
        String path = ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]",
                Dependence.PUB_ID);
        Intent intent = new Intent(mContext, GalleryActivity.class);
        intent.putExtra("url", path);
        intent.putExtra("fileName", url);
        mContext.startActivity(intent);
    }

    @Override
    public void showDialog() {
        setBackgroundResource(pressedRes);
        // opens the first image whose preview or full file can be loaded
        for(PageMedia.ContentImage ca : pageMedia.images) {
            String path = ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", String.valueOf(Dependence.PUB_ID));
            String imagePath = path+ca.url;
            // The preview_ file is tried first, then the full image: for "a.jpg" that is
            // preview_a.jpg and then a.jpg, both in the issue's gallery folder.
            Drawable d = BitmapDrawable.createFromPath(ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", String.valueOf(Dependence.PUB_ID))+"preview_"+ca.url);
            if(d == null) {
                d = BitmapDrawable.createFromPath(imagePath);
            }
            if(d != null) {
                mediaAction(ca.url);
                break;
            }
        }
        // The normal background comes back straight away, whether or not an image opened; if none
        // decodes, nothing else happens.
        setBackgroundResource(normalRes);
    }

    @SuppressWarnings("deprecation")
    @Override
    public MediaPopup createPopupItems(PageMedia pageMedia) {
        final MediaPopup popup = new MediaPopup(this, mediaType, isRight);
        for(PageMedia.ContentImage ca : pageMedia.images) {
            ActionItem item = new ActionItem();
            item.setTitle(null);
            String path = ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", String.valueOf(Dependence.PUB_ID));
            String imagePath = path+ca.url;
            Drawable d = BitmapDrawable.createFromPath(ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", String.valueOf(Dependence.PUB_ID))+"preview_"+ca.url);
            if(d == null) {
                d = BitmapDrawable.createFromPath(imagePath);
            }
            // Images that decode from neither file get no item, so the popup can hold fewer items
            // than the page has images.
            if(d != null) {
                item.setIcon(d);
                // Copied to a final local so that each item's listener opens its own image.
                final String url = ca.url;
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mediaAction(url);
                        popup.dismiss();
                    }
                });
                popup.addActionItem(item);
            }
        }
        return popup;
    }

    @Override
    public void setResourcesId() {
        normalRes = R.drawable.btn_image_norm;
        pressedRes = R.drawable.btn_image_press;
        mediaType = MediaPopup.MediaType.IMAGE;
    }

    @Override
    public boolean isMediaTypePresent() {
        return pageMedia.images.size() > 0;
    }
}

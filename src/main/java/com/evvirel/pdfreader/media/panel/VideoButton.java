/*
 * A media button for a page's videos. It lists them in a popup and hands the chosen url to any app
 * that can view it, and the tap does nothing when none can.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.solteto.vinograd.R;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;

public class VideoButton extends MediaButton {

    public VideoButton(Context context) {
        super(context);

    }

    public VideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void mediaAction(String data) {
        // MediaButton.mediaAction receives the url prefixed with the class name.
        super.mediaAction("VideoButton" + data, "Tap videobutton");
        try {
            // The stored url is opened as it is, with no redirect address around it.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        } catch (ActivityNotFoundException e) {
            // no installed app handles the link, so the tap does nothing
        }
    }

    @Override
    public MediaPopup createPopupItems(PageMedia pageMedia) {
        // One item per video, titled by its text and carrying its url; a click opens it and then
        // closes the list.
        final MediaPopup popup = new MediaPopup(this, mediaType, isRight);
        //Создает items и добавляет listener на каждый
        for (PageMedia.ContentVideo video : pageMedia.videos) {
            ActionItem item = new ActionItem();
            item.setTitle(video.text);
            item.setUrl(video.url);
            final String url = video.url;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaAction(url);
                    popup.dismiss();
                }
            });

            popup.addActionItem(item);
        }
        return popup;
    }

    @Override
    public void setResourcesId() {
        normalRes = R.drawable.btn_video_norm;
        pressedRes = R.drawable.btn_video_press;
        mediaType = MediaPopup.MediaType.VIDEO;
    }

    @Override
    public boolean isMediaTypePresent() {
        // True when the page lists at least one video.
        return pageMedia.videos.size() > 0;
    }
}

/*
 * A media button for a page's web links. It lists them in a popup and opens the chosen one through
 * a viewing intent, using a redirect address that also carries the device and issue ids.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.solteto.vinograd.R;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.Dependence;

public class UrlButton extends MediaButton {

    public UrlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlButton(Context context) {
        super(context);
    }

    /**
     * The link is encoded into the redirect's url parameter, so its own query and fragment reach
     * the redirect whole.
     */
    public void mediaAction(String data) {
        super.mediaAction(data, "Tap url Button");
        String format = "https://api.publisher.example/v2/redirect.php?url=@LINK&session=@DEVICE_ID&code=@HASH";
        // The session parameter carries the device id and the code parameter the issue id.
        String link = format.replace("@LINK", Uri.encode(data)).replace("@DEVICE_ID", Dependence.DEVICE_ID).replace("@HASH", DocumentMedia.issueId);
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Override
    public MediaPopup createPopupItems(PageMedia pageMedia) {
        // One item per link, titled by its text and carrying its url; a click opens the redirect
        // and closes the list.
        final MediaPopup popup = new MediaPopup(this, mediaType, isRight);
        //Создает items и добавляет listener на каждый из них
        for (PageMedia.ContentLink link : pageMedia.links) {
            ActionItem item = new ActionItem();
            item.setTitle(link.text);
            item.setUrl(link.url);
            // Copied to a final local so each listener opens its own link.
            final String url = link.url;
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
        normalRes = R.drawable.btn_url_norm;
        pressedRes = R.drawable.btn_url_press;
        mediaType = MediaPopup.MediaType.URL;
    }

    @Override
    public boolean isMediaTypePresent() {
        // True when the page has at least one link.
        return pageMedia.links.size() > 0;
    }
}

/*
 * Audio button of the media panel: any tap, from the button or from a popup item, logs the tap and
 * hands the page's first audio file to the enclosing MediaPanel's player, on the side given by
 * isRight.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solteto.vinograd.R;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

public class AudioButton extends MediaButton {

    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioButton(Context context) {
        super(context);
    }

    public void mediaAction(String url) {
        String label = " Tap audiobutton";
        super.mediaAction(url, label);
        // The button must sit in a MediaGroup inside a MediaPanel; the casts here and below throw
        // otherwise.
        MediaGroup mg = (MediaGroup)getParent();
        mg.getPageNumber();
        if (pageMedia.audios != null && !pageMedia.audios.isEmpty() && pageMedia.audios.get(0) != null) {
            PageMedia.ContentAudio audio = pageMedia.audios.get(0);
            // The file path is the audio directory template with [id] and [pubId] filled in,
            // followed by the audio's own file name.
            String path = ContentManager.AUDIO_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]",
                    Dependence.PUB_ID)
                    + audio.url;
            MediaPanel mp = (MediaPanel)mg.getParent();
            mp.attachAudioPlayer(path, isRight);
        }
    }

    @Override
    public void showDialog() {
        // Unlike the base class, no popup is shown: the tap plays at once, and the pressed
        // background stays as set here.
        setBackgroundResource(pressedRes);
        mediaAction(null);
    }

    @Override
    public MediaPopup createPopupItems(PageMedia pageMedia) {
        final MediaPopup popup = new MediaPopup(this, mediaType, isRight);

        // There is one item per audio, but each calls mediaAction, which only ever plays the
        // first.
        for(PageMedia.ContentAudio ca : pageMedia.audios) {
            ActionItem item = new ActionItem();
            item.setTitle(getResources().getString(R.string.press_here));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaAction(null);
                    popup.dismiss();
                }
            });
            popup.addActionItem(item);
        }
        return popup;
    }

    @Override
    public void setResourcesId() {
        normalRes = R.drawable.btn_audio_norm;
        pressedRes = R.drawable.btn_audio_press;
        mediaType = MediaPopup.MediaType.AUDIO;
    }

    @Override
    public boolean isMediaTypePresent() {
        return pageMedia.audios.size() > 0;
    }
}

/*
 * A media button for a page's html entries. It lists them in a popup, or opens the only one
 * directly, and shows the chosen page in HtmlActivity through an address built from the issue and
 * publisher ids.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import com.solteto.vinograd.R;
import com.evvirel.activities.HtmlActivity;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

public class TextButton extends MediaButton {
    public TextButton(Context context) {
        super(context);
    }

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void mediaAction(String data) {
        super.mediaAction("TextButton" + data, "Tap TextButton");
        // The address is the html directory template with its [id] and [pubId] placeholders filled
        // from the issue and publisher ids, followed by the entry's path.
        Intent intent = new Intent(mContext, HtmlActivity.class);
        intent.putExtra("url", ContentManager.HTML_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]",
                Dependence.PUB_ID) + data);
        mContext.startActivity(intent);
    }

    @Override
    public void showDialog() {
        final MediaPopup popup = createPopupItems(pageMedia);
        // With a single entry, its listener runs at once and opens the page without showing a
        // list; that listener never reads the null view.
        if (popup.getActionListSize() == 1) {
            OnClickListener onClickListener = popup.getActionListItem(0).getListener();
            if (onClickListener != null) {
                onClickListener.onClick(null);
            }
        } else {
            //Установка состояния press для кнопки
            setBackgroundResource(pressedRes);

            //Установка состояния normal для кнопки при закрытии popup
            final TextButton ref = this;
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ref.setBackgroundResource(normalRes);
                }
            });

            popup.show();

        }
    }

    @Override
    public MediaPopup createPopupItems(PageMedia pageMedia) {
        // Each html entry becomes one item titled by its url; a click opens it and closes the
        // list.
        final MediaPopup popup = new MediaPopup(this, mediaType, isRight);
        //Создает items и добавляет listener на каждый из них
        for (PageMedia.ContentHtml html : pageMedia.htmls) {
            ActionItem item = new ActionItem();
            item.setTitle(html.url);
            // Copied to a final local so each listener keeps its own entry's url.
            final String url = html.url;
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
        normalRes = R.drawable.btn_text_norm;
        pressedRes = R.drawable.btn_text_press;
        mediaType = MediaPopup.MediaType.TEXT;
    }

    @Override
    public boolean isMediaTypePresent() {
        // True when the page has at least one html entry.
        return pageMedia.htmls.size() > 0;
    }
}

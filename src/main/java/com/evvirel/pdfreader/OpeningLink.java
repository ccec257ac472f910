/*
 * Acts on a tapped external link inside the PDF activity. open sorts the URL into a kind by its
 * scheme or content and dispatches to a handler. The handlers start a browser, dialer, gallery or
 * player activity, show a toast, or embed a YouTube view in the reader. open then reports the kind
 * and URL to analytics. The ReaderView supplies the zoom scale, the shared video view and the
 * screen offset of the displayed page.
 */
package com.evvirel.pdfreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evvirel.activities.GalleryActivity;
import com.evvirel.activities.PDFActivity;
import com.evvirel.activities.PlayerViewActivity;
import com.evvirel.pdfreader.media.YouTubeVideoView;
import com.evvirel.utils.GoogleAnaliticsSender;

import java.io.File;
import java.net.URLDecoder;

public class OpeningLink {

    private PDFActivity mContext;
    private ReaderView readerView;

    public OpeningLink(PDFActivity mContext, ReaderView readerView){
        this.mContext = mContext;
        this.readerView = readerView;

    }

    public void open(LinkInfoExternal info, RectF rect) {
        String link = info.url;
        // Defaults to "link", so any unmatched URL goes to the browser; the checks run in order
        // and a later match wins, e.g. an https youtube.com URL ends up as Video.
        String linckType = "link";
        if (link.startsWith("ovr") || link.startsWith("http")|| link.startsWith("https")) {
            linckType = "link";
        }
        if (link.contains("glr://")){
            linckType = "Gallery";
        }
        if (link.contains("youtube.com")){
            linckType = "Video";
        }
        if (link.contains("tel://")){
            linckType = "Call to phone number";
        }
        if (link.contains("text://")){
            linckType = "PopupText";
        }
        Log.d("Google analitics","linckType" + linckType);

        switch (linckType){
            case "link"    : {
                openLink(info.url);
                break;
            }
            case "Gallery" : {
                openGallery(info.url);
                break;
            }
            case "PopupText" : {
                // The remaining text is form-encoded; openText decodes it before showing it.
                final String text = info.url.replaceFirst("text://","");
                try {
                    // The toast is placed from the link's own page rectangle, not from the rect
                    // argument.
                    openText(text, info.rect);
                } catch (Exception e) {
                    Log.d("MyLogReaderView", "link = " + text + "  error: " + e.toString());
                }
                break;
            }
            case "Video" : {
                // Videos open only at unzoomed scale; otherwise the tap does nothing but is still
                // reported below.
                if (readerView.mScale == 1.0f) openVideo(info, rect);
                break;
            }
            case "Call to phone number": {
                openTelCall(link.substring(info.url.indexOf("tel://")+6).trim());
                break;
            }
        }
        // Sent for every link kind, also when the handler opened nothing.
        GoogleAnaliticsSender.sendGoogleAnalitics(mContext, "Actions in Reader Mode", "Interactive_Multimedia", linckType , linckType +" "+  info.url);
    }

    /**
     * A decoding error drops the tap silently. The toast's default offsets are subtracted so its
     * top-left lands at the link's corner, raised by half the toast view's height.
     */
    public void openText(String url, RectF rect) {
        String text;
        try {
            text = URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            return;
        }

        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.LEFT,
                (int) rect.left - toast.getXOffset(),
                (int) rect.top - toast.getYOffset() - toast.getView().getHeight() / 2);
        toast.show();
    }

    private void openLink(final String url) {
        final String httpLink = url.replaceFirst("ovr", "http");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpLink));
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.d("MyLogReaderView", "link = " + httpLink + "  error: " + e.toString());
        }
    }

    public void openTelCall(String phone){
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is involved.
        String uri = "tel:" + phone;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        Log.d("1 tel:",phone);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // a device without a dialer, such as a tablet: the tap does nothing
        }
    }

    public void openGallery(String link) {
        String galleryname = link.substring(link.lastIndexOf("://") + 3);
        if (galleryname.contains("gallery-")) {
            galleryname = galleryname.substring(8);
        }
        String url = PDFActivity.ISSUES_FILE_PATH + "media/gallery-" + galleryname;
        Log.d("MyLog OpeningGallery", url);
        // If the gallery folder is missing, the tap is ignored.
        if (new File(url).exists()) {
            Intent i = new Intent(mContext, GalleryActivity.class);
            i.putExtra("url", url);
            mContext.startActivity(i);
            Log.d("MyLog OPEN_GALLERY", galleryname);
        }
    }

    public void sendLinkStatistics(String url){

    }

    public void openVideo(LinkInfoExternal info, RectF rect) {
        // Large link areas play the video inside the page, small ones open the player
        if (rect.height() > 110.0f && rect.width() > 200.0f) {
            openVideoInPage(info, rect);
        } else {
            Intent intent = new Intent(mContext, PlayerViewActivity.class);
            intent.putExtra("url", info.url);
            mContext.startActivity(intent);
        }
    }

    public void openVideoInPage(LinkInfoExternal info, RectF rect) {
        // One video view is created and kept on the ReaderView, then added to the activity layout;
        // later taps hide it and reuse it, with isExists marking reuse.
        if (readerView.videoView == null) {
            readerView.videoView = new YouTubeVideoView(mContext, 0, false);
            readerView.videoView.isExists = false;
            mContext.getContentLayout().addView(readerView.videoView.youTubeView);
            mContext.setVideoView(readerView.videoView);
        } else {
            readerView.videoView.hide(true);
            readerView.videoView.isExists = true;
        }

        // The view is positioned from the link rect and the displayed page's screen offset before
        // the video loads.
        readerView.videoView.setParams(rect, readerView.subScreenSizeOffset(readerView.getDisplayedView()));
        readerView.videoView.loadVideo(info.url, 0, true);
    }
}

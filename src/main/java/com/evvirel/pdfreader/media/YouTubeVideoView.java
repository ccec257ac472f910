/*
 * Wraps an embedded YouTube player view that a page can place at a given rectangle. loadVideo
 * extracts the video id from a link and initialises the player, which either plays or only cues
 * the video from a start time. A tap on the player's fullscreen button or a long press calls
 * onFullScreen. In the embedded instance onFullScreen starts PlayerViewActivity with the link and
 * current time. In an instance built with isFullScreen true, it returns the link and time as the
 * activity result and finishes that activity. The Context passed in must be an Activity for that
 * hand-off to work.
 */
package com.evvirel.pdfreader.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.solteto.vinograd.R;
import com.evvirel.activities.PlayerViewActivity;
import com.evvirel.utils.MyAlert;

public class YouTubeVideoView {

    /**
     * Set only after initialisation succeeds, so it is null until then and hide and onFullScreen
     * check for that.
     */
    private YouTubePlayer youTubePlayer;
    public YouTubePlayerView youTubeView;
    public RectF size;

    private String url_id;
    private boolean autostart = false;
    /**
     * Position in milliseconds at which the video is loaded or cued. It is updated from the player
     * when leaving fullscreen.
     */
    private int startTimeMills = 0;

    /**
     * Tells onFullScreen which direction the hand-off goes: opening the fullscreen activity, or
     * returning from it.
     */
    private boolean isFullScreen;

    private Context mContext;

    private String link;

    /**
     * Tells setParams whether the view already has layout params to resize or needs new
     * FrameLayout params.
     */
    public boolean isExists;

    /**
     * Builds the player view at once, but it shows nothing until loadVideo initialises it.
     */
    public YouTubeVideoView(Context context, int _startTimeMills, boolean isFullScreen) {
        mContext = context;

        youTubeView = new YouTubePlayerView(mContext);

        this.isFullScreen = isFullScreen;
        this.startTimeMills = _startTimeMills;
    }

    public void loadVideo(String link, int _startTimeMills, boolean autostart){
        this.startTimeMills = _startTimeMills;

        loadVideo(link, autostart);
    }

    /**
     * Records the link and autostart flag, then starts asynchronous initialisation. The listener
     * reads url_id, startTimeMills and autostart when it runs, so they must be set before this
     * call returns. It also attaches the long-press gesture that opens fullscreen.
     */
    public void loadVideo(String link, boolean autostart) {

        this.autostart = autostart;

        this.link = link;

        url_id = getVideoId(link);

        youTubeView.initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer player, boolean wasRestored) {
                        /* load the YouTube video by id */
                        youTubePlayer = player;

                        youTubePlayer.setFullscreenControlFlags(8);

                        // starts video
                        if (!wasRestored) {
                            // When the player state was restored, nothing is loaded, so the
                            // restored video and position are kept. Otherwise autostart chooses
                            // between starting playback and only cueing the video at
                            // startTimeMills.
                            if (YouTubeVideoView.this.autostart)
                                player.loadVideo(url_id, startTimeMills);
                            else
                                player.cueVideo(url_id, startTimeMills);
                        }

                        //on FullScreen listener
                        youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                            @Override
                            public void onFullscreen(boolean isFullscreen) {
                                // Only entering fullscreen is handled; leaving it through the
                                // player is ignored.
                                if(isFullscreen)
                                    onFullScreen();

                            }
                        });
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult result) {
                        /* show an error message when the initialization failed */

                        String errorString;
                        // Known initialisation failures map to localised messages, and any other
                        // result is shown by its enum name.
                        switch (result) {
                            case CLIENT_LIBRARY_UPDATE_REQUIRED:
                                errorString = mContext.getString(R.string.youtube_error_library_update);
                                break;

                            case DEVELOPER_KEY_INVALID:
                                errorString = mContext.getString(R.string.youtube_error_key_invalid);
                                break;

                            case ERROR_CONNECTING_TO_SERVICE:
                                errorString = mContext.getString(R.string.youtube_error_connecting);
                                break;

                            case INTERNAL_ERROR:
                                errorString = mContext.getString(R.string.youtube_error_internal);
                                break;

                            case NETWORK_ERROR:
                                errorString = mContext.getString(R.string.youtube_error_network_error);
                                break;

                            case SERVICE_DISABLED:
                                errorString = mContext.getString(R.string.youtube_error_service_disable);
                                break;

                            case SERVICE_MISSING:
                                errorString = mContext.getString(R.string.youtube_error_service_missing);
                                break;

                            case SERVICE_VERSION_UPDATE_REQUIRED:
                                errorString = mContext.getString(R.string.youtube_error_service_update);
                                break;

                            default:
                                errorString = result.toString();
                        }
                        new MyAlert(mContext, errorString);
                    }
                });

        youTubeView.setVisibility(View.VISIBLE);

        // The detector only reacts to long presses, which take the same route as the player's
        // fullscreen button.
        GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                onFullScreen();
            }
        });

        youTubeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gestureDetector.onTouchEvent(event);

                // Returning false leaves the event unconsumed, so the player still receives every
                // touch while the detector watches.
                return false;
            }
        });
    }

    /**
     * Returns everything after the last "v=" in the link, or for a short or embed link without one
     * its last path segment.
     */
    public String getVideoId(String link) {

        // Only the first "ovr" is replaced, and only when the link starts with it.
        if (link.startsWith("ovr"))
            link = link.replaceFirst("ovr", "http");

        // The encoded "?" and "=" are decoded only when both are present. For example,
        // "watch%3Fv%3Dabc123" becomes "watch?v=abc123", and the result is "abc123".
        if (link.contains("%3F") && link.contains("%3D")) {
            link = link.replace("%3F", "?");
            link = link.replace("%3D", "=");
        }
        if (!link.contains("v="))
            return Uri.parse(link).getLastPathSegment();
        return link.substring(link.lastIndexOf("v=") + 2, link.length());
    }

    /**
     * Set layout params by video size
     * */
    public void setParams(RectF size, Point mapPoint) {

        // When isExists is true, the current params must already exist, because they are read and
        // resized in place, and a new layout pass applies them.
        if (isExists) {
            youTubeView.getLayoutParams().height = (int)size.height();
            youTubeView.getLayoutParams().width = (int)size.width();
            youTubeView.requestLayout();
        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)size.width(),(int)size.height());
            this.youTubeView.setLayoutParams(layoutParams);
        }
        // The rectangle is relative to the page, so it is shifted by mapPoint into the parent's
        // coordinates.
        this.youTubeView.setX(size.left + mapPoint.x);
        this.youTubeView.setY(size.top + mapPoint.y);

        this.size = size;

    }

    /**
     * Releases the player if one was created and hides the view. If the release throws, the
     * exception is logged and the view is still hidden.
     */
    public void hide(boolean releasePlayer) {
        if (youTubePlayer != null)
            try {
                youTubePlayer.release();
            }
            catch (Exception e){
                Log.d("MyLogYouTube",e.toString());
                youTubeView.setVisibility(View.INVISIBLE);
            }
        if (youTubeView != null)
            youTubeView.setVisibility(View.INVISIBLE);
    }

    public void onFullScreen(){
        // Before the player is initialised, or when that failed, there is nothing to hand on.
        if (youTubePlayer == null)
            return;
        // The position is read before the player is released, so the receiving side can resume
        // from the same place.
        int timeMills = youTubePlayer.getCurrentTimeMillis();
        // Embedded: the inline player is released and hidden, then the fullscreen activity is
        // started with request code 1, carrying the link and the time.
        if (!isFullScreen) {
            hide(false);

            Intent intent = new Intent(mContext, PlayerViewActivity.class);
            intent.putExtra("url", link);
            intent.putExtra("timeMills", timeMills);

            ((Activity)mContext).startActivityForResult(intent, 1);
        } else {
            // Fullscreen: the link and the current time are returned as a successful result, and
            // the hosting activity is finished.
            startTimeMills = timeMills;
            youTubePlayer.release();

            Intent intent = new Intent();
            intent.putExtra("timeMills", timeMills);
            intent.putExtra("url", link);
            ((Activity)mContext).setResult(Activity.RESULT_OK, intent);
            ((Activity)mContext).finish();
        }
    }

}

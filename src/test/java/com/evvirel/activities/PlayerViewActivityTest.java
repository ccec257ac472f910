package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvirel.pdfreader.LinkInfoExternal;
import com.evvirel.pdfreader.OpeningLink;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.pdfreader.media.MediaIssue;
import com.evvirel.pdfreader.media.YouTubeVideoView;
import com.evvirel.pdfreader.media.panel.VideoButton;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.google.android.youtube.player.StandInPlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewActivityTest {

    private static final String VIDEO = "https://www.youtube.com/watch?v=aqz-KE-bpKQ";

    /**
     * Job 25: page 2's video button lists the video and hands it to the system player; a video
     * link on the page plays inline, a long press takes it full screen at the same time, and the
     * full screen player hands its time back to the inline one.
     */
    @Test
    public void videoPlaysInlineAndFullScreenAndBack() throws Exception {
        MediaIssue.download();
        PDFActivity reader = MediaIssue.openReader(1);
        MediaPopup popup = MediaIssue.tap(MediaIssue.button(reader, VideoButton.class));
        TextView item = (TextView) MediaIssue.items(popup).getChildAt(0);
        assertEquals("Сбор урожая на видео", item.getText().toString());
        item.performClick();
        Intent system = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(VIDEO, system.getDataString());

        // a tap on a large video link of the page, as ReaderView hands it on
        new OpeningLink(reader, reader.getReaderView()).open(new LinkInfoExternal(0, 0, 1, 1, VIDEO), new RectF(0, 0, 300, 200));
        ArchiveHost.idle(10);
        YouTubeVideoView inline = reader.getReaderView().videoView;
        assertEquals(View.VISIBLE, inline.youTubeView.getVisibility());
        assertTrue(player(inline.youTubeView).isPlaying());
        assertEquals("aqz-KE-bpKQ", player(inline.youTubeView).getVideoId());

        Thread.sleep(300);
        ArchiveHost.longPress(inline.youTubeView);
        ShadowActivity.IntentForResult full = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PlayerViewActivity.class.getName(), full.intent.getComponent().getClassName());
        assertEquals(View.INVISIBLE, inline.youTubeView.getVisibility());
        int inlineTime = full.intent.getIntExtra("timeMills", -1);
        assertTrue("time " + inlineTime, inlineTime >= 300);

        PlayerViewActivity player = Robolectric.buildActivity(PlayerViewActivity.class, full.intent).setup().get();
        ArchiveHost.idle(10);
        YouTubePlayerView fullView = ArchiveHost.find(player.getWindow().getDecorView(), YouTubePlayerView.class);
        assertTrue(player(fullView).isPlaying());
        assertTrue(player(fullView).getCurrentTimeMillis() >= inlineTime);
        Thread.sleep(300);
        ArchiveHost.longPress(fullView);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent back = shadowOf(player).getResultIntent();
        int fullTime = back.getIntExtra("timeMills", -1);
        assertTrue("time " + fullTime, fullTime >= inlineTime + 300);

        shadowOf(reader).receiveResult(full.intent, Activity.RESULT_OK, back);
        ArchiveHost.idle(10);
        assertEquals(View.VISIBLE, inline.youTubeView.getVisibility());
        assertTrue(player(inline.youTubeView).isPlaying());
        assertTrue(player(inline.youTubeView).getCurrentTimeMillis() >= fullTime);
    }

    /** Job 25: a long press that falls due before the player has answered is let go. */
    @Test
    public void longPressBeforeThePlayerAnswers() {
        MediaIssue.download();
        PDFActivity reader = MediaIssue.openReader(1);
        new OpeningLink(reader, reader.getReaderView()).open(new LinkInfoExternal(0, 0, 1, 1, VIDEO), new RectF(0, 0, 300, 200));
        YouTubeVideoView inline = reader.getReaderView().videoView;
        // a finger down for a second already: its long press is due before the stand-in answers
        long now = SystemClock.uptimeMillis();
        inline.youTubeView.dispatchTouchEvent(MotionEvent.obtain(now - 1000, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ArchiveHost.idle(10);
        assertNull(shadowOf(reader).getNextStartedActivityForResult());
        assertTrue(player(inline.youTubeView).isPlaying());
    }

    /** Job 25: a video that no installed app opens leaves the reader as it was. */
    @Test
    public void videoNoAppOpensLeavesTheReader() {
        MediaIssue.download();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PDFActivity reader = MediaIssue.openReader(1);
        MediaPopup popup = MediaIssue.tap(MediaIssue.button(reader, VideoButton.class));
        MediaIssue.items(popup).getChildAt(0).performClick();
        assertFalse(popup.isShowing());
        assertFalse(reader.isFinishing());
    }

    private static StandInPlayer player(YouTubePlayerView view) {
        return ReflectionHelpers.getField(view, "player");
    }
}

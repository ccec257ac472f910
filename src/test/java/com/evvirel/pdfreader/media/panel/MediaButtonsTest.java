package com.evvirel.pdfreader.media.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.media.AudioPlayer;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.pdfreader.media.MediaIssue;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.Dependence;
import com.solteto.vinograd.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {

    @Before
    public void issueOnDisk() throws Exception {
        MediaIssue.download();
        Dependence.DEVICE_ID = "device-1";
    }

    /** Job 23: page 2's link button lists the link; a tap opens the browser at the redirect address. */
    @Test
    public void urlButtonOpensRedirect() {
        PDFActivity reader = MediaIssue.openReader(1);
        MediaPopup popup = MediaIssue.tap(MediaIssue.button(reader, UrlButton.class));
        TextView item = (TextView) MediaIssue.items(popup).getChildAt(0);
        assertEquals("Сайт журнала", item.getText().toString());

        item.performClick();
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://api.publisher.example/v2/redirect.php?url=http%3A%2F%2Fmagazine.example&session=device-1&code=vin2026_03",
                browser.getDataString());
        assertFalse(popup.isShowing());

        // a link with its own query and fragment reaches the redirect whole
        MediaIssue.button(reader, UrlButton.class).mediaAction("http://magazine.example/a?b=1&code=2#c");
        Uri redirect = shadowOf(reader).getNextStartedActivity().getData();
        assertEquals("http://magazine.example/a?b=1&code=2#c", redirect.getQueryParameter("url"));
        assertEquals("vin2026_03", redirect.getQueryParameter("code"));
    }

    /**
     * Job 26: page 3's audio button opens the player over the panel and plays the unzipped clip;
     * the bar follows the position, pause/play toggle, stop closes the player. Beside the audio
     * and gallery buttons there is no room, so the controls lie below them, and taps at their
     * place on screen reach them; with the audio button alone they lie beside it.
     */
    @Test
    public void audioButtonPlaysTheClip() throws Exception {
        // the device decodes the file; the shadow player needs its length: 4000 samples at 8 kHz
        DataSource.setFileDescriptorTransform(MediaButtonsTest::openedPath);
        File clip = new File(MediaIssue.dir() + "media/audio/advice.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getCanonicalPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        // the clock runs only as far as the test advances it, not through the player's 500 ms fade-in
        ShadowChoreographer.setPaused(true);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        PDFActivity reader = MediaIssue.openReader(2);
        AudioButton audio = MediaIssue.button(reader, AudioButton.class);
        audio.performClick();
        ArchiveHost.idle(20);
        AudioPlayer overlay = reader.mediaPanel.audioPlayer;
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());

        ArchiveHost.idle(250);
        ProgressBar progress = overlay.findViewById(R.id.pbProgress);
        for (int i = 0; i < 40 && progress.getProgress() < 40; i++) {
            Thread.sleep(50);
        }
        assertEquals(50, progress.getProgress(), 10);

        Button playPause = overlay.findViewById(R.id.btnPlay);
        assertTrue(place(playPause)[1] >= place(audio)[1] + audio.getHeight());
        assertTrue(place(progress)[1] >= place(audio)[1] + audio.getHeight());
        tapOnScreen(reader, playPause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.icon_play, shadowOf(playPause.getBackground()).getCreatedFromResId());
        tapOnScreen(reader, playPause);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.icon_player_pause, shadowOf(playPause.getBackground()).getCreatedFromResId());

        tapOnScreen(reader, overlay.findViewById(R.id.btnStop));
        assertEquals("stopped and released", ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, overlay.getChildCount());

        // the same page with its audio alone
        File media = new File(MediaIssue.dir() + "media/mmedia.xml");
        Files.write(media.toPath(), new String(Files.readAllBytes(media.toPath()), StandardCharsets.UTF_8)
                .replaceAll("<image>.*</image>", "").getBytes(StandardCharsets.UTF_8));
        reader = MediaIssue.openReader(2);
        audio = MediaIssue.button(reader, AudioButton.class);
        audio.performClick();
        ArchiveHost.idle(20);
        playPause = reader.mediaPanel.audioPlayer.findViewById(R.id.btnPlay);
        assertEquals(place(audio)[1], place(playPause)[1]);
        assertTrue(place(playPause)[0] >= place(audio)[0] + audio.getWidth());
        tapOnScreen(reader, playPause);
        MediaPlayer paused = players.get(players.size() - 1);
        assertFalse(paused.isPlaying());

        // tapped again while paused, the clip plays afresh: the paused player and its timer go
        Timer timer = ReflectionHelpers.getField(reader.mediaPanel.audioPlayer, "timer");
        audio.performClick();
        ArchiveHost.idle(20);
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertThrows("cancelled", IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    private static int[] place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at;
    }

    /** A finger down and up at the middle of the view's place on screen, through the reader's window. */
    private static void tapOnScreen(PDFActivity reader, View view) {
        int[] at = place(view);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            reader.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        ArchiveHost.idle(20);
    }

    /** Job 31: the reader's actions reach the analytics stand-in, which logs each event. */
    @Test
    public void readerActionsAreLogged() {
        ShadowLog.clear();
        PDFActivity reader = MediaIssue.openReader(1);
        MediaIssue.button(reader, TextButton.class).performClick();

        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyLog Analytics")) {
            events.add(item.msg);
        }
        assertTrue(events.toString(), events.contains("Reader mode | Actions in reader mode | Tap issue | Open issuevin2026_03 1u3v"));
        assertTrue(events.toString(), events.contains("Reader mode | Multimedia button | Tap Tap TextButton | TextButtonharvest.html"));
    }

    /** The file behind a descriptor the app opened, so the player's data source is the file's path. */
    private static String openedPath(FileDescriptor fd, long offset) {
        int number = ReflectionHelpers.getField(fd, "fd");
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        } catch (IOException e) {
            return fd + "@" + offset;
        }
    }
}

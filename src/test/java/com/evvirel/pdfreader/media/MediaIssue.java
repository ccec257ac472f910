package com.evvirel.pdfreader.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evvirel.activities.PDFActivity;
import com.evvirel.archive.download.services.ArchiveDownloadServices;
import com.evvirel.pdfreader.media.panel.MediaButton;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: issue vin2026_03 with its media, downloaded from the backend stand-in and unzipped
 * by the app's own DownloadManager and UnzipTask, then opened in the reader as the archive opens it.
 */
public class MediaIssue {

    public static final String PUB = "1u3v";
    public static final String HASH = "vin2026_03";

    public static String dir() {
        return Dependence.BASE_DIR + PUB + "/" + HASH + "/";
    }

    /**
     * Downloads the issue as the archive's download button does (the type 6 command to
     * ArchiveDownloadServices), playing the system's part of handing every command the app starts
     * to the service, until the pages are cached (type 15) and the media zip is unpacked.
     */
    public static void download() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ArchiveDownloadServices service = Robolectric.buildService(ArchiveDownloadServices.class).create().get();
        Intent command = new Intent(Dependence.INTENT_SERVICE);
        command.putExtra("type", 6);
        command.putExtra("url", "https://api.issues.example/v2/reader.api.php?code=" + HASH + "&type=zip");
        command.putExtra("task_hash", HASH);
        command.putExtra("task_pubid", PUB);
        app.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(app, command));
        boolean cached = false;
        boolean media = false;
        for (int i = 1; i < 300 && !(cached && media); i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(next, 0, i);
                cached |= next.getIntExtra("type", -1) == 15;
                media |= next.getIntExtra("type", -1) == 11 && "unzip_media".equals(next.getStringExtra("unzip_type"));
            }
            idle(50);
            Thread.sleep(50);
        }
        assertTrue("pages cached and media unpacked in " + dir(), cached && media
                && new File(dir() + HASH + ".fty").isFile() && new File(dir() + "media/mmedia.xml").isFile());
    }

    /** The reader started with the extras BaseArchiveActivity.openPdf puts, shown at the page index. */
    public static PDFActivity openReader(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class);
        intent.putExtra("hash", HASH);
        intent.putExtra("pub_id", PUB);
        PDFActivity reader = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        // the first frame lays the panel out before the user can turn a page
        idle(100);
        reader.getReaderView().setDisplayedViewIndex(page);
        idle(100);
        return reader;
    }

    /** The visible media button of that type on the reader's panel. */
    public static <T extends MediaButton> T button(PDFActivity reader, Class<T> type) {
        T found = find(reader.mediaPanel, type);
        assertTrue(type.getSimpleName() + " shown", found != null && found.getVisibility() == View.VISIBLE);
        return found;
    }

    /** Taps the button; returns the media popup it opened. */
    public static MediaPopup tap(MediaButton button) {
        button.performClick();
        idle(100);
        return (MediaPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The popup's item views, in order. */
    public static ViewGroup items(MediaPopup popup) {
        return (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

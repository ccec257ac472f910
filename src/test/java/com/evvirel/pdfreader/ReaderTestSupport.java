package com.evvirel.pdfreader;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.evvirel.activities.PDFActivity;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Lays an issue out on disk as the archive's download does, through ArchiveDownloadServices and
 * the backend stand-in at the app's own URL; and opens the reader with the intent
 * BaseArchiveActivity.openPdf builds.
 */
public final class ReaderTestSupport {

    public static final String PUB = "1u3v";
    public static final String ISSUE = "vin2026_03";

    private ReaderTestSupport() {
    }

    public static String issueDir(String hash) {
        return Dependence.BASE_DIR + PUB + "/" + hash + "/";
    }

    /**
     * Downloads the issue as the archive's download button does (the type 6 command to
     * ArchiveDownloadServices), the host handing every command the app starts to the service, until
     * the pages are cached (type 15) and the media zip is unpacked. The static pages map is emptied
     * as a fresh start has it.
     */
    public static void installIssue(String hash) {
        PDFActivity.pages.clear();
        ArchiveHost host = new ArchiveHost();
        Application app = host.app;
        Intent command = new Intent(Dependence.INTENT_SERVICE);
        command.putExtra("type", 6);
        command.putExtra("url", "https://api.issues.example/v2/reader.api.php?code=" + hash + "&type=zip");
        command.putExtra("task_hash", hash);
        command.putExtra("task_pubid", PUB);
        app.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(app, command));
        host.waitUntil("pages cached and media unpacked", 30000, () -> {
            boolean cached = false;
            boolean media = false;
            for (Intent c : host.serviceCommands) {
                cached |= c.getIntExtra("type", -1) == 15;
                media |= c.getIntExtra("type", -1) == 11 && "unzip_media".equals(c.getStringExtra("unzip_type"));
            }
            return cached && media;
        });
        String dir = issueDir(hash);
        assertTrue("pages and media in " + dir, new File(dir + hash + ".fty").isFile()
                && new File(dir + "media/mmedia.xml").isFile());
    }

    /** Lets the main looper and the background threads run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        ArchiveHost.waitUntil("the reader", condition);
    }

    public static ActivityController<PDFActivity> openReader(String hash) {
        Intent intent = new Intent();
        intent.putExtra("hash", hash);
        intent.putExtra("pub_id", PUB);
        intent.setClass(RuntimeEnvironment.getApplication(), PDFActivity.class);
        return Robolectric.buildActivity(PDFActivity.class, intent).setup();
    }
}

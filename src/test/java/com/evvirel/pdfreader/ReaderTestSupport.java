package com.evvirel.pdfreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.evvirel.activities.PDFActivity;
import com.evvirel.archive.download.services.CachingRenderTask;
import com.evvirel.archive.download.services.UnzipTask;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Lays an issue out on disk as the download does: its zip fetched from the backend stand-in at the
 * app's own URL, then the app's UnzipTask and CachingRenderTask; and opens the reader with the
 * intent BaseArchiveActivity.openPdf builds.
 */
public final class ReaderTestSupport {

    public static final String PUB = "1u3v";
    public static final String ISSUE = "vin2026_03";

    private ReaderTestSupport() {
    }

    public static String issueDir(String hash) {
        return Dependence.BASE_DIR + PUB + "/" + hash + "/";
    }

    /** Downloads, unzips and caches the issue; the static pages map is emptied as a fresh start has it. */
    public static void installIssue(String hash) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PDFActivity.pages.clear();
        File dir = new File(issueDir(hash));
        dir.mkdirs();
        URL url = new URL("https://api.issues.example/v2/reader.api.php?code=@HASH&type=zip".replace("@HASH", hash));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(new File(dir, hash + ".zip"))) {
            in.transferTo(out);
        }
        run(new UnzipTask(context, hash, PUB, false));
        run(new CachingRenderTask(context, hash, PUB));
    }

    private static void run(AsyncTask<Void, String, Void> task) {
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Lets the main looper and the background threads run until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in time");
        }
    }

    public static ActivityController<PDFActivity> openReader(String hash) {
        Intent intent = new Intent();
        intent.putExtra("hash", hash);
        intent.putExtra("pub_id", PUB);
        intent.setClass(RuntimeEnvironment.getApplication(), PDFActivity.class);
        return Robolectric.buildActivity(PDFActivity.class, intent).setup();
    }
}

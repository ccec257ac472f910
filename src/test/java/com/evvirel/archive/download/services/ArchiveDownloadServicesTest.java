package com.evvirel.archive.download.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.publishlikeapi.IssueInfo;
import com.solteto.vinograd.R;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 33: the download service's commands as the phone archive sends them: delete at any step,
 * start again (2) when the archive is recreated, and the unzip (18) and caching (19) steps resumed
 * after the process ended.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveDownloadServicesTest {

    private static final String FIRST = "vin2026_03";
    private static final String THIRD = "vin2026_01";
    private static final String ZIP_URL = "https://api.issues.example/v2/reader.api.php?code=@HASH&type=zip";

    /** Types of the commands the service got for the hash, from the given one on. */
    private static List<Integer> commands(ArchiveHost host, int from) {
        List<Integer> types = new ArrayList<>();
        for (Intent c : host.serviceCommands.subList(from, host.serviceCommands.size())) {
            types.add(c.getIntExtra("type", -1));
        }
        return types;
    }

    /** The issue's zip as the backend stand-in serves it. */
    private static byte[] issueZip(String hash) throws Exception {
        try (InputStream in = new URL(ZIP_URL.replace("@HASH", hash)).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The archive's stopService reaches the service as its close command (7). */
    @Test
    public void stopServiceSendsTheCloseCommand() {
        ArchiveHost host = new ArchiveHost();
        BaseArchiveActivity archive = host.start();
        int from = host.serviceCommands.size();
        archive.stopService();
        host.pumpServices();
        assertEquals(List.of(7), commands(host, from));
    }

    /**
     * A delete that reaches the service with the download command stops the transfer; one that
     * comes as the unzip ends keeps the ended unzip from starting the caching and the media
     * download of the deleted issue.
     */
    @Test
    public void deleteStopsTheDownloadAndWhatFollows() {
        ArchiveHost host = new ArchiveHost();
        BaseArchiveActivity archive = host.start();

        host.withTheZipHeld(() -> {
            archive.findViewById(R.id.btnRead).performClick();
            host.deleteByLongPress(archive, FIRST);
        });
        host.settle(2000);
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, ArchiveHost.issue(FIRST).getStatusOfIssue());
        File dir = ArchiveHost.issueDir(FIRST);
        assertTrue(!dir.exists() || dir.list().length == 0);

        archive.pager.setCurrentItem(2);
        host.step();
        archive.findViewById(R.id.btnRead).performClick();
        // the unzip ends just after the user deleted the issue: its report (11) comes after the delete
        host.runUntilQueued(11);
        Intent unzipEnded = shadowOf(host.app).getNextStartedService();
        host.deleteByLongPress(archive, THIRD);
        host.app.startService(unzipEnded);
        int broadcasts = shadowOf(host.app).getBroadcastIntents().size();
        host.settle(2000);
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, ArchiveHost.issue(THIRD).getStatusOfIssue());
        assertFalse(ArchiveHost.issueDir(THIRD).exists());
        for (Intent b : shadowOf(host.app).getBroadcastIntents().subList(broadcasts, shadowOf(host.app).getBroadcastIntents().size())) {
            assertFalse("caching started", b.getIntExtra("type", -1) == 16);
        }
    }

    /**
     * The connection breaks off in the middle of the issue zip: the archive pauses and continues
     * the issue, and the download goes on from the bytes it has (Range) to a readable issue.
     */
    @Test
    public void brokenOffDownloadGoesOnFromWhereItStopped() throws Exception {
        HttpsServer server = ArchiveHost.backend();
        ArchiveHost host = new ArchiveHost();
        BaseArchiveActivity archive = host.start();
        byte[] zip = issueZip(FIRST);
        final List<String> ranges = new ArrayList<>();
        server.createContext("/v2/reader.api.php", ex -> {
            if (!ex.getRequestURI().getQuery().contains("type=zip")) {
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            if (range == null) {
                // the whole length announced, half of it sent
                ex.sendResponseHeaders(200, zip.length);
                ex.getResponseBody().write(zip, 0, zip.length / 2);
                ex.getResponseBody().flush();
                ex.close();
                return;
            }
            int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            ex.sendResponseHeaders(206, zip.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(zip, from, zip.length - from);
            }
        });
        try {
            archive.findViewById(R.id.btnRead).performClick();
            host.waitForStatus(FIRST, IssueInfo.READY_FOR_READING);
        } finally {
            server.removeContext("/v2/reader.api.php");
        }
        assertEquals(List.of("null", "bytes=" + zip.length / 2 + "-"), ranges);
        boolean incomplete = false;
        for (Intent b : shadowOf(host.app).getBroadcastIntents()) {
            incomplete |= b.getIntExtra("type", -1) == 9
                    && b.getStringExtra("error_info").startsWith("Download incomplete:");
        }
        assertTrue(incomplete);
        assertTrue(ArchiveHost.issue(FIRST).checkCachePages());
    }

    /**
     * The pause lands while the last byte of the issue zip is on its way: the zip is whole, so
     * continue goes on to the unzip, the pages' thumbnails and the media zip.
     */
    @Test
    public void pauseAfterTheLastByteThenContinueEndsReadable() throws Exception {
        HttpsServer server = ArchiveHost.backend();
        ArchiveHost host = new ArchiveHost();
        BaseArchiveActivity archive = host.start();
        byte[] zip = issueZip(FIRST);
        CountDownLatch almostAll = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        server.createContext("/v2/reader.api.php", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(zip, 0, zip.length - 1);
                out.flush();
                almostAll.countDown();
                paused.await(30, TimeUnit.SECONDS);
                out.write(zip, zip.length - 1, 1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        try {
            archive.findViewById(R.id.btnRead).performClick();
            host.waitUntil("all but the last byte", 30000, () -> almostAll.getCount() == 0);
            archive.findViewById(R.id.btnRead).performClick();
            host.step();
            paused.countDown();
            host.waitUntil("the transfer's end", 30000, () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("download " + FIRST)));
        } finally {
            server.removeContext("/v2/reader.api.php");
        }
        assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, ArchiveHost.issue(FIRST).getStatusOfIssue());
        archive.findViewById(R.id.btnRead).performClick();
        host.waitForStatus(FIRST, IssueInfo.READY_FOR_READING);
        assertEquals(R.drawable.ic_read, shadowOf(archive.findViewById(R.id.btnRead).getBackground()).getCreatedFromResId());
        assertTrue(ArchiveHost.issue(FIRST).checkCachePages());
        assertTrue(new File(ArchiveHost.issueDir(FIRST), "media/mmedia.xml").isFile());
    }

    /**
     * The archive recreated while its issue downloads: the old one pauses the download, the new
     * one starts the service again (2), which sends the tasks' progress anew, and continues it.
     */
    @Test
    public void recreatedArchiveHearsTheTaskAgainAndGoesOn() {
        ArchiveHost host = new ArchiveHost();
        BaseArchiveActivity archive = host.start();
        archive.findViewById(R.id.btnRead).performClick();
        int from = host.serviceCommands.size();
        int broadcasts = shadowOf(host.app).getBroadcastIntents().size();

        BaseArchiveActivity recreated = host.archive.recreate().get();
        host.waitForStatus(FIRST, IssueInfo.READY_FOR_READING);
        assertEquals(List.of(6, 3, 3, 2, 5, 5), commands(host, from).subList(0, 6));
        boolean progressAgain = false;
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (Intent b : sent.subList(broadcasts, sent.size())) {
            progressAgain |= b.getIntExtra("type", -1) == 0 && FIRST.equals(b.getStringExtra("task_hash"));
        }
        assertTrue(progressAgain);
        assertTrue(ArchiveHost.issue(FIRST).checkCachePages());
        assertEquals(View.INVISIBLE, ArchiveHost.find(recreated, R.id.progressBarDownload, FIRST).getVisibility());
    }

    /** A corrupt issue zip: the failed unzip is not reported as done, and the zip stays. */
    @Test
    public void failedUnzipIsNotTakenForDone() throws Exception {
        ArchiveHost host = new ArchiveHost();
        BaseArchiveActivity archive = host.start();
        byte[] zip = issueZip(FIRST);
        File dir = ArchiveHost.issueDir(FIRST);
        ArchiveHost.withTheAnswer("zip", Arrays.copyOf(zip, zip.length / 2), new AtomicInteger(), () -> {
            archive.findViewById(R.id.btnRead).performClick();
            host.waitUntil("the unzip's end", 30000, () -> new File(dir, FIRST + ".fty").exists()
                    && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            host.settle(500);
        });
        assertTrue(new File(dir, FIRST + ".zip").isFile());
        assertFalse(commands(host, 0).contains(11));
    }

    /**
     * The process ended after the issue zip was whole but before it was unpacked, and later while
     * the last page was being cached: each time the issue shows paused, and its button resumes at
     * that step.
     */
    @Test
    public void restartResumesTheUnzipAndTheCaching() throws Exception {
        ArchiveHost host = new ArchiveHost();
        host.start();
        File dir = ArchiveHost.issueDir(THIRD);
        dir.mkdirs();
        try (InputStream in = new URL(ZIP_URL.replace("@HASH", THIRD)).openStream()) {
            Files.copy(in, new File(dir, THIRD + ".zip").toPath());
        }
        ArchiveHost.issue(THIRD).setStatusOfIssue(IssueInfo.DECOMPRESS);
        host.endProcess();

        host = new ArchiveHost();
        BaseArchiveActivity archive = host.start();
        assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, ArchiveHost.issue(THIRD).getStatusOfIssue());
        archive.pager.setCurrentItem(2);
        host.step();
        int from = host.serviceCommands.size();
        archive.findViewById(R.id.btnRead).performClick();
        host.runUntilQueued(15);
        assertEquals(Integer.valueOf(18), commands(host, from).get(0));
        assertEquals(IssueInfo.CACHING, ArchiveHost.issue(THIRD).getStatusOfIssue());
        assertTrue(new File(dir, THIRD + ".fty").isFile());
        assertFalse(new File(dir, THIRD + ".zip").exists());
        // the process ends before the caching is reported, its last page cut off
        File[] pages = new File(dir, "cache").listFiles((d, name) -> name.endsWith(".tmp"));
        assertTrue(new File(dir, "cache/page" + (pages.length - 1) + ".tmp").delete());
        host.endProcess();

        host = new ArchiveHost();
        archive = host.start();
        assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, ArchiveHost.issue(THIRD).getStatusOfIssue());
        archive.pager.setCurrentItem(2);
        host.step();
        from = host.serviceCommands.size();
        archive.findViewById(R.id.btnRead).performClick();
        host.waitForStatus(THIRD, IssueInfo.READY_FOR_READING);
        assertEquals(Integer.valueOf(19), commands(host, from).get(0));
        assertTrue(ArchiveHost.issue(THIRD).checkCachePages());
        assertTrue(new File(dir, "media/mmedia.xml").isFile());
    }
}

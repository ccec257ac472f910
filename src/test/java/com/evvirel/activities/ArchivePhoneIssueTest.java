package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvirel.archive.ArchiveHost;
import com.evvirel.publishlikeapi.IssueInfo;
import com.solteto.vinograd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13 and 16 on the phone archive, with the free issue of the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchivePhoneIssueTest {

    private static final String HASH = "vin2026_03";

    private ArchiveHost host;
    private BaseArchiveActivity archive;

    @Before
    public void start() {
        host = new ArchiveHost();
        archive = host.start();
    }

    @Test
    public void downloadPauseContinueThenRead() {
        assertTrue(archive instanceof ArchivePhoneActivity);
        IssueInfo issue = ArchiveHost.issue(HASH);
        File dir = ArchiveHost.issueDir(HASH);
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());
        Button read = archive.findViewById(R.id.btnRead);
        ProgressBar bar = (ProgressBar) ArchiveHost.find(archive, R.id.progressBarDownload, HASH);
        TextView state = (TextView) ArchiveHost.find(archive, R.id.textViewDownloading, HASH);

        read.performClick();
        assertEquals(IssueInfo.DOWNLOADING, issue.getStatusOfIssue());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(archive.getString(R.string.state_downloading), state.getText().toString());

        // paused before the service took the download up: nothing arrives, the partial file stays
        read.performClick();
        assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, issue.getStatusOfIssue());
        assertEquals(archive.getString(R.string.state_paused), state.getText().toString());
        host.settle(1500);
        assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, issue.getStatusOfIssue());
        assertTrue(new File(dir, HASH + ".zip.smartreader").exists());
        assertFalse(new File(dir, HASH + ".fty").exists());

        read.performClick();
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);
        assertTrue(new File(dir, HASH + ".fty").isFile());
        assertTrue(issue.checkCachePages());
        assertTrue(new File(dir, "cache/page0.tmp").isFile());
        assertTrue(new File(dir, "media/mmedia.xml").isFile());
        assertTrue(new File(dir, "media/html/harvest.html").isFile());
        assertEquals(0, dir.list((d, name) -> name.endsWith(".zip") || name.endsWith(".smartreader")).length);
        assertFalse(issue.readyWithoutMedia);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, state.getVisibility());

        // the archive heard each step: download progress up to 100, unzip, caching, ready
        List<String> progress = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for (Intent b : shadowOf(host.app).getBroadcastIntents()) {
            if (HASH.equals(b.getStringExtra("task_hash"))) {
                int type = b.getIntExtra("type", -1);
                types.add(type);
                if (type == 0) {
                    progress.add(b.getStringExtra("process_progress"));
                }
            }
        }
        assertTrue(progress.toString(), progress.contains("100"));
        assertTrue(types.toString(), types.containsAll(List.of(1, 17, 10, 16, 14, 15)));

        // a tap on the cover of a readable issue opens the reader
        host.tap(ArchiveHost.find(archive, R.id.issueImageView, HASH));
        Intent reader = shadowOf(archive).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(HASH, reader.getStringExtra("hash"));
        assertEquals("1u3v", reader.getStringExtra("pub_id"));
    }

    /** Job 16: a long press on the cover of a read issue, confirmed, takes its files away. */
    @Test
    public void deleteReadIssueThenDownloadAgain() {
        IssueInfo issue = ArchiveHost.issue(HASH);
        File dir = ArchiveHost.issueDir(HASH);
        Button read = archive.findViewById(R.id.btnRead);
        read.performClick();
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);

        host.deleteByLongPress(archive, HASH);
        host.step();
        assertEquals(archive.getString(R.string.issue_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());
        host.settle(500);
        assertFalse(dir.exists());
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());

        // nothing of the first download is left in the service: the issue downloads again, media too
        read.performClick();
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);
        assertTrue(issue.checkCachePages());
        assertTrue(new File(dir, "media/mmedia.xml").isFile());
    }
}

/*
 * Robolectric tests that launch the archive through a fresh ArchiveHost before each test and act
 * on one issue, HASH, the issue on the pager's first page. Each test clicks, taps, double-taps or
 * long-presses that issue's views, then lets the host run the main looper (step, settle,
 * waitForStatus, waitUntil). The checks cover the issue status, the files in its folder, the
 * broadcasts sent, the dialog shown and the intent started. Tablet tests use the TABLET qualifier,
 * so the host starts ArchiveTabletActivity, whose issue cards are fragments found by their hash
 * tag through card().
 */
package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvirel.archive.ArchiveHost;
import com.evvirel.archive.pager.BigCoverDialog;
import com.evvirel.archive.pager.PreviewDialog;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.Dependence;
import com.solteto.vinograd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13 to 16 on the phone archive (the free issue of the first page: its buttons, a tap, double
 * tap and long press on its cover) and on the tablet archive (the buttons of the issue cards and
 * the quick action menu of a long press).
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveIssueTest {

    /**
     * The same string is the issue's folder name, its file prefix, the broadcast task_hash and, on
     * the tablet, the tag of its card fragment.
     */
    private static final String HASH = "vin2026_03";
    /**
     * With these qualifiers host.start() returns an ArchiveTabletActivity rather than the phone
     * activity, as the tablet tests assert first.
     */
    private static final String TABLET = "w1280dp-h800dp-land";

    private ArchiveHost host;
    private BaseArchiveActivity archive;

    /**
     * Runs before every test, so each test gets its own host and a newly started archive.
     */
    @Before
    public void start() {
        host = new ArchiveHost();
        archive = host.start();
    }

    /** Job 13 on the phone: download, pause, continue, then the reader. */
    @Test
    public void downloadPauseContinueThenRead() {
        assertTrue(archive instanceof ArchivePhoneActivity);
        IssueInfo issue = ArchiveHost.issue(HASH);
        File dir = ArchiveHost.issueDir(HASH);
        // Precondition: the issue starts undownloaded, so the first click on read begins a
        // download.
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());
        Button read = archive.findViewById(R.id.btnRead);
        // ArchiveHost.find takes the hash to pick the views that belong to this issue's page of
        // the pager.
        ProgressBar bar = (ProgressBar) ArchiveHost.find(archive, R.id.progressBarDownload, HASH);
        TextView state = (TextView) ArchiveHost.find(archive, R.id.textViewDownloading, HASH);

        // paused before the first byte: nothing arrives, the partial file stays
        host.withTheZipHeld(() -> {
            // Both clicks run while withTheZipHeld holds the download, so the same read button
            // goes from READY_FOR_DOWNLOADING to DOWNLOADING and then to PAUSE_OF_DOWNLOADING
            // before anything arrives.
            read.performClick();
            assertEquals(IssueInfo.DOWNLOADING, issue.getStatusOfIssue());
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(archive.getString(R.string.state_downloading), state.getText().toString());

            read.performClick();
            assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, issue.getStatusOfIssue());
            assertEquals(archive.getString(R.string.state_paused), state.getText().toString());
        });
        // Another 1500 ms of looper time after the hold ends; the status must still be paused, so
        // leaving the hold does not resume a paused download by itself.
        host.settle(1500);
        assertEquals(IssueInfo.PAUSE_OF_DOWNLOADING, issue.getStatusOfIssue());
        // The partial download stays under the name HASH.zip.smartreader, and no unpacked HASH.fty
        // exists yet.
        assertTrue(new File(dir, HASH + ".zip.smartreader").exists());
        assertFalse(new File(dir, HASH + ".fty").exists());

        // A third click on the same button continues, and waitForStatus advances the looper until
        // the issue becomes READY_FOR_READING.
        read.performClick();
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);
        assertTrue(new File(dir, HASH + ".fty").isFile());
        assertTrue(issue.checkCachePages());
        assertTrue(new File(dir, "cache/page0.tmp").isFile());
        assertTrue(new File(dir, "media/mmedia.xml").isFile());
        assertTrue(new File(dir, "media/html/harvest.html").isFile());
        // The filter matches both suffixes, so a count of zero means neither the .zip nor the
        // partial .smartreader file is left after unpacking.
        assertEquals(0, dir.list((d, name) -> name.endsWith(".zip") || name.endsWith(".smartreader")).length);
        // False because the media folder was unpacked along with the pages.
        assertFalse(issue.readyWithoutMedia);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, state.getVisibility());

        // the archive heard each step: download progress up to 100, unzip, caching, ready
        List<String> progress = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        // Scans every broadcast the app has sent and keeps only those whose task_hash is this
        // issue; type 0 entries also carry their progress text in process_progress.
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
        // containsAll checks only that each type is present, not their order or how often each
        // occurs; the collected list becomes the failure message.
        assertTrue(types.toString(), types.containsAll(List.of(1, 17, 10, 16, 14, 15)));

        // a tap on the cover of a readable issue opens the reader
        host.tap(ArchiveHost.find(archive, R.id.issueImageView, HASH));
        // The tap on the cover of a READY_FOR_READING issue starts PDFActivity, carrying the issue
        // hash and the publication id as extras.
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
        // The issue is fully downloaded first, so the long press acts on a readable issue.
        read.performClick();
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);

        // The host long-presses the cover and confirms; step() runs the posted work, so the toast
        // and the status reset can be seen.
        host.deleteByLongPress(archive, HASH);
        host.step();
        assertEquals(archive.getString(R.string.issue_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());
        // The folder is checked only after settle(500), and the status is checked again
        // afterwards, so later deletion work must not change it back.
        host.settle(500);
        assertFalse(dir.exists());
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());

        // nothing of the first download is left in the service: the issue downloads again, media too
        read.performClick();
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);
        assertTrue(issue.checkCachePages());
        assertTrue(new File(dir, "media/mmedia.xml").isFile());
    }

    /** Job 14: the contents preview of the page's issue, and the alert when it is missing. */
    @Test
    public void previewOrPreviewNotFound() {
        // The preview path is BASE_DIR/1u3v/preview/<hash>_toc.html. A non-empty file is required
        // because the tablet test shows an empty one is treated as missing.
        File preview = new File(Dependence.BASE_DIR + "1u3v/preview/vin2026_03_toc.html");
        assertTrue(preview.length() > 0);
        archive.findViewById(R.id.btnPreview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PreviewDialog);
        assertTrue(dialog.isShowing());
        WebView web = ArchiveHost.find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("file://" + preview.getPath(), shadowOf(web).getLastLoadedUrl());
        dialog.dismiss();

        // the next issue's preview is gone from the unpacked previews
        assertTrue(new File(Dependence.BASE_DIR + "1u3v/preview/vin2026_02_toc.html").delete());
        // Page 1 holds the next issue; step() lets the activity switch btnPreview to that page's
        // issue before it is clicked.
        archive.pager.setCurrentItem(1);
        host.step();
        archive.findViewById(R.id.btnPreview).performClick();
        assertEquals(archive.getString(R.string.previewNotFound),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Job 15: the big cover from the covers on disk, or fetched and kept when it is not there. */
    @Test
    public void doubleTapShowsBigCover() {
        // Page 0's cover is already in COVER_DIR, so the big cover shows at once with its progress
        // bar hidden.
        host.doubleTap(ArchiveHost.find(archive, R.id.issueImageView, "vin2026_03"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BigCoverDialog);
        assertTrue(dialog.isShowing());
        assertCoverShown(dialog);
        dialog.dismiss();

        // Deleting page 1's cover from COVER_DIR makes its dialog fetch the cover; fetching !=
        // dialog ensures a new dialog was opened rather than the dismissed one.
        File cover = new File(Dependence.COVER_DIR + "/vin2026_02");
        assertTrue(cover.delete());
        archive.pager.setCurrentItem(1);
        host.step();
        host.doubleTap(ArchiveHost.find(archive, R.id.issueImageView, "vin2026_02"));
        final Dialog fetching = ShadowDialog.getLatestDialog();
        assertTrue(fetching instanceof BigCoverDialog && fetching != dialog);
        // Polls for up to 10000 ms until the progress bar is hidden, which marks the end of the
        // fetch; the cover must then be shown and written back to COVER_DIR.
        host.waitUntil("the big cover fetched", 10000,
                () -> fetching.findViewById(R.id.progressBarBigCover).getVisibility() == View.INVISIBLE);
        assertCoverShown(fetching);
        assertTrue(cover.length() > 0);
    }

    /**
     * A cover counts as shown when the image holds a BitmapDrawable with a non-null bitmap and the
     * progress bar is INVISIBLE.
     */
    private static void assertCoverShown(Dialog dialog) {
        ImageView image = dialog.findViewById(R.id.bigCoverImageView);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressBarBigCover).getVisibility());
    }

    /**
     * If no fragment has this tag, getView is called on null and the test fails with a
     * NullPointerException.
     */
    private View card(String hash) {
        return archive.getSupportFragmentManager().findFragmentByTag(hash).getView();
    }

    /** Jobs 13 and 16 on the tablet: the card's load button, then delete from the quick action of a long press. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletLoadReadThenDeleteFromQuickAction() {
        assertTrue(archive instanceof ArchiveTabletActivity);
        IssueInfo issue = ArchiveHost.issue(HASH);
        Button load = card(HASH).findViewById(R.id.btn_load);
        // The load button's label follows the status: free before downloading, pause while
        // downloading, btn_view when readable, and free again after deletion.
        assertEquals(archive.getString(R.string.free), load.getText().toString());

        load.performClick();
        assertEquals(IssueInfo.DOWNLOADING, issue.getStatusOfIssue());
        assertEquals(archive.getString(R.string.pause), load.getText().toString());
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);
        assertEquals(archive.getString(R.string.btn_view), load.getText().toString());
        assertEquals(View.INVISIBLE, card(HASH).findViewById(R.id.progressBarDownload).getVisibility());

        // Once the issue is readable, the same load button opens the reader.
        load.performClick();
        assertEquals(PDFActivity.class.getName(), shadowOf(archive).getNextStartedActivity().getComponent().getClassName());

        // a readable issue's menu offers delete and share
        host.longPress(card(HASH).findViewById(R.id.issueImageView));
        PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ViewGroup items = (ViewGroup) menu.getContentView();
        assertEquals(2, items.getChildCount());
        assertEquals(archive.getString(R.string.share), ((TextView) items.getChildAt(1)).getText().toString());
        TextView delete = (TextView) items.getChildAt(0);
        assertEquals(archive.getString(R.string.delete), delete.getText().toString());
        // No confirmation is tapped here; after one step the popup is closed and the status,
        // folder and button label are already reset.
        delete.performClick();
        host.step();
        assertFalse(menu.isShowing());
        assertEquals(archive.getString(R.string.issue_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());
        assertFalse(ArchiveHost.issueDir(HASH).exists());
        assertEquals(archive.getString(R.string.free), load.getText().toString());
    }

    /** Job 14 on the tablet: the card's preview button. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletPreviewOrPreviewNotFound() throws Exception {
        // The first card's own preview button opens a PreviewDialog.
        card(HASH).findViewById(R.id.btn_preview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PreviewDialog);
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // an empty preview counts as none
        new FileOutputStream(new File(Dependence.BASE_DIR + "1u3v/preview/vin2026_01_toc.html")).close();
        card("vin2026_01").findViewById(R.id.btn_preview).performClick();
        assertEquals(archive.getString(R.string.previewNotFound),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

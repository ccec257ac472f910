package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvirel.archive.ArchiveHost;
import com.evvirel.archive.pager.PreviewDialog;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.Dependence;
import com.solteto.vinograd.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13, 14 and 16 on the tablet archive, through the buttons of the issue cards and the quick
 * action menu of a long press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ArchiveTabletIssueTest {

    private static final String HASH = "vin2026_03";

    private ArchiveHost host;
    private BaseArchiveActivity archive;

    @Before
    public void start() {
        host = new ArchiveHost();
        archive = host.start();
        assertTrue(archive instanceof ArchiveTabletActivity);
    }

    private View card(String hash) {
        return archive.getSupportFragmentManager().findFragmentByTag(hash).getView();
    }

    @Test
    public void loadReadThenDeleteFromQuickAction() {
        IssueInfo issue = ArchiveHost.issue(HASH);
        Button load = card(HASH).findViewById(R.id.btn_load);
        assertEquals(archive.getString(R.string.free), load.getText().toString());

        load.performClick();
        assertEquals(IssueInfo.DOWNLOADING, issue.getStatusOfIssue());
        assertEquals(archive.getString(R.string.pause), load.getText().toString());
        host.waitForStatus(HASH, IssueInfo.READY_FOR_READING);
        assertEquals(archive.getString(R.string.btn_view), load.getText().toString());
        assertEquals(View.INVISIBLE, card(HASH).findViewById(R.id.progressBarDownload).getVisibility());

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
        delete.performClick();
        host.step();
        assertFalse(menu.isShowing());
        assertEquals(archive.getString(R.string.issue_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue.getStatusOfIssue());
        assertFalse(ArchiveHost.issueDir(HASH).exists());
        assertEquals(archive.getString(R.string.free), load.getText().toString());
    }

    @Test
    public void previewOrPreviewNotFound() throws Exception {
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

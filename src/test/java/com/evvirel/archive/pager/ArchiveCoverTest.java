package com.evvirel.archive.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.utils.Dependence;
import com.solteto.vinograd.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 14 and 15 on the phone archive: the preview button and a double tap on the cover.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveCoverTest {

    private ArchiveHost host;
    private BaseArchiveActivity archive;

    @Before
    public void start() {
        host = new ArchiveHost();
        archive = host.start();
    }

    /** Job 14: the contents preview of the page's issue, and the alert when it is missing. */
    @Test
    public void previewOrPreviewNotFound() {
        File preview = new File(Dependence.BASE_DIR + "1u3v/preview/vin2026_03_toc.html");
        assertTrue(preview.length() > 0);
        archive.findViewById(R.id.btnPreview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PreviewDialog);
        assertTrue(dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        assertEquals("file://" + preview.getPath(), shadowOf(web).getLastLoadedUrl());
        dialog.dismiss();

        // the next issue's preview is gone from the unpacked previews
        assertTrue(new File(Dependence.BASE_DIR + "1u3v/preview/vin2026_02_toc.html").delete());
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
        host.doubleTap(ArchiveHost.find(archive, R.id.issueImageView, "vin2026_03"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BigCoverDialog);
        assertTrue(dialog.isShowing());
        assertCoverShown(dialog);
        dialog.dismiss();

        File cover = new File(Dependence.COVER_DIR + "/vin2026_02");
        assertTrue(cover.delete());
        archive.pager.setCurrentItem(1);
        host.step();
        host.doubleTap(ArchiveHost.find(archive, R.id.issueImageView, "vin2026_02"));
        final Dialog fetching = ShadowDialog.getLatestDialog();
        assertTrue(fetching instanceof BigCoverDialog && fetching != dialog);
        host.waitUntil("the big cover fetched", 10000,
                () -> fetching.findViewById(R.id.progressBarBigCover).getVisibility() == View.INVISIBLE);
        assertCoverShown(fetching);
        assertTrue(cover.length() > 0);
    }

    private static void assertCoverShown(Dialog dialog) {
        ImageView image = dialog.findViewById(R.id.bigCoverImageView);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressBarBigCover).getVisibility());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

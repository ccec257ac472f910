/*
 * Tests two paths through the reader's menu on an issue that setUp installs and opens before each
 * test. Picking the advertisers item starts AdvertisersActivity, and its WebView must load an
 * address built from the issue code. Back presses must close one layer at a time: first the
 * contents list, then the pages panel. Only after that does Back ask whether to return to the
 * archive, where the negative button keeps the reader open and the positive button finishes it.
 */
package com.evvirel.activities;

import static com.evvirel.pdfreader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import com.evvirel.pdfreader.ReaderTestSupport;
import com.solteto.vinograd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 21 (the reader menu's advertisers page) and job 22 (Back in the reader).
 */
@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

    /**
     * A new reader is opened for each test in setUp, so the tests do not share the state of their
     * views.
     */
    private PDFActivity activity;

    @Before
    public void setUp() throws Exception {
        // The issue must be installed before openReader runs on it.
        ReaderTestSupport.installIssue(ISSUE);
        activity = ReaderTestSupport.openReader(ISSUE).get();
    }

    @Test
    public void advertisersOpenTheIssuesAdvertisersPage() {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.btnCommercial));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvertisersActivity.class.getName(), started.getComponent().getClassName());
        AdvertisersActivity advertisers = Robolectric.buildActivity(AdvertisersActivity.class, started).setup().get();
        WebView web = advertisers.findViewById(R.id.web_advertisers);
        // The issue code is placed in the address's code parameter, with the type fixed to advest.
        assertEquals("https://api.publishlike.com/v2/publishlike.api.php?code=" + ISSUE + "&type=advest",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backClosesContentsThenThePanelThenAsksToLeave() {
        // The contents list is built from the issue's _toc.xml, so the test waits until that file
        // is non-empty. issueDir must end with a separator, because the file name is appended to
        // it directly.
        ReaderTestSupport.waitFor(() -> new File(ReaderTestSupport.issueDir(ISSUE) + ISSUE + "_toc.xml").length() > 0);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.btnContents));
        // The menu button shows the pages panel, so both layers are open before the first Back.
        activity.findViewById(R.id.btnMenu).performClick();
        assertEquals(View.VISIBLE, activity.contentList.getVisibility());
        assertTrue(activity.pagesPanel.isVisible);

        activity.onBackPressed();
        assertEquals(View.GONE, activity.contentList.getVisibility());
        assertTrue(activity.pagesPanel.isVisible);

        activity.onBackPressed();
        assertFalse(activity.pagesPanel.isVisible);
        // No dialog may appear while a layer is still being closed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.return_to_archive), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal posted by the button click run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Each Back press at this level shows a new dialog, so the latest one is taken again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvirel.pdfreader.media.MediaIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * Job 30: every start of the archive counts as a launch; the tenth offers the rating, and
     * "rate" opens the app's store page and ends the prompts.
     */
    @Test
    public void tenthArchiveStartOffersRating() {
        for (int launch = 1; launch <= 9; launch++) {
            start().pause().stop().destroy();
            assertNull("launch " + launch, rateDialog());
        }
        ActivityController<ArchivePhoneActivity> archive = start();
        AlertDialog prompt = rateDialog();
        assertEquals("Оцените приложение", shadowOf(prompt).getTitle().toString());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MediaIssue.idle(10);
        Intent store = shadowOf(archive.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.solteto.vinograd", store.getDataString());
        archive.pause().stop().destroy();

        ShadowAlertDialog.reset();
        start();
        assertNull(rateDialog());
    }

    private static ActivityController<ArchivePhoneActivity> start() {
        ActivityController<ArchivePhoneActivity> archive = Robolectric.buildActivity(ArchivePhoneActivity.class).setup();
        MediaIssue.idle(100);
        return archive;
    }

    /** The rating prompt if it is the dialog showing. */
    private static AlertDialog rateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()
                || !"Оцените приложение".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
            return null;
        }
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL) == null);
        return dialog;
    }
}

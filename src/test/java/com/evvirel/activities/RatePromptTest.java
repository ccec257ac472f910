package com.evvirel.activities;

import static com.evvirel.activities.ArchiveTestSupport.startArchive;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * Job 30: every start of the archive counts as one launch with the rating stand-in, which
     * offers the rating on the tenth.
     */
    @Test
    public void tenthArchiveStartOffersRating() {
        for (int launch = 1; launch <= 9; launch++) {
            startArchive(ArchivePhoneActivity.class).pause().stop().destroy();
            assertNull("launch " + launch, rateDialog());
        }
        startArchive(ArchivePhoneActivity.class);
        assertNotNull(rateDialog());
    }

    /** The rating prompt if it is the dialog showing. */
    private static AlertDialog rateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()
                || !"Оцените приложение".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
            return null;
        }
        return dialog;
    }
}

/*
 * Robolectric tests that drive the archive activities through their options menu and the tablet's
 * quick action. A refresh must reload the shown year, fetch again the cover and preview files
 * deleted after the first start, and keep the state of an issue placed on disk beforehand. A
 * refresh asked for while an issue downloads must be refused with an alert. Both ways of sharing
 * must open a chooser around a plain-text send intent. ArchiveTestSupport starts the archive and
 * places issues, and ArchiveHost waits for background work and reports an issue's status.
 */
package com.evvirel.activities;

import static com.evvirel.activities.ArchiveTestSupport.idle;
import static com.evvirel.activities.ArchiveTestSupport.latestAlertMessage;
import static com.evvirel.activities.ArchiveTestSupport.placeDownloadedIssue;
import static com.evvirel.activities.ArchiveTestSupport.startArchive;
import static com.evvirel.archive.ArchiveHost.issue;
import static com.evvirel.archive.ArchiveHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solteto.vinograd.R;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.archivetablet.PageFragment;
import com.evvirel.archivetablet.TabletPagerAdapter;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 10 and 11: refresh from the menu, and sharing from the menu and the tablet's quick action. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActionsTest {

    /**
     * The exact text the send intent must carry; assertShareChooser compares it with equals, so
     * any change to the app's share wording or magazine name has to be repeated here.
     */
    private static final String SHARE_TEXT =
            "Читаю журнал «Sample Magazine» на Android: https://play.google.com/store/apps/details?id=com.solteto.vinograd";

    /**
     * Robolectric's shadow keeps the options menu the activity built; findItem returns null for an
     * id that menu lacks, and the caller would then fail on the null item.
     */
    private static MenuItem menuItem(BaseArchiveActivity archive, int id) {
        return shadowOf(archive).getOptionsMenu().findItem(id);
    }

    /**
     * Children go first because File.delete fails on a folder that is not empty; listFiles gives
     * null for a plain file or a missing path, which ends the recursion there.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The catalogue comes again from the backend; what is on the device stays as it was. */
    @Test
    public void refreshReloadsTheYearAndFetchesWhatIsMissing() throws Exception {
        // Placed before the start, so the archive finds this issue already downloaded; the status
        // and read-button checks at the end prove the refresh left it that way.
        placeDownloadedIssue("vin2026_03", true);
        final ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        // Covers are stored under COVER_DIR by issue hash, and previews are unpacked under
        // BASE_DIR plus 1u3v, the default PUB_ID.
        final File cover = new File(Dependence.COVER_DIR + "/vin2026_01");
        final File preview = new File(Dependence.BASE_DIR + "1u3v/preview/vin2026_01_toc.html");
        // The first start's fetches are awaited before anything is deleted, so whatever reappears
        // later can only come from the refresh.
        waitUntil("covers and previews", () -> cover.isFile() && preview.isFile());
        cover.delete();
        // The whole preview folder goes, not only the one file: the previews test in
        // ArchiveBrowseTest shows the archive asks for previews again only when that folder is
        // absent.
        deleteTree(preview.getParentFile());

        final MenuItem refresh = menuItem(archive, R.id.btnRefresh);
        archive.onOptionsItemSelected(refresh);
        // no second refresh while one runs
        assertFalse(refresh.isEnabled());
        // The item becoming enabled again marks the end of the reload, but the files may arrive
        // after it, so they get their own wait, and idle(2000) lets the UI settle before the
        // checks.
        waitUntil("the refresh's end", refresh::isEnabled);
        waitUntil("the cover and preview again", () -> cover.isFile() && preview.isFile());
        ArchiveHost.idle(2000);

        assertEquals("2026", archive.getActionBar().getTitle());
        // The year 2026 with its three issues is shown again, as on the first start.
        assertEquals(3, archive.pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, archive.pager.getVisibility());
        assertEquals(2, issue("vin2026_03").getStatusOfIssue());
        assertEquals(R.drawable.ic_read, shadowOf(archive.findViewById(R.id.btnRead).getBackground()).getCreatedFromResId());
    }

    /**
     * Tapping read on the first page's free issue starts its download (status 3), and a refresh
     * during that download must be answered with the unable_to_refresh alert.
     */
    @Test
    public void refreshRefusedWhileAnIssueDownloads() {
        ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        // the free issue's download starts
        archive.findViewById(R.id.btnRead).performClick();
        idle();
        assertEquals(3, issue("vin2026_03").getStatusOfIssue());

        MenuItem refresh = menuItem(archive, R.id.btnRefresh);
        archive.onOptionsItemSelected(refresh);
        idle();
        assertEquals(archive.getString(R.string.unable_to_refresh), latestAlertMessage());
        // A refused refresh leaves the item enabled and the pager visible, unlike an accepted one,
        // which disables the item at once.
        assertTrue(refresh.isEnabled());
        assertEquals(View.VISIBLE, archive.pager.getVisibility());
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so this check can be made only once per
     * share action.
     */
    private static void assertShareChooser(BaseArchiveActivity archive) {
        Intent chooser = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поделиться", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(SHARE_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromTheMenu() {
        ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        archive.onOptionsItemSelected(menuItem(archive, R.id.btnShare));
        assertShareChooser(archive);
    }

    /** A long press on a downloaded issue's card offers delete and share. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void shareFromTheTabletQuickAction() throws Exception {
        // The @Config qualifiers give a smallest width of 800 dp, above the 600 dp from which
        // DeviceUtils.isTablet picks the tablet layout.
        placeDownloadedIssue("vin2026_03", true);
        ArchiveTabletActivity archive = startArchive(ArchiveTabletActivity.class).get();
        assertEquals(2, issue("vin2026_03").getStatusOfIssue());

        // Tablet pager pages are PageFragments that each hold one card fragment per issue, so the
        // cover is reached by hash through both levels.
        PageFragment page = (PageFragment) ((TabletPagerAdapter) archive.pager.getAdapter()).getFragmentByHash("vin2026_03");
        View cover = page.getIssueFragmentByHash("vin2026_03").getView().findViewById(R.id.issueImageView);
        ArchiveHost.longPress(cover);

        // The quick action is a PopupWindow, and the application's shadow keeps the most recently
        // shown one.
        PopupWindow quickAction = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(quickAction.isShowing());
        ViewGroup items = (ViewGroup) quickAction.getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        assertEquals("[Удалить, Поделиться]", titles.toString());

        // Child 1 is the share entry, given the order delete then share asserted above.
        items.getChildAt(1).performClick();
        idle();
        assertShareChooser(archive);
        assertFalse(quickAction.isShowing());
        // Sharing closes the popup and leaves the issue's downloaded status unchanged.
        assertEquals(2, issue("vin2026_03").getStatusOfIssue());
    }
}

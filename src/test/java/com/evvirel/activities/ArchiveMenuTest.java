/*
 * Robolectric tests of the archive's drawer menu. Each test starts the app through
 * ArchiveTestSupport.startArchive, or through an ArchiveHost directly, and taps a group with
 * tapGroup. It then checks the alert, toast, dialog, fragment or started intent that results. Disk
 * state such as a downloaded issue is placed before the start. Some tests stop and destroy the
 * archive controller and start a new archive, to check what survives: the favourite flag in
 * catalogue.xml and the last opened issue. The reader is driven by building PDFActivity from the
 * intent that the read button started.
 */
package com.evvirel.activities;

import static com.evvirel.activities.ArchiveTestSupport.ABOUT;
import static com.evvirel.activities.ArchiveTestSupport.CONTINUE;
import static com.evvirel.activities.ArchiveTestSupport.EDITOR;
import static com.evvirel.activities.ArchiveTestSupport.FAVORITES;
import static com.evvirel.activities.ArchiveTestSupport.HELP;
import static com.evvirel.activities.ArchiveTestSupport.SUBSCRIBE;
import static com.evvirel.activities.ArchiveTestSupport.idle;
import static com.evvirel.activities.ArchiveTestSupport.latestAlertMessage;
import static com.evvirel.activities.ArchiveTestSupport.placeDownloadedIssue;
import static com.evvirel.activities.ArchiveTestSupport.startArchive;
import static com.evvirel.activities.ArchiveTestSupport.tapGroup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solteto.vinograd.R;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.archive.menu.AboutUsDialog;
import com.evvirel.archive.menu.HelpDialog;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 9: the drawer's favourites, continue reading, letter, help, about us and subscription. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveMenuTest {

    /** Taps the read button under the current (first) issue and returns the intent it started. */
    private static Intent tapRead(BaseArchiveActivity archive) {
        // idle() runs the posted work before the started intent is read; if nothing was started,
        // getNextStartedActivity returns null.
        archive.findViewById(R.id.btnRead).performClick();
        idle();
        return shadowOf(archive).getNextStartedActivity();
    }

    /**
     * Reads the whole catalogue.xml of publication 1u3v as UTF-8 text, for the regex check on the
     * saved favourite flag.
     */
    private static String catalogue() throws Exception {
        return new String(Files.readAllBytes(new File(Dependence.BASE_DIR + "1u3v/catalogue.xml").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void favouritesNoneThenMarkedInTheReaderAndKeptInTheCatalogue() throws Exception {
        // The issue is placed as already downloaded, with media, before the start, so tapping read
        // opens the reader instead of starting a download.
        placeDownloadedIssue("vin2026_03", true);
        ActivityController<ArchivePhoneActivity> controller = startArchive(ArchivePhoneActivity.class);
        ArchivePhoneActivity archive = controller.get();

        // With nothing marked yet, favourites only shows an alert, and the current year stays
        // selected.
        tapGroup(archive, FAVORITES);
        assertEquals(archive.getString(R.string.unable_to_load_favorites), latestAlertMessage());
        assertEquals("2026", archive.getCurrentYear());

        // the reader marks the issue as a favourite, the archive takes it over when it comes back
        toggleFavouriteInTheReader(controller, tapRead(archive));

        tapGroup(archive, FAVORITES);
        // Selecting favourites sets the current year to "fav", changes the action bar title, and
        // leaves one page, titled after the marked issue.
        assertEquals("fav", archive.getCurrentYear());
        assertEquals(archive.getString(R.string.favorites), archive.getActionBar().getTitle());
        assertEquals(1, archive.pager.getAdapter().getCount());
        assertEquals("3, 11/2026", archive.pager.getAdapter().getPageTitle(0));

        // Destroying the archive must leave the flag in catalogue.xml. The tempered pattern
        // (?:(?!</issue>).)* keeps the match from running past the end of the issue whose id
        // matched.
        controller.pause().stop().destroy();
        assertTrue(Pattern.compile("<id>vin2026_03</id>(?:(?!</issue>).)*<favorite>true</favorite>")
                .matcher(catalogue()).find());

        // the next start reads the flag back from the catalogue
        archive = startArchive(ArchivePhoneActivity.class).get();
        // A fresh archive, started anew, must show the same single favourite page, read back from
        // the catalogue.
        tapGroup(archive, FAVORITES);
        assertEquals("fav", archive.getCurrentYear());
        assertEquals(1, archive.pager.getAdapter().getCount());
        assertEquals("3, 11/2026", archive.pager.getAdapter().getPageTitle(0));
    }

    /** The archive is covered by the reader, where btnFav is tapped, then comes back. */
    private static void toggleFavouriteInTheReader(ActivityController<ArchivePhoneActivity> archive, Intent read) {
        // Pauses and stops the archive as the covering reader would, then builds and sets up the
        // reader from the read intent, so its options menu exists and btnFav can be selected
        // directly. Afterwards the archive goes through restart, start and resume, and idle() runs
        // what it posts.
        archive.pause().stop();
        ActivityController<PDFActivity> reader = Robolectric.buildActivity(PDFActivity.class, read).setup();
        MenuItem fav = shadowOf(reader.get()).getOptionsMenu().findItem(R.id.btnFav);
        reader.get().onOptionsItemSelected(fav);
        reader.pause().stop().destroy();
        archive.restart().start().resume();
        idle();
    }

    @Test
    public void continueReadingNothingYetThenTheLastOpenedIssueAfterARestart() throws Exception {
        placeDownloadedIssue("vin2026_03", true);
        ActivityController<ArchivePhoneActivity> controller = startArchive(ArchivePhoneActivity.class);
        ArchivePhoneActivity archive = controller.get();

        // With no issue opened yet, continue shows unable_to_open, starts nothing and closes the
        // drawer.
        tapGroup(archive, CONTINUE);
        assertEquals(archive.getString(R.string.unable_to_open), latestAlertMessage());
        assertNull(shadowOf(archive).getNextStartedActivity());
        assertFalse(ArchiveTestSupport.drawerOpen(archive));

        // Opening the reader once is enough; after the controller is destroyed and a new archive
        // starts, continue starts PDFActivity for that same hash and pub_id.
        Intent read = tapRead(archive);
        assertEquals(PDFActivity.class.getName(), read.getComponent().getClassName());
        controller.pause().stop().destroy();

        archive = startArchive(ArchivePhoneActivity.class).get();
        tapGroup(archive, CONTINUE);
        Intent again = shadowOf(archive).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("vin2026_03", again.getStringExtra("hash"));
        assertEquals("1u3v", again.getStringExtra("pub_id"));
    }

    @Test
    public void letterToTheEditorOffersTheMailApps() {
        ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        // The letter group starts a chooser titled btn_feedback, which wraps a plain-text
        // ACTION_SEND mail.
        tapGroup(archive, EDITOR);

        Intent chooser = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(archive.getString(R.string.btn_feedback), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        // the publication names no editor address, so the publisher's one is used
        assertArrayEquals(new String[]{"sale@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Письмо в редакцию", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must end with the device line built from DeviceUtils.getDeviceName.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Отправлено с устройства " + DeviceUtils.getDeviceName()));
        assertFalse(ArchiveTestSupport.drawerOpen(archive));
    }

    /**
     * Shared by the phone and tablet tests: the latest dialog must be a showing HelpDialog whose
     * title and tvHelpText match the help strings.
     */
    private static void assertHelpShown(Activity archive) {
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog);
        assertTrue(help.isShowing());
        assertEquals(archive.getString(R.string.help_dialog_title), String.valueOf(shadowOf(help).getTitle()));
        assertEquals(archive.getString(R.string.help_dialog_text),
                ((TextView) help.findViewById(R.id.tvHelpText)).getText().toString());
    }

    @Test
    public void helpFromThePhoneDrawer() {
        ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        tapGroup(archive, HELP);
        assertHelpShown(archive);
        assertFalse(ArchiveTestSupport.drawerOpen(archive));
    }

    /**
     * With these qualifiers startArchive's instance check passes only for ArchiveTabletActivity;
     * the drawer's closing is not checked on the tablet.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void helpFromTheTabletDrawer() {
        ArchiveTabletActivity archive = startArchive(ArchiveTabletActivity.class).get();
        tapGroup(archive, HELP);
        assertHelpShown(archive);
    }

    /**
     * Clicks a view by id inside the dialog, runs the looper, and returns the next started intent,
     * which is null when nothing was started.
     */
    private static Intent tapAbout(BaseArchiveActivity archive, View dialogView, int id) {
        dialogView.findViewById(id).performClick();
        idle();
        return shadowOf(archive).getNextStartedActivity();
    }

    @Test
    public void aboutUsLinksLikeAndSupportMail() {
        ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        tapGroup(archive, ABOUT);

        // The about dialog is a DialogFragment added under the tag "dialog"; its getView holds the
        // text, the site field and the buttons.
        DialogFragment about = (DialogFragment) archive.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(about instanceof AboutUsDialog);
        assertTrue(about.getDialog().isShowing());
        View view = about.getView();
        assertTrue(((TextView) view.findViewById(R.id.tvAboutText)).getText().toString().startsWith("«Виноград» - журнал для родителей"));
        assertEquals("http://magazine.example", ((TextView) view.findViewById(R.id.tvMemberSite)).getText().toString());

        // The site button opens the same address that tvMemberSite shows; like opens the store
        // page for the app's package; the developer button opens the developer site.
        Intent site = tapAbout(archive, view, R.id.btnAboutLink);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://magazine.example", site.getDataString());
        Intent like = tapAbout(archive, view, R.id.btnLike);
        assertEquals("http://play.google.com/store/apps/details?id=com.solteto.vinograd", like.getDataString());
        Intent developer = tapAbout(archive, view, R.id.btnAbouQuazarLink);
        assertEquals("http://developer.example", developer.getDataString());

        // Feedback opens a chooser around a mail to the support address; the subject names the app
        // and publication, and the body ends with the device line.
        Intent chooser = tapAbout(archive, view, R.id.btnFeedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Отзыв о приложении Виноград (1u3v), версия 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Устройство: " + DeviceUtils.getDeviceName()));

        // Close removes the fragment, so looking it up by its tag returns null.
        tapAbout(archive, view, R.id.btnClose);
        assertNull(archive.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** The dialog is open when the system ends the process; it comes back and its links work. */
    @Test
    public void aboutUsBackAfterTheProcessEnded() throws Exception {
        // ArchiveHost recreates the archive with the open AboutUsDialog; the fragment's views are
        // looked up again from the recreated activity before its buttons are tapped.
        ArchiveHost host = new ArchiveHost();
        tapGroup(host.start(), ABOUT);
        BaseArchiveActivity archive = host.comeBackAfterTheProcessEnded(AboutUsDialog.class);
        View view = archive.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals("http://magazine.example", tapAbout(archive, view, R.id.btnAboutLink).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, tapAbout(archive, view, R.id.btnFeedback).getAction());
    }

    /** The store stand-in sells no subscription, so none is offered and no purchase starts. */
    @Test
    public void subscribeWithoutAnySubscriptionOnSale() {
        ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        tapGroup(archive, SUBSCRIBE);
        // The toast text is matched exactly, including its leading space, and no purchase activity
        // is started.
        assertEquals(" Нет доступных подписок", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(archive).getNextStartedActivity());
    }
}

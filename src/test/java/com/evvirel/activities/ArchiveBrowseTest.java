/*
 * Robolectric tests of browsing the archive. On a phone and on a tablet it shows the newest year
 * from the backend's catalogue and switches to another year through the drawer. It keeps the
 * chosen year across a rotation and its pages after the process is ended and restored. Covers that
 * are not images, and preview zips that never arrive, must leave no files that a later start would
 * accept. Without a network the user is warned, and an unknown publication ends in
 * issues_list_not_found. The last test calls ParseIssuesInfo and Publication directly to check how
 * they handle newlines, a publication without issues and an issue without a price.
 */
package com.evvirel.activities;

import static com.evvirel.archive.ArchiveHost.freshProcess;
import static com.evvirel.archive.ArchiveHost.waitUntil;
import static com.evvirel.activities.ArchiveTestSupport.startArchive;
import static com.evvirel.activities.ArchiveTestSupport.tapYear;
import static com.evvirel.activities.ArchiveTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;

import com.solteto.vinograd.R;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.archive.pager.IssueFragmentPhone;
import com.evvirel.archive.pager.PagerAdapter;
import com.evvirel.archivetablet.PageFragment;
import com.evvirel.archivetablet.TabletPagerAdapter;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.ParseIssuesInfo;
import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 3: the current year's issues from the backend, then another year from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveBrowseTest {

    /**
     * The five issue hashes, newest first: three of 2026 and two of 2025.
     */
    private static final String[] ALL = {"vin2026_03", "vin2026_02", "vin2026_01", "vin2025_02", "vin2025_01"};

    /**
     * True only when every hash in ALL has a cover file, so as a wait condition it holds until the
     * covers of both years are stored; other files in COVER_DIR don't count.
     */
    private static boolean coversOnDisk() {
        for (String hash : ALL) {
            if (!new File(Dependence.COVER_DIR + "/" + hash).isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the order in which the alert dialogs were shown, which the offline test relies on when
     * it compares the whole list with equals.
     */
    private static List<String> alertMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    /**
     * Each child of the strip is cast to TextView, so any other child type would throw
     * ClassCastException.
     */
    private static List<String> stripTexts(PagerTabStrip strip) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            texts.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void phoneShowsTheNewestYearWithCoversAndPreviewsThenAnotherYear() throws Exception {
        ActivityController<ArchivePhoneActivity> controller = startArchive(ArchivePhoneActivity.class);
        ArchivePhoneActivity archive = controller.get();
        // The 2025 preview is waited for as well, so every fetch started by the catalogue has
        // finished before catalogue.xml is read.
        waitUntil("covers and previews", () -> coversOnDisk()
                && new File(Dependence.BASE_DIR + "1u3v/preview/vin2025_01_toc.html").isFile());

        // the catalogue is kept in the publication's folder
        String catalogue = new String(Files.readAllBytes(new File(Dependence.BASE_DIR + "1u3v/catalogue.xml").toPath()),
                StandardCharsets.UTF_8);
        for (String hash : ALL) {
            // Each issue of both years has to appear as an id element in the stored catalogue, not
            // only the issues of the year shown.
            assertTrue(catalogue.contains("<id>" + hash + "</id>"));
        }

        // the newest year, one page an issue, numbers on the tab strip
        assertEquals("2026", archive.getActionBar().getTitle());
        PagerAdapter adapter = (PagerAdapter) archive.pager.getAdapter();
        assertEquals(3, adapter.getCount());
        // A page title is the issue's number followed by its month/year, here 3 and 11/2026.
        assertEquals("3, 11/2026", adapter.getPageTitle(0));
        PagerTabStrip strip = archive.findViewById(R.id.pagerTabStrip);
        assertTrue(stripTexts(strip).toString(), stripTexts(strip).contains("3, 11/2026"));

        // the first page shows its headline and cover; the free issue offers its download
        Fragment page = adapter.getItemByHash("vin2026_03");
        View view = page.getView();
        assertEquals("Урожай 2026", ((TextView) view.findViewById(R.id.issue_hash_text_view)).getText().toString());
        assertEquals("Итоги сезона, хранение гроздей и календарь работ на зиму.",
                ((TextView) view.findViewById(R.id.story_text_view)).getText().toString());
        ImageView cover = view.findViewById(R.id.issueImageView);
        // The cover view must hold a decoded bitmap, not merely some drawable.
        assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
        Button read = archive.findViewById(R.id.btnRead);
        // The free issue that is not yet downloaded shows ic_download, where a downloaded one
        // shows ic_read in ArchiveActionsTest.
        assertEquals(R.drawable.ic_download, shadowOf(read.getBackground()).getCreatedFromResId());
        // two pages on, the first page's fragment is destroyed and leaves the map
        archive.pager.setCurrentItem(2, false);
        idle();
        assertNull(archive.mPageReferenceMap.get("vin2026_03"));

        // 2025 is the second year of the drawer's year group
        tapYear(archive, 1);
        assertEquals("2025", archive.getActionBar().getTitle());
        assertEquals("2025", archive.getCurrentYear());
        adapter = (PagerAdapter) archive.pager.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("2, 10/2025", adapter.getPageTitle(0));
        assertFalse(ArchiveTestSupport.drawerOpen(archive));

        // the chosen year survives a rotation
        RuntimeEnvironment.setQualifiers("+land");
        archive = controller.recreate().get();
        idle();
        assertEquals("2025", archive.getActionBar().getTitle());
        assertEquals(2, archive.pager.getAdapter().getCount());
    }

    /** The system ends the process behind the archive and brings it back: its pages show again. */
    @Test
    public void phonePagesComeBackAfterTheProcessEnded() throws Exception {
        ArchiveHost host = new ArchiveHost();
        host.start();
        // The pages are found through a fresh ArchiveHost that ends the process and brings it
        // back, and the wait lasts until the cover view for vin2026_03 exists again.
        BaseArchiveActivity archive = host.comeBackAfterTheProcessEnded(IssueFragmentPhone.class);
        waitUntil("the pages", () -> ArchiveHost.find(archive, R.id.issueImageView, "vin2026_03") != null);
        View page = ArchiveHost.find(archive, R.id.issueImageView, "vin2026_03");
        // The headline sits in the same parent view as the restored cover, which shows the page
        // was filled again rather than left as an empty shell.
        assertEquals("Урожай 2026", ((TextView) ((View) page.getParent()).findViewById(R.id.issue_hash_text_view)).getText().toString());
    }

    /** The archive as the splash opens it, without waiting for anything. */
    private static ActivityController<ArchivePhoneActivity> launch() {
        // setup runs the activity to resumed with the splash's intent and returns without waiting
        // for any fetch, which leaves the callers to wait on the counted answers themselves.
        return Robolectric.buildActivity(ArchivePhoneActivity.class,
                ArchiveTestSupport.splashIntent(ArchivePhoneActivity.class)).setup();
    }

    /** Covers the backend sends as no image leave no file behind that later starts would take. */
    @Test
    public void coversThatAreNoImageAreNotKept() {
        // as on a device, what is no image decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The counter goes up once per answered request, so five answers mean every cover request
        // of ALL was served "no image".
        AtomicInteger answered = new AtomicInteger();
        ArchiveHost host = new ArchiveHost();
        ArchiveHost.withTheAnswer("bigcover", "no image".getBytes(), answered, () -> {
            host.archive = launch();
            // After the five answers, settle(1000) leaves time for any file writes still pending
            // before the check that no cover file exists.
            host.waitUntil("the covers' answers", 30000, () -> answered.get() >= ALL.length);
            host.settle(1000);
            for (String hash : ALL) {
                assertFalse(hash, new File(Dependence.COVER_DIR + "/" + hash).exists());
            }
        });
    }

    /**
     * The previews' zip fails to come: no preview folder is left, so the next start asks again;
     * the zip it gets then is corrupt, and is kept.
     */
    @Test
    public void previewsThatFailAreAskedForAgain() throws Exception {
        byte[] zip;
        // The real preview zip is read first, outside any withTheAnswer call; its first 100 bytes
        // later serve as a zip that is cut off.
        try (InputStream in = new URL("https://api.publishlike.com/v2/solteto.api.php?code=1u3v&type=toc").openStream()) {
            zip = in.readAllBytes();
        }
        AtomicInteger answered = new AtomicInteger();
        ArchiveHost host = new ArchiveHost();
        // A null answer makes the single preview request fail; the wait requires exactly one
        // answer.
        ArchiveHost.withTheAnswer("toc", null, answered, () -> {
            host.archive = launch();
            host.waitUntil("the previews' answer", 30000, () -> answered.get() == 1);
            host.settle(500);
        });
        // With no preview folder left behind, the next process still counts the previews as
        // missing.
        assertFalse(new File(Dependence.BASE_DIR + "1u3v/preview").exists());
        host.endProcess();

        ArchiveHost again = new ArchiveHost();
        // The same counter is passed again, so reaching 2 proves the second start asked for the
        // previews once more.
        ArchiveHost.withTheAnswer("toc", Arrays.copyOf(zip, 100), answered, () -> {
            again.start();
            again.settle(500);
        });
        assertEquals(2, answered.get());
        // The cut-off zip is kept on disk even though it is corrupt.
        assertTrue(new File(Dependence.BASE_DIR + "1u3v/preview.zip").isFile());
    }

    /** A 10" tablet in landscape: cards of four columns and two rows. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsTheYearAsAGridOfCards() {
        // The tablet lays out the 2026 cards on a single pager page, and all covers are awaited
        // before the cards are read.
        ArchiveTabletActivity archive = startArchive(ArchiveTabletActivity.class).get();
        waitUntil("covers", ArchiveBrowseTest::coversOnDisk);

        TabletPagerAdapter adapter = (TabletPagerAdapter) archive.pager.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("[Урожай 2026, Летняя обрезка, Весенние посадки]",
                cardNames(archive, "vin2026_03", "vin2026_02", "vin2026_01").toString());
        // vin2026_02's card shows its number, month/year and story text.
        View paid = ((PageFragment) adapter.getFragmentByHash("vin2026_02")).getIssueFragmentByHash("vin2026_02").getView();
        assertEquals("2, 07/2026", ((TextView) paid.findViewById(R.id.tvNumberYearMonth)).getText().toString());
        assertEquals("Как прищипывать побеги и нормировать грозди в жару.",
                ((TextView) paid.findViewById(R.id.tvStory)).getText().toString());
        ImageView cover = paid.findViewById(R.id.issueImageView);
        // The card's cover comes after the file is on disk, so the test waits until the view holds
        // a BitmapDrawable.
        waitUntil("the card's cover", () -> cover.getDrawable() instanceof BitmapDrawable);

        tapYear(archive, 1);
        assertEquals("2025", archive.getActionBar().getTitle());
        assertEquals("[Сорта для севера, Открываем лозу]", cardNames(archive, "vin2025_02", "vin2025_01").toString());
    }

    /** The headlines on the cards of these issues, all on the pager's first page. */
    private static List<String> cardNames(ArchiveTabletActivity archive, String... hashes) {
        // Every hash is looked up in the fragment the adapter gives for position 0, so all the
        // named cards must sit on the first page.
        PageFragment page = (PageFragment) archive.pager.getAdapter().instantiateItem(archive.pager, 0);
        List<String> names = new ArrayList<>();
        for (String hash : hashes) {
            View card = page.getIssueFragmentByHash(hash).getView();
            names.add(((TextView) card.findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    /** Without a network the user is warned; a catalogue the backend doesn't have ends in issues_list_not_found. */
    @Test
    public void offlineWarningAndMissingCatalogue() {
        // In a fresh process with no active network, starting the archive raises
        // internet_connection_disable first.
        freshProcess();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With nosuchpub as the publication, the catalogue fetch then ends in
        // issues_list_not_found.
        Dependence.changePubId("nosuchpub");

        final ArchivePhoneActivity archive = Robolectric.buildActivity(ArchivePhoneActivity.class,
                ArchiveTestSupport.splashIntent(ArchivePhoneActivity.class)).setup().get();
        String notFound = archive.getString(R.string.issues_list_not_found);
        waitUntil("the catalogue's failure", () -> alertMessages().contains(notFound));
        // Exactly these two alerts, in this order, and an empty pager.
        assertEquals(Arrays.asList(archive.getString(R.string.internet_connection_disable), notFound), alertMessages());
        assertEquals(0, archive.pager.getAdapter().getCount());
    }

    /**
     * The catalogue's data: the sort direction outlasts the newline after its tag, a
     * publication without issues has no last paid issue, and an issue without a price (one found
     * only on disk), which the catalogue can't be written with, leaves catalogue.xml as it was.
     */
    @Test
    public void catalogueDataOfNewlinesEmptyListsAndMissingPrices() throws Exception {
        freshProcess();
        File local = new File(Dependence.BASE_DIR + "nosuchpub/catalogue.xml");
        local.getParentFile().mkdirs();
        // Every tag of this local catalogue is followed by a newline, and sort_direct must still
        // read as "0" rather than keep the newline.
        Files.write(local.toPath(), "<catalogue>\n<publication id=\"nosuchpub\">\n<sort_direct>0</sort_direct>\n<issue>\n<id>a</id>\n</issue>\n</publication>\n</catalogue>\n"
                .getBytes(StandardCharsets.UTF_8));
        ParseIssuesInfo parser = new ParseIssuesInfo("nosuchpub");
        assertEquals("a", parser.parseXMLInfoAboutPublication(false).get(0).hash);
        assertEquals("0", parser.getSortDirect());

        // A Publication with no issues yields null for its last paid issue instead of throwing.
        assertNull(new Publication().getLastPaidIssue());

        // The first save has an issue with a price; the second adds one with no price and the year
        // Загружено, and the file must still hold the first save's vin2026_03.
        Publication publication = PublicationAPI.getInstance().getPublicationList().get(0);
        IssueInfo saved = new IssueInfo();
        saved.hash = "vin2026_03";
        saved.price = "0";
        publication.getIssuesInfo().add(saved);
        publication.saveToFile();
        IssueInfo onDisk = new IssueInfo();
        onDisk.hash = "vin2024_01";
        onDisk.year = "Загружено";
        publication.getIssuesInfo().add(onDisk);
        publication.saveToFile();
        assertTrue(new String(Files.readAllBytes(new File(Dependence.BASE_DIR + "1u3v/catalogue.xml").toPath()),
                StandardCharsets.UTF_8).contains("<id>vin2026_03</id>"));
    }
}

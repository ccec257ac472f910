/*
 * Tests how the archives choose a publication, and how the magazine list is parsed. On the phone,
 * openMagazinesList starts a separate list activity for a result with request code 2. The test
 * builds that activity, clicks the only row and feeds the result intent back to the archive. On
 * the tablet, the chooser is a dialog fragment found through the fragment manager, and it is also
 * checked across a recreate of the activity. The last two tests parse an indented list written to
 * MAGAZINE_LIST_PATH and check that a refresh from a freshly reset process keeps the known
 * publication.
 */
package com.evvirel.activities;

import static com.evvirel.activities.ArchiveTestSupport.idle;
import static com.evvirel.activities.ArchiveTestSupport.startArchive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.solteto.vinograd.R;
import com.evvirel.archivetablet.MagazineListDialog;
import com.evvirel.publishlikeapi.ParseMagazineList;
import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.utils.Dependence;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 12: the publication choosers the archives open (openMagazinesList) list the publications
 * and hand the choice back. The app starts neither, as it keeps to its one publication.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineListTest {

    /**
     * Builds the row view straight from the adapter with no view to recycle; the cast holds only
     * while each row is a plain TextView.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void phoneListActivityReturnsThePublication() {
        ArchivePhoneActivity archive = startArchive(ArchivePhoneActivity.class).get();
        archive.openMagazinesList();
        // Robolectric records the request instead of starting it; its request code must be 2.
        ShadowActivity.IntentForResult request = shadowOf(archive).getNextStartedActivityForResult();
        assertEquals(MagazineListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);

        ActivityController<MagazineListActivity> controller =
                Robolectric.buildActivity(MagazineListActivity.class, request.intent).setup();
        MagazineListActivity magazines = controller.get();
        ListView list = magazines.getListView();
        assertEquals(1, list.getCount());
        assertEquals("1u3v", row(list, 0));

        // The first visible child is clicked as row 0. Clicking it must finish the list with
        // RESULT_OK and the publication id under "publication".
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(magazines.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(magazines).getResultCode());
        Intent result = shadowOf(magazines).getResultIntent();
        assertEquals("1u3v", result.getStringExtra("publication"));

        // the same publication: the archive stays on its year
        shadowOf(archive).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Lets the archive's result handling run. Because the same publication came back, the year
        // and the page count stay as they were.
        idle();
        assertEquals("2026", archive.getCurrentYear());
        assertEquals(3, archive.pager.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletListDialogHandsOnThePublication() {
        ActivityController<ArchiveTabletActivity> controller = startArchive(ArchiveTabletActivity.class);
        ArchiveTabletActivity archive = controller.get();
        archive.openMagazinesList();
        // The dialog fragment is shown through a fragment transaction, which runs only once the
        // looper is idled.
        idle();

        AlertDialog dialog = chooser(archive);
        assertTrue(dialog.isShowing());
        assertEquals(archive.getString(R.string.choose_magazine), String.valueOf(shadowOf(dialog).getTitle()));
        ListView list = dialog.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals("1u3v", row(list, 0));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("2026", archive.getCurrentYear());

        // the dialog, open through a rotation, hands the choice to the new activity (its drawer closes)
        archive.openMagazinesList();
        idle();
        // recreate() destroys the activity and builds a new one; the fragment manager restores the
        // open dialog, so chooser() finds it in the new instance.
        archive = controller.recreate().get();
        idle();
        // The drawer is opened first so the click can be seen closing it.
        archive.drawerLayout.openDrawer(GravityCompat.START);
        assertTrue(ArchiveTestSupport.drawerOpen(archive));
        list = chooser(archive).findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertFalse(ArchiveTestSupport.drawerOpen(archive));
    }

    /**
     * Returns the dialog of the first MagazineListDialog fragment, or null when none is attached.
     */
    private static AlertDialog chooser(ArchiveTabletActivity archive) {
        for (Fragment f : archive.getSupportFragmentManager().getFragments()) {
            if (f instanceof MagazineListDialog) {
                return (AlertDialog) ((MagazineListDialog) f).getDialog();
            }
        }
        return null;
    }

    /** An indented magazine list (the local copy here) keeps each publication's fields. */
    @Test
    public void indentedMagazineListKeepsTheFields() throws Exception {
        // The newlines and spaces between the tags create whitespace between the elements, which
        // the parser has to pass over without losing any field.
        Files.write(Paths.get(Dependence.MAGAZINE_LIST_PATH), ("<magazines>\n  <publication>\n    <id>1u3v</id>\n"
                + "    <name>Виноград</name>\n    <editor_email>editor@example.org</editor_email>\n  </publication>\n"
                + "</magazines>\n").getBytes(UTF_8));
        Publication publication = ParseMagazineList.parseList().get(0);
        // Joins the three fields with spaces, so a single assertion checks all of them.
        assertEquals("1u3v Виноград editor@example.org",
                publication.hash + " " + publication.name + " " + publication.editor_email);
    }

    /** A magazine list neither fetched nor kept locally leaves the registry as it was. */
    @Test
    public void unreadableMagazineListKeepsThePublications() {
        // freshProcess resets the state held across the process. The first getPublicationList
        // fills the registry, and the refresh that follows may not change it.
        ArchiveHost.freshProcess();
        PublicationAPI.getInstance().getPublicationList();
        PublicationAPI.getInstance().refreshPublicationsList();
        assertEquals("1u3v", PublicationAPI.getInstance().getPublicationList().get(0).hash);
    }
}

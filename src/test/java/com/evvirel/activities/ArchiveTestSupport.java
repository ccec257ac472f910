package com.evvirel.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.core.view.GravityCompat;

import com.evvirel.archive.ArchiveHost;
import com.evvirel.archive.menu.MenuList;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the archive through ArchiveHost and plays the user's taps on the drawer menu.
 */
final class ArchiveTestSupport {

    /** Drawer groups in MenuAdapter order. */
    static final int CONTINUE = 0, YEARS = 1, FAVORITES = 2, EDITOR = 3, HELP = 4, ABOUT = 5, SUBSCRIBE = 6;

    private ArchiveTestSupport() {
    }

    /** The intent SplashActivity.showArchive builds. */
    static Intent splashIntent(Class<? extends BaseArchiveActivity> type) {
        return new Intent().putExtra("pubId", Dependence.PUB_ID)
                .setClass(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Starts the app anew from its launcher (ArchiveHost) and returns the archive the splash opened,
     * once it shows the issues of the current year.
     */
    @SuppressWarnings("unchecked")
    static <T extends BaseArchiveActivity> ActivityController<T> startArchive(Class<T> type) {
        ArchiveHost host = new ArchiveHost();
        assertTrue(type.isInstance(host.start()));
        return (ActivityController<T>) host.archive;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MenuList menu(BaseArchiveActivity activity) {
        return (MenuList) activity.drawerList.getChildAt(0);
    }

    /**
     * Whether the drawer is open once it has settled. The drawer slides as it is drawn
     * (computeScroll), and the host draws no frames, so the frames are played here.
     */
    static boolean drawerOpen(BaseArchiveActivity activity) {
        for (int i = 0; i < 60; i++) {
            ArchiveHost.idle(16);
            activity.drawerLayout.computeScroll();
        }
        return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Opens the drawer with the action bar's home button and taps the row at this flat position of the menu list. */
    static void tapMenuRow(BaseArchiveActivity activity, int flatPosition) {
        if (!drawerOpen(activity)) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(drawerOpen(activity));
        }
        MenuList list = menu(activity);
        View row = list.getChildAt(flatPosition - list.getFirstVisiblePosition());
        list.performItemClick(row, flatPosition, list.getItemIdAtPosition(flatPosition));
        idle();
    }

    static void tapGroup(BaseArchiveActivity activity, int group) {
        MenuList list = menu(activity);
        tapMenuRow(activity, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
    }

    /** Taps the years group when it is closed, then the child row of that year. */
    static void tapYear(BaseArchiveActivity activity, int child) {
        MenuList list = menu(activity);
        if (!list.isGroupExpanded(YEARS)) {
            tapGroup(activity, YEARS);
        }
        tapMenuRow(activity, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(YEARS, child)));
    }

    static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Leaves an issue on disk as a finished download leaves it: the unpacked document
     * (<hash>.fty) and a cached picture of every page; with the media folder when withMedia.
     */
    static void placeDownloadedIssue(String hash, boolean withMedia) throws Exception {
        String dir = Dependence.BASE_DIR + "1u3v/" + hash + "/";
        ContentManager.checkDir(dir + "cache/");
        Files.copy(new File("stubs/data/1u3v/" + hash + "/" + hash + ".pdf").toPath(),
                new File(dir + hash + ".fty").toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (int i = 0; i < 64; i++) {
            new File(dir + "cache/page" + i + ".tmp").createNewFile();
        }
        if (withMedia) {
            ContentManager.checkDir(dir + "media/");
        }
    }
}

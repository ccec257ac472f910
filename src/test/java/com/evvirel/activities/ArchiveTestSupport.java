package com.evvirel.activities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.core.view.GravityCompat;

import com.evvirel.archive.menu.MenuList;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the archive the way the app does (the splash's intent) on a fresh process state, and
 * plays the user's taps on the drawer menu.
 */
final class ArchiveTestSupport {

    /** Drawer groups in MenuAdapter order. */
    static final int CONTINUE = 0, YEARS = 1, FAVORITES = 2, EDITOR = 3, HELP = 4, ABOUT = 5, SUBSCRIBE = 6;

    private ArchiveTestSupport() {
    }

    /**
     * A new process: no issue registry yet, the app's own publication. Statics survive between
     * tests of one JVM, while each test gets new app storage.
     */
    static void freshProcess() throws Exception {
        Field instance = PublicationAPI.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Dependence.changePubId("1u3v");
        Dependence.DEVICE_ID = "";
    }

    /** The intent SplashActivity.showArchive builds. */
    static Intent splashIntent(Class<? extends BaseArchiveActivity> type) {
        return new Intent().putExtra("pubId", Dependence.PUB_ID)
                .setClass(RuntimeEnvironment.getApplication(), type);
    }

    /** Opens the archive and waits for the catalogue to be shown. */
    static <T extends BaseArchiveActivity> ActivityController<T> startArchive(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, splashIntent(type)).setup();
        final T activity = controller.get();
        waitUntil("the catalogue shown", () -> activity.getCurrentYear() != null
                && !PublicationAPI.getInstance().getAllCurrentIssues().isEmpty());
        return controller;
    }

    /** Runs the main looper and lets background threads work until the condition holds (30 s at most). */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MenuList menu(BaseArchiveActivity activity) {
        return (MenuList) activity.drawerList.getChildAt(0);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Whether the drawer is open once it has settled. The drawer slides as it is drawn
     * (computeScroll), and the host draws no frames, so the frames are played here.
     */
    static boolean drawerOpen(BaseArchiveActivity activity) {
        for (int i = 0; i < 60; i++) {
            idleFor(16);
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

    static IssueInfo issue(String hash) {
        return PublicationAPI.getInstance().getIssueById(hash);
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

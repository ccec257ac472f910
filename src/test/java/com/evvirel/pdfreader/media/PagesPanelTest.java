/*
 * Checks the reader's page ribbon by opening it with the menu button, drawing it onto an
 * off-screen canvas and reading back which cached page images were painted and at what x. Taps go
 * straight to the ribbon as a down and up pair at a chosen x. Between steps the main looper is
 * advanced and the ribbon's scroll is stepped, so positions are read only after scrolling has
 * settled. The tests share the activity, reader, panel and ribbon fields that setUp fills for each
 * test.
 */
package com.evvirel.pdfreader.media;

import static com.evvirel.pdfreader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.ReaderTestSupport;
import com.evvirel.pdfreader.ReaderView;
import com.solteto.vinograd.R;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 18: the pages ribbon (menu button over the page -> PagesPanel), its thumbnails read from the
 * issue's cache/ folder, the all/bookmarked tabs and a tap on a thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesPanelTest {

    /**
     * Group 1 is the page number in a drawn cache file name and group 2 its left x, which may be
     * negative when the ribbon is scrolled; "/cache/page3.tmp at (-120.5," gives page 3 at -120.5.
     */
    private static final Pattern THUMBNAIL = Pattern.compile("/cache/page(\\d+)\\.tmp at \\((-?[\\d.]+),");

    private PDFActivity activity;
    private ReaderView reader;
    private PagesPanel panel;
    private PagesRibbon ribbon;

    @Before
    public void setUp() throws Exception {
        // The issue is installed before the reader opens, so the reader finds its files and cache
        // folder on disk.
        ReaderTestSupport.installIssue(ISSUE);
        activity = ReaderTestSupport.openReader(ISSUE).get();
        reader = activity.getReaderView();
        panel = activity.pagesPanel;
        ribbon = panel.pagesRibbon;
    }

    @Test
    public void ribbonShowsTheCachedThumbnailsAndATapJumps() {
        openRibbon();
        Map<Integer, Float> shown = thumbnails();
        // The map is a LinkedHashMap filled in drawing order, so the key order is the
        // left-to-right order in which the thumbnails were painted.
        assertEquals("every page of the narrow issue, left to right", "[0, 1, 2, 3]", shown.keySet().toString());
        // Allows one pixel of rounding between the first thumbnail and the ribbon's left edge.
        assertEquals(0f, shown.get(0), 1f);

        // Aims at the middle of page 3's thumbnail: its left x plus half the preview width.
        tap(shown.get(3) + ribbon.previewWidth / 2f);
        assertEquals(3, reader.getDisplayedViewIndex());
        assertFalse(panel.isVisible);
        assertFalse(activity.getActionBar().isShowing());

        // opened again, the ribbon keeps the current page in sight
        openRibbon();
        shown = thumbnails();
        // Page 3's thumbnail must lie wholly inside the ribbon, from x 0 up to the ribbon's width.
        assertTrue(shown.toString(), shown.get(3) >= 0 && shown.get(3) + ribbon.previewWidth <= ribbon.getWidth());
        tap(shown.get(1) + ribbon.previewWidth / 2f);
        assertEquals(1, reader.getDisplayedViewIndex());
    }

    @Test
    public void bookmarksTabShowsOnlyTheBookmarkedPages() {
        // Page 2 is bookmarked and the reader then returns to page 0, so the bookmarks tab cannot
        // pass just by showing the current page.
        reader.setDisplayedViewIndex(2);
        activity.findViewById(R.id.btnBookmark).performClick();
        reader.setDisplayedViewIndex(0);

        openRibbon();
        activity.findViewById(R.id.btnBookmarks).performClick();
        Map<Integer, Float> shown = thumbnails();
        assertEquals("[2]", shown.keySet().toString());

        tap(shown.get(2) + ribbon.previewWidth / 2f);
        assertEquals(2, reader.getDisplayedViewIndex());

        openRibbon();
        // The all-pages tab brings back every page after the bookmarks filter.
        activity.findViewById(R.id.btnAllPages).performClick();
        assertEquals("[0, 1, 2, 3]", thumbnails().keySet().toString());
    }

    /** In landscape the four thumbnails are narrower than the screen: they start at its left edge. */
    @Test
    @Config(qualifiers = "land")
    public void aShortRibbonStartsAtTheLeftEdge() {
        // Starting on the last page would pull a long ribbon to the right; with a short ribbon the
        // first thumbnail still sits at x 0.
        reader.setDisplayedViewIndex(3);
        openRibbon();
        assertEquals(0f, thumbnails().get(0), 1f);
        // The second click on the menu button closes the panel, so the next openRibbon checks the
        // position on a fresh opening.
        activity.findViewById(R.id.btnMenu).performClick();
        openRibbon();
        assertEquals(0f, thumbnails().get(0), 1f);
    }

    /** A reader window without an action bar: the panel opens, and Back closes it. */
    @Test
    public void panelOpensAndClosesWithoutAnActionBar() {
        ActivityController<PDFActivity> bare = Robolectric.buildActivity(PDFActivity.class, activity.getIntent());
        // The theme is set before setup(), because views are inflated during setup with whatever
        // theme is current at that moment.
        bare.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        activity = bare.setup().get();
        activity.findViewById(R.id.btnMenu).performClick();
        assertTrue(activity.pagesPanel.isVisible);
        activity.onBackPressed();
        assertFalse(activity.pagesPanel.isVisible);
    }

    /** A panel built once the reader shows its content layout holds its own tabs and ribbon. */
    @Test
    public void panelBuiltOverTheShownReader() {
        PagesPanel another = new PagesPanel(activity, reader, PDFActivity.pages);
        // The new panel has exactly one child, and the bookmarks button is found inside it.
        assertEquals(1, another.getChildCount());
        assertNotNull(another.findViewById(R.id.btnBookmarks));
    }

    private void openRibbon() {
        activity.findViewById(R.id.btnMenu).performClick();
        ribbonIdle();
        assertTrue(panel.isVisible);
        assertTrue(activity.getActionBar().isShowing());
    }

    /** Draws the ribbon once its scroll has settled: the cache files it painted and their x. */
    private Map<Integer, Float> thumbnails() {
        // The scroll settles first, since drawing mid-scroll would report positions that are still
        // moving.
        ribbonIdle();
        // The bitmap matches the ribbon's laid-out size; Bitmap.createBitmap throws if the width
        // or height is 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(ribbon.getWidth(), ribbon.getHeight(), Bitmap.Config.ARGB_8888));
        ribbon.draw(canvas);
        Map<Integer, Float> shown = new LinkedHashMap<>();
        // Robolectric's shadow canvas records each draw call as text, and that text is what the
        // pattern scans.
        Matcher m = THUMBNAIL.matcher(shadowOf(canvas).getDescription());
        while (m.find()) {
            shown.put(Integer.valueOf(m.group(1)), Float.valueOf(m.group(2)));
        }
        return shown;
    }

    private void ribbonIdle() {
        // Twenty rounds of 50 ms advance the looper by one second, and calling computeScroll by
        // hand each round steps any scroll the ribbon has started.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ribbon.computeScroll();
        }
    }

    private void tap(float x) {
        long t = SystemClock.uptimeMillis();
        // The up event comes 40 ms after the down at the same point, so the pair reads as a short
        // tap; y 60 is a fixed height inside the ribbon.
        ribbon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 60, 0));
        ribbon.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, 60, 0));
        // The looper runs afterwards, so the page jump and the panel closing have finished before
        // the caller asserts.
        ribbonIdle();
    }
}

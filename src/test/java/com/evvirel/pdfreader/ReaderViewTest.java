/*
 * Opens the reader on an issue installed before each test and checks rendering, swiping, zoom,
 * taps, links, resume position, landscape spreads, tiling and a missing-files case. A page is
 * checked through the bitmap held in the displayed view's mBitmapHolder, read by reflection. The
 * checks count dark pixels and test one pixel near the top for the purple title band. Touches are
 * built as MotionEvents and dispatched straight to the ReaderView, then idle() lets the looper and
 * animations run. Rotation changes qualifiers and reuses the ActivityController, and the reading
 * position is kept in the issue's info.xml.
 */
package com.evvirel.pdfreader;

import static com.evvirel.archive.ArchiveHost.idle;
import static com.evvirel.pdfreader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvirel.activities.PDFActivity;
import com.evvirel.utils.ContentManager;
import com.solteto.vinograd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 17 (read the pages) and job 28 (PDF links): the reader opened on the downloaded issue
 * vin2026_03 (4 pages; page 1 has a purple title band at its top, the others a white top).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderViewTest {

    /**
     * Each test gets a fresh install, which also clears the static PDFActivity.pages map.
     */
    @Before
    public void setUp() throws Exception {
        ReaderTestSupport.installIssue(ISSUE);
    }

    @Test
    public void showsThePdfPagesAndSwipesBetweenThem() {
        PDFActivity activity = ReaderTestSupport.openReader(ISSUE).get();
        ReaderView reader = activity.getReaderView();
        // The adapter holds one entry per page of the four-page issue.
        assertEquals(4, reader.getAdapter().getCount());

        Bitmap first = renderedPage(reader);
        assertTrue("the page shows the PDF's text", darkPixels(first) > 1000);
        // Pixel (5,5) lies inside the band across the top of page 1.
        assertTrue("page 1 starts with its title band", isTitleBand(first.getPixel(5, 5)));

        // A right-to-left drag from x 280 to 40 moves to the next page. The index is zero-based,
        // so index 1 is shown as "2".
        swipe(reader, 280, 40);
        assertEquals(1, reader.getDisplayedViewIndex());
        // tvPageNumber is a private field of the activity, so it is read by reflection.
        TextView pageNumber = ReflectionHelpers.getField(activity, "tvPageNumber");
        assertEquals("the page number follows the swipe", "2", pageNumber.getText().toString());
        Bitmap second = renderedPage(reader);
        assertTrue(darkPixels(second) > 1000);
        assertFalse("page 2 has no title band", isTitleBand(second.getPixel(5, 5)));

        // A left-to-right drag goes back; the second one, made at index 0, must leave the index at
        // 0.
        swipe(reader, 40, 280);
        assertEquals(0, reader.getDisplayedViewIndex());
        swipe(reader, 40, 280);
        assertEquals("no page before the first", 0, reader.getDisplayedViewIndex());

        // Jumps to the last page without a swipe; idle lets it lay out before the swipe that must
        // not move past it.
        reader.setDisplayedViewIndex(3);
        idle(100);
        swipe(reader, 280, 40);
        assertEquals("no page after the last", 3, reader.getDisplayedViewIndex());
    }

    @Test
    public void pinchZoomsThePageAndADragThenPansIt() {
        ReaderView reader = ReaderTestSupport.openReader(ISSUE).get().getReaderView();
        int fittedWidth = renderedPage(reader).getWidth();

        // Spreading the fingers from 180 to 300 px is a ratio of about 1.67, so a scale above 1.2
        // is expected.
        pinch(reader, 180, 300);
        idle(500);
        View page = reader.getDisplayedView();
        assertTrue(reader.mScale > 1.2f);
        assertTrue("the zoomed page overhangs the view", page.getWidth() > reader.getWidth());
        // The sharper bitmap for the new scale arrives after the zoom, so this waits until it is
        // wider than the fitted one.
        ReaderTestSupport.waitFor(() -> renderedPage(reader).getWidth() > fittedWidth);

        int left = page.getLeft();
        // An 80 px drag on a zoomed page must move the page left instead of turning it.
        swipe(reader, 200, 120);
        assertEquals("a drag on a zoomed page pans it", 0, reader.getDisplayedViewIndex());
        assertTrue(page.getLeft() < left);
    }

    @Test
    public void aTapOnAPageOpensNoLink() {
        PDFActivity activity = ReaderTestSupport.openReader(ISSUE).get();
        ReaderView reader = activity.getReaderView();
        renderedPage(reader);

        // NativeRenderer reports no links, so a tap anywhere on the page leaves the reader as it is
        long t = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart at the same point (160,100) make a tap.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 100, 0));
        idle(500);

        // A tap that hit a link would start an activity, show a toast or change the page; none of
        // these may happen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, reader.getDisplayedViewIndex());
        assertFalse(activity.isFinishing());
    }

    /** A telephone link on a device without a dialer, such as a tablet, leaves the reader as it is. */
    @Test
    public void aTelephoneLinkWithoutADialerLeavesTheReader() {
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // for an intent nothing resolves, as on a device without a dialer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PDFActivity activity = ReaderTestSupport.openReader(ISSUE).get();
        // Opens the link directly through OpeningLink. The test passes only if this neither throws
        // nor finishes the activity.
        new OpeningLink(activity, activity.getReaderView()).open(new LinkInfoExternal(0, 0, 1, 1, "tel://+7 900 000-00-00"), new RectF(0, 0, 10, 10));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumesAtTheLastPageKeptInInfoXml() {
        ActivityController<PDFActivity> controller = ReaderTestSupport.openReader(ISSUE);
        ReaderView reader = controller.get().getReaderView();
        // Two next-page swipes bring the index from 0 to 2.
        swipe(reader, 280, 40);
        swipe(reader, 280, 40);
        assertEquals(2, reader.getDisplayedViewIndex());
        // Tearing the activity down through destroy must write the index to info.xml, which is
        // read right after.
        controller.pause().stop().destroy();

        String info = ContentManager.readFile(ReaderTestSupport.issueDir(ISSUE) + "info.xml");
        assertTrue(info, info.contains("<lastPage index=\"2\""));

        // A newly opened reader must start at the index read back from info.xml.
        assertEquals(2, ReaderTestSupport.openReader(ISSUE).get().getReaderView().getDisplayedViewIndex());
    }

    @Test
    public void turningTheDeviceShowsTwoPageSpreadsAtTheSamePlace() {
        ActivityController<PDFActivity> controller = ReaderTestSupport.openReader(ISSUE);
        // One swipe in portrait shows index 1, zero-based page 1.
        swipe(controller.get().getReaderView(), 280, 40);

        // pages 2 and 3 side by side
        ReaderView reader = rotate(controller, "land").getReaderView();
        // In landscape, index i shows page i-1 on the left and page i on the right, zero-based.
        // Portrait page 1 therefore lands at index 2, with page 1 on the left and page 2 on the
        // right.
        assertEquals(2, reader.getDisplayedViewIndex());
        Bitmap spread = renderedPage(reader);
        int half = spread.getWidth() / 2;
        assertTrue("the spread is wider than high", spread.getWidth() > spread.getHeight());
        // Both halves must carry over 500 dark pixels each, one full page per side.
        assertTrue(darkPixels(Bitmap.createBitmap(spread, 0, 0, half, spread.getHeight())) > 500);
        assertTrue(darkPixels(Bitmap.createBitmap(spread, half, 0, half, spread.getHeight())) > 500);

        // the cover alone on the right
        swipe(reader, 40, 440);
        assertEquals(0, reader.getDisplayedViewIndex());
        spread = renderedPage(reader);
        half = spread.getWidth() / 2;
        // At index 0 the left half is empty, with not one dark pixel; the title band appears just
        // inside the right half.
        assertEquals(0, darkPixels(Bitmap.createBitmap(spread, 0, 0, half, spread.getHeight())));
        assertTrue(isTitleBand(spread.getPixel(half + 5, 5)));

        // the last page alone on the left; back in portrait it is the page shown
        swipe(reader, 440, 40);
        swipe(reader, 440, 40);
        // From index 0, two swipes reach index 4, so each landscape swipe moves by two.
        assertEquals(4, reader.getDisplayedViewIndex());
        // Index 4 has zero-based page 3 on its left, and portrait shows that same page.
        assertEquals(3, rotate(controller, "port").getReaderView().getDisplayedViewIndex());
    }

    /** A tile away from the page's corner, as a zoomed page is drawn, shows that part at the asked scale. */
    @Test
    public void aTileShowsItsPartOfThePageAndSpread() throws Exception {
        // Renders from the issue's .fty file without any view. Each comparison draws a whole page,
        // then a tile of the same overall size. The tile's own origin is passed to assertTileOf,
        // which matches it against the whole bitmap at that offset, e.g. (150,0) for the 150x200
        // tile of page 0.
        RenderProxy renderer = new RenderProxy(ReaderTestSupport.issueDir(ISSUE) + ISSUE + ".fty");
        Bitmap page = renderer.drawPage(0, 300, 400, 0, 0, 300, 400);
        assertTileOf(page, 150, 0, renderer.drawPage(0, 300, 400, 150, 0, 150, 200));
        renderer.setMode(false);
        // After setMode(false), index 1 is drawn 600x400, twice the width of a single page.
        Bitmap spread = renderer.drawPage(1, 600, 400, 0, 0, 600, 400);
        assertTileOf(spread, 150, 40, renderer.drawPage(1, 600, 400, 150, 40, 300, 160));
        renderer.onDestroy();
    }

    /**
     * The tile must hold content, at least 101 dark pixels. A pixel differs when its summed
     * channel differences exceed 60, and under 1% may differ: a 150x200 tile allows at most 299.
     */
    private static void assertTileOf(Bitmap whole, int x, int y, Bitmap tile) {
        assertTrue(darkPixels(tile) > 100);
        int differ = 0;
        for (int ty = 0; ty < tile.getHeight(); ty++) {
            for (int tx = 0; tx < tile.getWidth(); tx++) {
                int a = tile.getPixel(tx, ty);
                int b = whole.getPixel(x + tx, y + ty);
                if (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b)) + Math.abs(Color.alpha(a) - Color.alpha(b)) > 60) differ++;
            }
        }
        assertTrue(differ + " pixels differ", differ < tile.getWidth() * tile.getHeight() / 100);
    }

    @Test
    public void anIssueWithoutItsFilesSaysSoAndCloses() {
        // Only ISSUE is installed in setUp, so this issue has no files on disk.
        ActivityController<PDFActivity> controller = ReaderTestSupport.openReader("vin2026_01");
        PDFActivity activity = controller.get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.magazine_files_not_found), shadowOf(alert).getMessage().toString());
        // Confirming the alert must finish the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Setting the qualifiers changes the configuration, and configurationChange then recreates the
     * activity under it.
     */
    private static PDFActivity rotate(ActivityController<PDFActivity> controller, String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // the new activity's window is shown as setup() shows the first one
        controller.visible();
        return controller.get();
    }

    /** The bitmap the displayed page shows, once rendered. */
    static Bitmap renderedPage(ReaderView reader) {
        // Polls until the displayed view has a bitmap, then reads it again for the caller.
        ReaderTestSupport.waitFor(() -> bitmapOf(reader) != null);
        return bitmapOf(reader);
    }

    private static Bitmap bitmapOf(ReaderView reader) {
        View view = reader.getDisplayedView();
        if (view == null) return null;
        // Assumes the holder is present whenever a view is displayed.
        BitmapHolder holder = ReflectionHelpers.getField(view, "mBitmapHolder");
        return holder.getBm();
    }

    private static boolean isTitleBand(int pixel) {
        // Opaque, with strong blue and low green; white fails because its green is 255.
        return Color.alpha(pixel) > 200 && Color.blue(pixel) > 100 && Color.green(pixel) < 80;
    }

    static int darkPixels(Bitmap bm) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y++) {
            for (int x = 0; x < bm.getWidth(); x++) {
                int p = bm.getPixel(x, y);
                // A pixel counts as dark when it is more opaque than not and its channels sum
                // under 300. Mid-grey (100,100,100) sums to exactly 300 and does not count.
                if (Color.alpha(p) > 128 && Color.red(p) + Color.green(p) + Color.blue(p) < 300) n++;
            }
        }
        return n;
    }

    /** A quick one-finger drag across the middle of the view, then the settle animation. */
    static void swipe(View view, float fromX, float toX) {
        // Uses the vertical middle and four evenly spaced moves, e.g. 280 to 40 passes x 220, 160,
        // 100 and 40.
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        // 600 ms lets the settle animation finish before the caller reads the index.
        idle(600);
    }

    /** Two fingers on the middle line, moving apart from one span to another. */
    static void pinch(View view, float fromSpan, float toSpan) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(twoFingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // The second finger comes down with pointer index 1 encoded in the action's pointer-index
        // bits.
        view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        for (int i = 1; i <= 5; i++) {
            // Five even steps, e.g. 180 to 300 gives spans 204, 228, 252, 276 and 300.
            view.dispatchTouchEvent(twoFingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 5));
        }
        // Pointer 1 lifts first, then the final UP is sent with only pointer 0 left.
        view.dispatchTouchEvent(twoFingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        view.dispatchTouchEvent(twoFingers(t, t + 140, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    }

    private static MotionEvent twoFingers(long down, long time, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // With one pointer it sits at the left finger's place. With two, pointer 0 is at the
            // left and pointer 1 at the right, so they stand span apart around cx.
            coords[i].x = count == 1 ? cx - span / 2 : cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}

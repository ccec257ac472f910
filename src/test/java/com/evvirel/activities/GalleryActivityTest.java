/*
 * Tests GalleryActivity under Robolectric, in two ways. The first test starts from the reader: it
 * clicks the gallery button, takes the intent Robolectric recorded instead of launching it, and
 * builds the gallery from that intent. It then polls until the pager has an adapter and sends
 * touch gestures through the doubleTap and drag helpers. Those helpers dispatch MotionEvents and
 * idle the looper between them, so the gallery's handlers run in order. The second test writes one
 * corrupted PNG and one valid PNG into a folder and waits until the pager holds only one page.
 */
package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.evvirel.archive.ArchiveHost;
import com.evvirel.pdfreader.media.MediaIssue;
import com.evvirel.pdfreader.media.panel.GalleryButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Job 27: page 3's gallery button opens the gallery at the first image; a swipe turns to the
     * next image, a double tap zooms, and while zoomed a drag pans the image instead of turning.
     */
    @Test
    public void galleryButtonOpensSwipeableZoomableImages() throws Exception {
        // The issue is fetched before the reader opens; openReader takes a zero-based page index,
        // so 2 here is page 3.
        MediaIssue.download();
        PDFActivity reader = MediaIssue.openReader(2);
        MediaIssue.button(reader, GalleryButton.class).performClick();
        // Robolectric records the intent rather than starting it, so the gallery activity is built
        // by hand from it on the next step.
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("grapes1.png", open.getStringExtra("fileName"));

        // setup() runs the whole start-up sequence (create, start, resume, visible), so the window
        // and its decor view exist when the loop below searches them.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        ViewPager pager = null;
        // The pages arrive asynchronously, so this polls up to 100 rounds of a 20 ms idle plus a
        // 20 ms sleep. It stops as soon as a pager with an adapter is found in the window.
        for (int i = 0; i < 100 && (pager == null || pager.getAdapter() == null); i++) {
            ArchiveHost.idle(20);
            Thread.sleep(20);
            pager = ArchiveHost.find(gallery.getWindow().getDecorView(), ViewPager.class);
        }
        assertNotNull(pager.getAdapter());
        // the previews are left out
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        View decor = gallery.getWindow().getDecorView();
        // Draws the whole window once onto a bitmap of the decor's size, so the pager's pages go
        // through a real draw pass before any touch is sent.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));

        // The first child is kept before the gestures, while the current item is 0, so its scroll
        // offset can be checked after the drag.
        View first = pager.getChildAt(0);
        doubleTap(pager);
        // A drag from 80% to 20% of the width would turn the page if the image were not zoomed.
        // Here the page must stay at 0 and the image's scrollX must move instead.
        drag(pager, 0.8f, 0.2f);
        assertEquals(0, pager.getCurrentItem());
        assertNotEquals(0, first.getScrollX());

        // This second double tap is expected to undo the zoom, because the drag after it has to
        // turn to page 1.
        doubleTap(pager);
        drag(pager, 0.9f, 0.1f);
        assertEquals(1, pager.getCurrentItem());
    }

    /** Job 27: an image whose pixel data is spoilt behind a sound header is skipped, the others show. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryShowsTheImagesBesideASpoiltOne() throws Exception {
        // The folder sits in the app's files directory and is later handed to the gallery under
        // the "url" extra.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery");
        dir.mkdirs();
        BufferedImage big = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        // Each pixel gets a distinct value from its position, so the PNG cannot compress to a few
        // bytes; for example, pixel (10, 20) gets 10*31 + 20*17 = 650.
        for (int x = 0; x < 1200; x++) for (int y = 0; y < 1200; y++) big.setRGB(x, y, x * 31 + y * 17);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(big, "png", png);
        byte[] spoilt = png.toByteArray();
        // XORs each byte from the middle up to 20 bytes before the end with 0x5a. The header and
        // the first half stay readable while the pixel data no longer decodes; for a 10000-byte
        // file, bytes 5000 to 9979 are flipped.
        for (int i = spoilt.length / 2; i < spoilt.length - 20; i++) spoilt[i] ^= 0x5a;
        Files.write(new File(dir, "a.png").toPath(), spoilt);
        // b.png is a valid 100 by 100 image, so it is the only one that should become a page.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));

        Intent open = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("url", dir.getPath());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        // A count of exactly 1 shows that a.png was skipped and b.png was kept.
        ArchiveHost.waitUntil("the gallery's pages", () -> {
            ViewPager pager = ArchiveHost.find(gallery.getWindow().getDecorView(), ViewPager.class);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 1;
        });
    }

    /**
     * Two down/up taps at the view's centre, each held about 20 ms, with about 50 ms between the
     * taps. The final 500 ms idle lets whatever the double tap posted to the looper run before the
     * next gesture.
     */
    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (int i = 0; i < 2; i++) {
            // Each tap has its own down time; its ACTION_UP reuses that down time with a later
            // event time, as a real tap would.
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            ArchiveHost.idle(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            ArchiveHost.idle(50);
        }
        ArchiveHost.idle(500);
    }

    /** A slow horizontal drag from one share of the width to another. */
    private static void drag(View view, float from, float to) {
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Moves are sent in ten steps, about 30 ms apart, rather than as one jump. With from 0.8
        // and to 0.2 on a 1000 px view, step 5 lands at 1000 * (0.8 - 0.6 * 5 / 10) = 500 px.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            ArchiveHost.idle(30);
            float x = view.getWidth() * (from + (to - from) * i / 10);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ArchiveHost.idle(30);
        // The finger lifts exactly at the target share of the width, and the long idle lets the
        // pager settle on its final item before the assertions.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
        ArchiveHost.idle(1000);
    }
}

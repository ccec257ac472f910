/*
 * Tests the launcher's splash on a phone and on a tablet. Before each test the process state is
 * reset. ANDROID_ID is then set in secure settings, the splash is launched, and followSplash
 * advances time to the intent the splash starts. The tests check the 4000 ms scale animation,
 * which archive class is started, the pubId extra, the device id and that the splash is finishing.
 * The archive is then built from the intent, and the test waits until its pager has pages titled
 * with the year.
 */
package com.evvirel.activities;

import static com.evvirel.archive.ArchiveHost.followSplash;
import static com.evvirel.archive.ArchiveHost.freshProcess;
import static com.evvirel.archive.ArchiveHost.launchSplash;
import static com.evvirel.archive.ArchiveHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.solteto.vinograd.R;
import com.evvirel.utils.Dependence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: the launcher's splash zooms, sets the device id, opens the archive of the device type and closes. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resets state kept across the process, such as Dependence.DEVICE_ID, so no test sees
        // values left by another.
        freshProcess();
    }

    @Test
    public void phoneSplashZoomsThenOpensThePhoneArchive() {
        // The id must be in secure settings before launch, because the splash reads it while it
        // starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        // Taken before launch, so the check below can show that the archive was started no earlier
        // than 4000 ms after it.
        long launched = SystemClock.uptimeMillis();
        Activity splash = launchSplash();

        // The first animation on the splash layout must be the scale animation.
        Animation zoom = shadowOf((View) splash.findViewById(R.id.rlSplash)).getAnimations().get(0);
        assertTrue(zoom instanceof ScaleAnimation);
        assertEquals(4000, zoom.getDuration());

        // the archive opens once the zoom has ended
        Intent next = followSplash(splash);
        // followSplash moves the clock forward; an elapsed time of at least 4000 ms means the
        // archive was not started before the zoom ended.
        assertTrue(SystemClock.uptimeMillis() - launched >= 4000);
        assertEquals(ArchivePhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1u3v", next.getStringExtra("pubId"));
        assertEquals("a1b2c3d4e5f60789", Dependence.DEVICE_ID);
        assertTrue(splash.isFinishing());

        final ArchivePhoneActivity archive = Robolectric.buildActivity(ArchivePhoneActivity.class, next).setup().get();
        // The archive loads its years asynchronously, so the title is checked only once the pager
        // has a page.
        waitUntil("the archive's first year", () -> archive.pager.getAdapter().getCount() > 0);
        assertEquals("2026", archive.getActionBar().getTitle());
    }

    /** A tablet (smallest width 600 dp and more); a device without ANDROID_ID gets the serial number. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSplashOpensTheTabletArchive() {
        // An empty ANDROID_ID counts as missing, so DEVICE_ID falls back to Build.SERIAL.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "");
        Activity splash = launchSplash();
        Intent next = followSplash(splash);
        assertEquals(ArchiveTabletActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Build.SERIAL, Dependence.DEVICE_ID);
        assertTrue(splash.isFinishing());

        final ArchiveTabletActivity archive = Robolectric.buildActivity(ArchiveTabletActivity.class, next).setup().get();
        // The tablet archive fills its pager asynchronously too.
        waitUntil("the archive's first page of cards", () -> archive.pager.getAdapter().getCount() > 0);
        assertEquals("2026", archive.getActionBar().getTitle());
    }
}

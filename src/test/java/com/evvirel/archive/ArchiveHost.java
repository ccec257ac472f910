package com.evvirel.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.activities.SplashActivity;
import com.evvirel.archive.download.services.ArchiveDownloadServices;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.solteto.vinograd.host.Backend;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the launcher and the system for the archive tests: starts the app from SplashActivity,
 * hands every queued start of ArchiveDownloadServices to one service instance (the system keeps
 * a started service alive), runs the main looper and waits for the background threads.
 */
public class ArchiveHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Every command the download service got, in order. */
    public final List<Intent> serviceCommands = new ArrayList<>();
    /** The archive activity start() opened. */
    public ActivityController<? extends BaseArchiveActivity> archive;
    private ServiceController<ArchiveDownloadServices> service;
    private int startId;

    /** A new process: see freshProcess. */
    public ArchiveHost() {
        freshProcess();
    }

    /**
     * A new process starts without the statics an earlier test in this JVM left behind: the
     * publication registry, the current publication and the device id. Each test gets new app storage.
     */
    public static void freshProcess() {
        try {
            Field instance = PublicationAPI.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Dependence.changePubId("1u3v");
        Dependence.DEVICE_ID = "";
    }

    /** Launches SplashActivity as the launcher does. */
    public static Activity launchSplash() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** Runs the splash's zoom until it starts the next activity; returns that intent. */
    public static Intent followSplash(Activity splash) {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            fail("the splash started no activity");
        }
        return next;
    }

    /**
     * Launches the app as its launcher does and follows the splash to the archive; returns once
     * the issues of the current year are shown.
     */
    public BaseArchiveActivity start() {
        Intent next = followSplash(launchSplash());
        Class<? extends BaseArchiveActivity> type;
        try {
            type = Class.forName(next.getComponent().getClassName()).asSubclass(BaseArchiveActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        this.archive = Robolectric.buildActivity(type, next).setup();
        final BaseArchiveActivity archive = this.archive.get();
        waitUntil("the issues and their covers", 30000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                List<IssueInfo> issues = PublicationAPI.getInstance().getAllCurrentIssues();
                for (IssueInfo issue : issues) {
                    if (!new File(Dependence.COVER_DIR + "/" + issue.hash).isFile()) {
                        return false;
                    }
                }
                return !issues.isEmpty() && new File(Dependence.BASE_DIR + "1u3v/preview").isDirectory()
                        && find(archive, com.solteto.vinograd.R.id.progressBarDownload, issues.get(0).hash) != null;
            }
        });
        return archive;
    }

    /**
     * The process ends: the archive closes and the commands the service had not taken yet are
     * lost. A new ArchiveHost then starts the app anew with the files left on disk.
     */
    public void endProcess() {
        archive.pause().stop().destroy();
        shadowOf(app).clearStartedServices();
    }

    /**
     * The system ends the process behind the archive and later brings the archive back from its
     * saved state; the statics of these classes start anew, as in a new process.
     */
    public BaseArchiveActivity comeBackAfterTheProcessEnded(Class<?>... fresh) throws Exception {
        Bundle state = new Bundle();
        archive.pause().stop().saveInstanceState(state).destroy();
        shadowOf(app).clearStartedServices();
        freshProcess();
        for (Class<?> type : fresh) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        archive = Robolectric.buildActivity(archive.get().getClass(), archive.getIntent()).setup(state);
        step();
        return archive.get();
    }

    public static IssueInfo issue(String hash) {
        return PublicationAPI.getInstance().getIssueById(hash);
    }

    /** The folder of the issue's files, BASE_DIR/1u3v/<hash>/. */
    public static File issueDir(String hash) {
        return new File(Dependence.BASE_DIR + "1u3v/" + hash);
    }

    /**
     * Hands the queued starts of the download service to it, in order, as the system does: each
     * straight to onStartCommand on the main thread, with nothing run in between.
     */
    public void pumpServices() {
        while (shadowOf(app).peekNextStartedService() != null) {
            deliverNext();
        }
    }

    private void deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent.getComponent() == null
                || !ArchiveDownloadServices.class.getName().equals(intent.getComponent().getClassName())) {
            // meant for another service
            return;
        }
        if (service == null) {
            service = Robolectric.buildService(ArchiveDownloadServices.class, intent).create();
        }
        serviceCommands.add(intent);
        service.get().onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs the app and the service until a command of this type is queued for the service, and
     * leaves it queued.
     */
    public void runUntilQueued(final int type) {
        waitUntil("a queued command of type " + type, 30000, null, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Intent next;
                while ((next = shadowOf(app).peekNextStartedService()) != null) {
                    if (next.getIntExtra("type", -1) == type) {
                        return true;
                    }
                    deliverNext();
                }
                return false;
            }
        });
    }

    /** Runs the main looper a little (its clock too) and the service. */
    public void step() {
        pumpServices();
        idle(20);
        pumpServices();
    }

    public void waitUntil(String what, long timeoutMillis, BooleanSupplier done) {
        waitUntil(what, timeoutMillis, this, done);
    }

    /** Runs the main looper and lets background threads work until the condition holds (30 s at most). */
    public static void waitUntil(String what, BooleanSupplier done) {
        waitUntil(what, 30000, null, done);
    }

    /** The wait loop; with a host, its service gets the queued commands at each turn. */
    private static void waitUntil(String what, long timeoutMillis, ArchiveHost pump, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (pump != null) {
                pump.pumpServices();
            }
            if (done.getAsBoolean()) {
                return;
            }
            idle(20);
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, its clock this far ahead. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void waitForStatus(final String hash, int status) {
        final int wanted = status;
        waitUntil(hash + " at status " + status, 30000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return issue(hash).getStatusOfIssue() == wanted;
            }
        });
        // the service sets the status, then its broadcast reaches the archive
        step();
    }

    /** Lets the app work for a while without waiting for anything in particular. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view with this id whose tag is the issue's hash (the issue's page or card). */
    public static View find(Activity activity, int id, String hash) {
        return find(activity.getWindow().getDecorView(), id, hash);
    }

    private static View find(View view, int id, String hash) {
        if (view.getId() == id && hash.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, hash);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this type in the tree. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The backend stand-in's server, for a test that plays another backend answer. */
    public static HttpsServer backend() {
        HttpsServer server = Backend.server();
        assertNotNull("the backend stand-in runs in another class loader of this JVM, so this test can't "
                + "change its answers", server);
        return server;
    }

    /**
     * Runs the actions while the backend holds its answer to the issue zip's request, then hands
     * their commands to the service and drops the request unanswered: a command that comes with
     * the download finds the transfer still waiting for its first byte.
     */
    public void withTheZipHeld(Runnable actions) {
        HttpsServer server = backend();
        final CountDownLatch taken = new CountDownLatch(1);
        server.createContext("/v2/reader.api.php", ex -> {
            try {
                taken.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.close();
        });
        try {
            actions.run();
            step();
        } finally {
            taken.countDown();
            server.removeContext("/v2/reader.api.php");
        }
    }

    /**
     * Runs the actions while the backend answers its requests of this type with these bytes (null:
     * an error), counting them, and the others as usual.
     */
    public static void withTheAnswer(String type, byte[] body, AtomicInteger answered, Runnable actions) {
        HttpsServer server = backend();
        server.createContext("/v2/", ex -> {
            if (!ex.getRequestURI().getQuery().contains("type=" + type)) {
                try {
                    Method handle = Backend.class.getDeclaredMethod("handle", HttpExchange.class);
                    handle.setAccessible(true);
                    handle.invoke(null, ex);
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
                return;
            }
            ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
            answered.incrementAndGet();
        });
        try {
            actions.run();
        } finally {
            server.removeContext("/v2/");
        }
    }

    /** A finger on the view, held past the long press time; the service gets nothing meanwhile. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(view, down, MotionEvent.ACTION_UP);
    }

    /** Phone: a long press on the issue's cover, then OK in the dialog that asks. */
    public void deleteByLongPress(Activity activity, String hash) {
        longPress(find(activity, com.solteto.vinograd.R.id.issueImageView, hash));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.solteto.vinograd.R.string.delete_issue),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog hands the click on through the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two quick taps. */
    public void doubleTap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN);
        idle(50);
        touch(view, down, MotionEvent.ACTION_UP);
        idle(100);
        long second = SystemClock.uptimeMillis();
        touch(view, second, MotionEvent.ACTION_DOWN);
        idle(50);
        touch(view, second, MotionEvent.ACTION_UP);
        step();
    }

    /** One tap, confirmed once no second tap follows. */
    public void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN);
        idle(50);
        touch(view, down, MotionEvent.ACTION_UP);
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
        step();
    }

    private static void touch(View view, long downTime, int action) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

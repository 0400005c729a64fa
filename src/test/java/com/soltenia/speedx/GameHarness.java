/*
 * Test helpers that stand in for the device and the window under Robolectric: they start
 * StandInServer, launch GameActivity, fire the surface callbacks and move time. Time only moves
 * through step, which advances the main looper's clock by 30 ms and then waits until the
 * renderer's lastTime has caught up, so each frame sees the new time. frames adds a round trip
 * through the GL thread after each step, so queued GL work has run before the test looks at any
 * state. field reads private fields anywhere in a class's hierarchy and turns reflection failures
 * into AssertionError.
 */
package com.soltenia.speedx;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.norlania.speedx3d.R;
import com.soltenia.speedx.server.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part for tests: the device id, the stand-in server, the game screen with its GL surface, time passing. */
public final class GameHarness {
    private GameHarness() {}

    /** Starts the stand-in server on this machine and points the game's addresses at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer();
        // start returns the base address that all the game's addresses below are built from.
        String base = server.start();
        // Must be set before GameActivity is launched, so the game uses these addresses.
        System.setProperty("speedx.backend_uri", base);
        System.setProperty("speedx.update_uri", base + StandInServer.UPDATE_PATH);
        System.setProperty("speedx.ad_service", base + StandInServer.AD_PATH);
        return server;
    }

    /** The device's ANDROID_ID, which a phone has. */
    public static void setDeviceId() {
        // A fixed id, so every run sees the same device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d3f0a1b2c4e6f70");
    }

    /** Starts GameActivity as the launcher does, creates its window surface and lets the first frames run. */
    public static GameActivity startGame() {
        setDeviceId();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Frames only wait for drawing once hasSurface is true, so the surface is created before
        // the first frames.
        createSurface((SurfaceView) activity.findViewById(R.id.glsurface));
        frames(activity, 5);
        return activity;
    }

    /** The window system's part: the SurfaceHolder callbacks a real window fires. */
    public static void createSurface(SurfaceView surface) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Loops over a copy, so a callback that adds or removes callbacks cannot disturb the loop.
        for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            cb.surfaceCreated(holder);
            // The surface is reported as 800 by 480; touch coordinates in the tests are relative
            // to this size.
            cb.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Class<?> c = owner.getClass();
            // Walks up from the runtime class, so a field in a subclass hides one of the same name
            // in a superclass.
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    // The cast is unchecked, so a wrong type only fails where the caller uses the
                    // value.
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static RendererIf renderer(GameActivity activity) {
        return field(activity, "renderer");
    }

    /** Runs r on the GL thread and waits for it; the UI thread's tasks run meanwhile. */
    public static void onGl(GameActivity activity, Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-slot array carries the GL thread's failure out of the lambda to the waiting test
        // thread.
        final Throwable[] error = new Throwable[1];
        com.soltenia.glu.view.GLSurfaceView surface = (com.soltenia.glu.view.GLSurfaceView) activity.findViewById(R.id.glsurface);
        surface.queueEvent(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // Waits at most 1000 times 10 ms, 10 s, idling the main looper between waits in case
            // the GL event needs the UI thread.
            for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A count still above zero means the wait timed out.
        if (done.getCount() > 0) {
            throw new AssertionError("GL thread did not run the event");
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    /** Moves the clock 30 ms at a time until the condition holds, 400 steps at most. */
    public static void framesUntil(GameActivity activity, BooleanSupplier condition) {
        // 400 steps of 30 ms, at most 12 s of game time; the caller checks the condition itself
        // afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            frames(activity, 1);
        }
    }

    /** Moves the clock 30 ms n times, a frame drawn at each step, meeting the GL thread after each. */
    public static void frames(GameActivity activity, int n) {
        for (int i = 0; i < n; i++) {
            step(activity);
            // The empty event runs only after the GL thread has drawn its current frame, so
            // returning here means that frame is done.
            onGl(activity, () -> { });
        }
    }

    /**
     * Moves the clock 30 ms and, while the surface draws, waits for a frame at the new time: the
     * game clock skips gaps of 200 ms, and queued events run before the next frame.
     */
    public static void step(GameActivity activity) {
        View surface = activity.findViewById(R.id.glsurface);
        // idleFor moves the looper's clock 30 ms forward and runs the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        long now = SystemClock.uptimeMillis();
        // Stops waiting when the surface is paused or gone, since no frame would come; otherwise
        // waits at most 2000 times 2 ms, 4 s.
        for (int j = 0; j < 2000 && !GameHarness.<Boolean>field(surface, "paused")
                && GameHarness.<Boolean>field(surface, "hasSurface")
                && GameHarness.<Long>field(renderer(activity), "lastTime") < now; j++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

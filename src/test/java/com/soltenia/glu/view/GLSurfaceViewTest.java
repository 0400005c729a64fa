package com.soltenia.glu.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.soltenia.speedx.GameHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceViewTest {

    /** Logs each call; a call on another thread than the first is logged as "wrong thread". */
    private static class Recorder implements GLSurfaceView.Renderer2 {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        volatile Thread thread;

        void log(String call) {
            if (thread == null) {
                thread = Thread.currentThread();
            }
            calls.add(thread == Thread.currentThread() ? call : "wrong thread");
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            log(gl != null && config != null ? "created" : "created without GL");
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            log("changed " + width + "x" + height);
        }

        public void onDrawFrame(GL10 gl) {
            log("draw");
        }

        public void onPreSwap() {
            log("preSwap");
        }

        public void onPause() {
            log("pause");
        }

        public void onPaused() {
            log("paused");
        }

        public void onResume() {
            log("resume");
        }

        List<String> since(int from) {
            return new ArrayList<String>(calls).subList(from, calls.size());
        }

        void awaitDraws(int from, int n) throws InterruptedException {
            for (int i = 0; i < 500 && Collections.frequency(since(from), "draw") < n; i++) {
                Thread.sleep(10);
            }
            assertTrue("frames drawn", Collections.frequency(since(from), "draw") >= n);
        }
    }

    private static void runOnGlThread(GLSurfaceView view, Recorder r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            r.log("event");
            done.countDown();
        });
        assertTrue("queued event runs", done.await(5, TimeUnit.SECONDS));
    }

    private static void assertPreSwapAfterEachFrame(List<String> calls) {
        for (int i = 0; i + 1 < calls.size(); i++) {
            if (calls.get(i).equals("draw")) {
                assertEquals(calls.toString(), "preSwap", calls.get(i + 1));
            }
        }
    }

    @Test
    public void drivesRendererThroughItsLifeOnItsOwnThread() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        GLSurfaceView view = new GLSurfaceView(controller.get());
        controller.get().setContentView(view);
        Recorder r = new Recorder();
        view.setRenderer(r);

        runOnGlThread(view, r);
        assertEquals("nothing is drawn without a surface", Arrays.asList("event"), r.since(0));
        assertNotSame(Thread.currentThread(), r.thread);

        view.onResume(); // the activity's first resume
        GameHarness.createSurface(view);
        r.awaitDraws(0, 3);
        List<String> frames = r.since(0);
        assertEquals(Arrays.asList("event", "resume", "created", "changed 800x480", "draw", "preSwap", "draw", "preSwap"),
                frames.subList(0, 8));
        assertPreSwapAfterEachFrame(frames);

        view.onPause();
        int paused = r.calls.size();
        assertEquals(Arrays.asList("pause", "paused"), r.since(paused - 2));
        runOnGlThread(view, r);
        runOnGlThread(view, r);
        assertEquals("no frame while paused", Arrays.asList("event", "event"), r.since(paused));

        view.onResume();
        r.awaitDraws(paused, 2);
        List<String> resumed = r.since(paused + 2);
        assertEquals(Arrays.asList("resume", "draw", "preSwap"), resumed.subList(0, 3));
        assertPreSwapAfterEachFrame(resumed);

        int rotated = r.calls.size();
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 480, 800);
        }
        r.awaitDraws(rotated, 2);
        List<String> changed = r.since(rotated);
        assertFalse("the context is kept", changed.contains("created"));
        int at = changed.indexOf("changed 480x800");
        assertTrue(changed.toString(), at >= 0);
        assertEquals("draw", changed.get(at + 1));
        assertFalse(changed.contains("wrong thread"));

        controller.pause().stop().destroy();
        assertFalse("the GL thread ends with the view", r.thread.isAlive());
    }
}

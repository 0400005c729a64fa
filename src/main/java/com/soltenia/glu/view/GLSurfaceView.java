/*
 * Runs a GL render loop on its own thread behind a SurfaceView. The UI thread only sets flags
 * under lock and notifies. GLThread wakes, copies what it needs out of the lock and acts outside
 * it: it runs a queued event, tells the renderer it is paused or resumed, destroys the EGL surface
 * when the window's surface is gone, or draws a frame. onPause and surfaceDestroyed wait on the
 * same lock until the GL thread reports back through rendererPaused and windowSurface, so the UI
 * thread does not return while GL still uses what it is giving up. setRenderer starts the thread,
 * and detaching from the window ends it.
 */
package com.soltenia.glu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface view with its own GL thread: it sets up EGL, calls the renderer for each frame and runs
 * queued events between frames. The activity forwards its onPause/onResume.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Renderer called on the GL thread. onPreSwap follows every onDrawFrame, just before the
     * buffers are swapped; onPause and then onPaused run when the view is paused, onResume when
     * it is resumed.
     */
    public interface Renderer2 {
        /**
         * Called again after a lost context, with the new context's gl, so resources made here are
         * made again.
         */
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        void onSurfaceChanged(GL10 gl, int width, int height);
        void onDrawFrame(GL10 gl);
        void onPreSwap();
        void onPause();
        void onPaused();
        void onResume();
    }

    /**
     * Shortest frame time in safe mode (at most 30 frames a second).
     */
    private static final long SAFE_MODE_FRAME_NS = 33000000L;

    /**
     * Asks only for a 16-bit depth buffer; the first matching config that EGL returns is used.
     */
    private static final int[] CONFIG_SPEC = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };

    // All fields below are guarded by lock, except safeMode.
    private final Object lock = new Object();
    /**
     * Run in the order queued, one per loop pass, ahead of any pause, resume or frame, and even
     * while paused or without a surface.
     */
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();
    private Renderer2 renderer;
    /**
     * Cleared by onDetachedFromWindow; the loop ends once this no longer points at it.
     */
    private GLThread thread;
    /**
     * Set while the holder has a surface; the loop draws only while it is set.
     */
    private boolean hasSurface;
    /**
     * True from when the loop picks a frame until releaseSurface; surfaceDestroyed waits for it to
     * drop.
     */
    private boolean windowSurface;
    // The view starts paused, so the renderer's onResume also runs for the view's first onResume.
    private boolean paused = true;
    /**
     * What the renderer was last told; the loop sends onPause or onResume while this differs from
     * paused, and onPause waits for it to become true.
     */
    private boolean rendererPaused = true;
    /**
     * Set by surfaceChanged and taken by the next frame, which then calls onSurfaceChanged with
     * the size copied under the lock.
     */
    private boolean sizeChanged;
    private int width;
    private int height;
    /**
     * Volatile instead of locked, so a write from any thread is seen on the GL thread's next
     * frame.
     */
    private volatile boolean safeMode;

    public GLSurfaceView(Context context) {
        super(context);
        init();
    }

    public GLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Gets surfaceCreated, surfaceChanged and surfaceDestroyed from the holder.
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Sets the renderer and starts the GL thread; call once.
     */
    public void setRenderer(Renderer2 renderer) {
        this.renderer = renderer;
        thread = new GLThread();
        thread.start();
    }

    /**
     * Runs r on the GL thread before the next frame.
     */
    public void queueEvent(Runnable r) {
        synchronized (lock) {
            events.add(r);
            // Wakes the GL thread if it is waiting with nothing to do.
            lock.notifyAll();
        }
    }

    /**
     * Safe mode caps the frame rate at 30 frames a second (the menus on large surfaces); it is
     * set on every frame, so it only stores the flag.
     */
    public void setSafeModeEnabled(boolean enabled) {
        safeMode = enabled;
    }

    /**
     * Pauses rendering; returns once the renderer has had onPause and onPaused.
     */
    public void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
            // There is no wait once the thread is gone, since nothing would answer; after a detach
            // this returns at once.
            while (thread != null && thread.isAlive() && !rendererPaused) {
                waitLock();
            }
        }
    }

    public void onResume() {
        synchronized (lock) {
            // The loop sees paused != rendererPaused and calls the renderer's onResume before
            // drawing again.
            paused = false;
            lock.notifyAll();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = true;
            lock.notifyAll();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            // Even the same size sets this flag, so onSurfaceChanged runs again.
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    /**
     * Returns once the GL thread no longer draws into the surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = false;
            lock.notifyAll();
            // The GL thread clears windowSurface in releaseSurface, after destroying its EGL
            // surface.
            while (thread != null && thread.isAlive() && windowSurface) {
                waitLock();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        GLThread t;
        synchronized (lock) {
            t = thread;
            // Clearing thread under the lock is what stops the loop, which checks it each time it
            // wakes.
            thread = null;
            lock.notifyAll();
        }
        if (t != null) {
            try {
                // Waits until run's finally block has released the surface, the context and the
                // display.
                t.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
        super.onDetachedFromWindow();
    }

    private void waitLock() {
        try {
            // Every caller loops on its own condition, since notifyAll wakes every waiter whatever
            // changed.
            lock.wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private class GLThread extends Thread {
        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface surface;

        GLThread() {
            super("GLThread");
        }

        @Override
        public void run() {
            // The display and config are set up on this thread; the context and surface are only
            // made when the first frame is due.
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(display, CONFIG_SPEC, configs, 1, new int[1]);
            config = configs[0];
            // The finally block frees EGL however the loop ends, whether by return or by an
            // exception from the renderer.
            try {
                loop();
            } finally {
                releaseSurface();
                if (context != null) {
                    egl.eglDestroyContext(display, context);
                }
                egl.eglTerminate(display);
            }
        }

        /**
         * Each pass picks one job under the lock, in this priority order: stop, queued event,
         * pause change, surface release, frame. With none, it waits. The job runs after the lock
         * is released, so the UI thread can set flags in the meantime.
         */
        private void loop() {
            // The GL of the current context; kept across passes and replaced when a new context is
            // made.
            GL10 gl = null;
            while (true) {
                Runnable event = null;
                boolean pause = false, resume = false, release = false, changed = false;
                int w = 0, h = 0;
                synchronized (lock) {
                    while (true) {
                        if (thread != this) {
                            return;
                        }
                        if (!events.isEmpty()) {
                            event = events.remove(0);
                            break;
                        }
                        // Pause and resume are handled only once the event queue is empty.
                        if (paused != rendererPaused) {
                            pause = paused;
                            resume = !paused;
                            break;
                        }
                        // The surface is released before a frame is tried on a window that is
                        // gone.
                        if (!hasSurface && surface != null) {
                            release = true;
                            break;
                        }
                        // A zero width or height means surfaceChanged has not come yet, so nothing
                        // is drawn.
                        if (!paused && hasSurface && width > 0 && height > 0) {
                            changed = sizeChanged;
                            sizeChanged = false;
                            w = width;
                            h = height;
                            // Set under the lock before drawing, so surfaceDestroyed, which waits
                            // for it to be false, cannot return while this frame uses the surface.
                            windowSurface = true;
                            break;
                        }
                        waitLock();
                    }
                }
                if (event != null) {
                    event.run();
                } else if (pause || resume) {
                    if (pause) {
                        renderer.onPause();
                        renderer.onPaused();
                    } else {
                        renderer.onResume();
                    }
                    // rendererPaused only changes after the renderer's calls return, and onPause
                    // waits for that change.
                    synchronized (lock) {
                        rendererPaused = pause;
                        lock.notifyAll();
                    }
                } else if (release) {
                    releaseSurface();
                } else {
                    final long start = System.nanoTime();
                    // On the first frame, or the first after a release or a lost context, a new
                    // EGL surface is made. A new context is made only when none is kept, so a
                    // surface change alone keeps the context's textures.
                    if (surface == null) {
                        boolean created = context == null;
                        if (created) {
                            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
                            gl = (GL10) context.getGL();
                        }
                        surface = egl.eglCreateWindowSurface(display, config, getHolder(), null);
                        egl.eglMakeCurrent(display, surface, surface, context);
                        if (created) {
                            // Only for a new context; a new surface on the old context goes
                            // straight to onSurfaceChanged.
                            renderer.onSurfaceCreated(gl, config);
                        }
                        changed = true;
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(gl, w, h);
                    }
                    renderer.onDrawFrame(gl);
                    renderer.onPreSwap();
                    // Any other swap failure is ignored, and the next frame swaps again.
                    if (!egl.eglSwapBuffers(display, surface) && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
                        // a new context brings onSurfaceCreated again
                        releaseSurface();
                        egl.eglDestroyContext(display, context);
                        context = null;
                    }
                    // Example: a frame that took 20 ms leaves rest = 33 - 20 = 13 ms, slept as 13
                    // ms and 0 ns; a frame longer than 33 ms does not sleep at all.
                    final long rest = SAFE_MODE_FRAME_NS - (System.nanoTime() - start);
                    if (safeMode && rest > 0) {
                        try {
                            Thread.sleep(rest / 1000000L, (int) (rest % 1000000L));
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop, and run's finally block then frees EGL.
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Unbinds the context before destroying the surface, and always clears windowSurface, so a
         * waiting surfaceDestroyed returns even when no surface existed.
         */
        private void releaseSurface() {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                surface = null;
            }
            synchronized (lock) {
                windowSurface = false;
                lock.notifyAll();
            }
        }
    }
}

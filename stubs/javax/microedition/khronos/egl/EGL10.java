/*
 * GPU stand-in for tests and runs under Robolectric, which has no EGL: takes the place of
 * Android's EGL10 (javax.* classes are never instrumented, so the first on the class path is
 * used), with the members the game calls. EGLContext.getEGL() gives the display that answers.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Declares only part of Android's EGL10, so code calling its other members, such as
 * eglQuerySurface or eglGetCurrentContext, will not compile against this stub.
 */
public interface EGL10 extends EGL {
    int EGL_SUCCESS = 0x3000;
    int EGL_ALPHA_SIZE = 0x3021;
    int EGL_BLUE_SIZE = 0x3022;
    int EGL_GREEN_SIZE = 0x3023;
    int EGL_RED_SIZE = 0x3024;
    int EGL_DEPTH_SIZE = 0x3025;
    int EGL_SURFACE_TYPE = 0x3033;
    int EGL_NONE = 0x3038;
    int EGL_HEIGHT = 0x3056;
    int EGL_WIDTH = 0x3057;
    int EGL_PBUFFER_BIT = 0x0001;
    int EGL_WINDOW_BIT = 0x0004;

    Object EGL_DEFAULT_DISPLAY = null;
    EGLContext EGL_NO_CONTEXT = new EGLContext() {
        @Override
        public GL getGL() {
            return null;
        }
    };
    EGLSurface EGL_NO_SURFACE = new EGLSurface() {
    };

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList);

    EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglTerminate(EGLDisplay display);

    int eglGetError();
}

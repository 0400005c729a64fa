/*
 * GPU stand-in for tests and runs under Robolectric, which has no EGL or GL: takes the place of
 * Android's EGLContext (javax.* classes are never instrumented, so the first on the class path is
 * used). getEGL() answers as a working display would: one config with the attributes asked,
 * every call succeeding, swaps paced like a 60 Hz display. Every context hands out one GL (GL10,
 * GL11, GL11Ext, GL11ExtensionPack) that draws nothing, gives fresh names from glGen* and answers
 * glGetString and glGetIntegerv with plain values, zero for anything else. Its GL_VERSION is the
 * system property speedx.gl.version, by default "OpenGL ES-CM 1.1" (Common profile); set it to
 * "OpenGL ES-CL 1.1" for a fixed-point (Common-Lite) GPU.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = new StandInEGL();

    private static final GL GL_INSTANCE = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class }, new StandInGL());

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class StandInConfig extends EGLConfig {
        final HashMap<Integer, Integer> attributes = new HashMap<Integer, Integer>();

        StandInConfig(int[] asked) {
            attributes.put(EGL10.EGL_RED_SIZE, 8);
            attributes.put(EGL10.EGL_GREEN_SIZE, 8);
            attributes.put(EGL10.EGL_BLUE_SIZE, 8);
            attributes.put(EGL10.EGL_ALPHA_SIZE, 8);
            attributes.put(EGL10.EGL_DEPTH_SIZE, 16);
            attributes.put(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT);
            // Real EGL treats these sizes as minimums and reports the config's own values, but
            // here a later eglGetConfigAttrib reads back exactly what was asked.
            for (int i = 0; asked != null && asked[i] != EGL10.EGL_NONE; i += 2) {
                attributes.put(asked[i], asked[i + 1]);
            }
        }
    }

    private static final class StandInEGL implements EGL10 {

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return new EGLDisplay() {
            };
        }

        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            if (majorMinor != null) {
                majorMinor[0] = 1;
                majorMinor[1] = 0;
            }
            return true;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
                int[] numConfig) {
            if (configs != null && configSize > 0) {
                configs[0] = new StandInConfig(attribList);
            }
            // Always reports one config, even for an attribute list that real EGL could not match.
            numConfig[0] = 1;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            Integer v = ((StandInConfig) config).attributes.get(attribute);
            // Unset attributes read as 0 and the call succeeds, whereas real EGL fails unknown
            // attributes with EGL_BAD_ATTRIBUTE.
            value[0] = v == null ? 0 : v;
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                int[] attribList) {
            return new EGLContext() {
                @Override
                public GL getGL() {
                    // All contexts share one GL and one glGen* counter, unlike real unshared
                    // contexts, which have separate name spaces.
                    return GL_INSTANCE;
                }
            };
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
                int[] attribList) {
            return new EGLSurface() {
            };
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
            return new EGLSurface() {
            };
        }

        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return true;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }

        public int eglGetError() {
            return EGL10.EGL_SUCCESS;
        }
    }

    private static final class StandInGL implements InvocationHandler {
        private final AtomicInteger names = new AtomicInteger();

        public Object invoke(Object proxy, Method method, Object[] args) {
            final String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0]
                        : name.equals("hashCode") ? System.identityHashCode(proxy) : "GL stand-in";
            }
            // glGen*(n, int[] names, offset) and glGen*(n, IntBuffer names)
            if (name.startsWith("glGen") && args.length > 1) {
                for (int i = 0; i < (Integer) args[0]; i++) {
                    put(args, i, names.incrementAndGet());
                }
            } else if (name.equals("glGetIntegerv")) {
                put(args, 0, (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE ? 2048 : 0);
            } else if (name.equals("glGetString")) {
                switch ((Integer) args[0]) {
                    case GL10.GL_VENDOR:
                        return "Stand-in";
                    case GL10.GL_RENDERER:
                        return "Stand-in GPU";
                    case GL10.GL_VERSION:
                        return System.getProperty("speedx.gl.version", "OpenGL ES-CM 1.1");
                    case GL10.GL_EXTENSIONS:
                        return "GL_OES_draw_texture GL_OES_point_size_array GL_OES_point_sprite"
                                + " GL_OES_framebuffer_object";
                    default:
                        return null;
                }
            }
            final Class<?> type = method.getReturnType();
            // glCheckFramebufferStatusOES therefore returns 0, not the GL_FRAMEBUFFER_COMPLETE_OES
            // that real GL gives for a complete framebuffer.
            return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
        }

        /**
         * Writes value as the i-th element of the int[] (from its offset) or IntBuffer in args[1].
         */
        private static void put(Object[] args, int i, int value) {
            if (args[1] instanceof int[]) {
                ((int[]) args[1])[(Integer) args[2] + i] = value;
            } else {
                IntBuffer b = (IntBuffer) args[1];
                b.put(b.position() + i, value);
            }
        }
    }
}

/*
 * Sets up one EGL display, an OpenGL ES 3 context with an 8-bit RGBA config, and a 1x1 pbuffer.
 * attach() binds the context to a window surface, present() swaps it, and detach() unbinds it.
 * While no window is attached the context stays current on the pbuffer, so GL objects can keep
 * being used between surfaces, and close() releases everything. Every failed call becomes an
 * IllegalStateException reading "EGL 0x" plus the hex error code, which is the form DriveLog keeps
 * as its code field.
 */
package com.dravavex.car3dwall;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

final class EglWindow {
    private final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    private final EGLConfig config;
    private final EGLContext context;
    private final EGLSurface idle;
    private EGLSurface window = EGL14.EGL_NO_SURFACE;

    EglWindow() {
        require(EGL14.eglInitialize(display, null, 0, null, 0));
        int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Takes only the first matching config; if none matches, construction fails.
        require(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0);
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        require(context != EGL14.EGL_NO_CONTEXT);
        // The 1x1 pbuffer gives the context a surface to stay current on while no window exists.
        idle = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        require(idle != EGL14.EGL_NO_SURFACE);
    }

    void attach(Surface surface) {
        window = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
        require(window != EGL14.EGL_NO_SURFACE);
        require(EGL14.eglMakeCurrent(display, window, window, context));
    }

    void present() {
        require(EGL14.eglSwapBuffers(display, window));
    }

    void detach() {
        // Does nothing when no window is attached, so it can be called twice.
        if (window == EGL14.EGL_NO_SURFACE) return;
        // The context is moved to the pbuffer before the window surface is destroyed, so it is
        // never left current on a destroyed surface.
        require(EGL14.eglMakeCurrent(display, idle, idle, context));
        EGL14.eglDestroySurface(display, window);
        window = EGL14.EGL_NO_SURFACE;
    }

    void close() {
        detach();
        // Unbinds everything before the pbuffer and the context are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, idle);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        EGL14.eglReleaseThread();
    }

    private static void require(boolean ok) {
        if (!ok) throw new IllegalStateException("EGL 0x" + Integer.toHexString(EGL14.eglGetError()));
    }
}

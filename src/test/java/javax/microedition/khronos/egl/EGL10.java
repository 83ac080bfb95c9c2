/*
 * Host stand-in for the device's EGL, which Robolectric, the Android host here, lacks: Android's
 * EGL10 starts the native GL classes as it loads. This one holds only what the app calls. See
 * EGLContext beside it.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL
{
    Object EGL_DEFAULT_DISPLAY = null;
    int EGL_MAX_PBUFFER_WIDTH = 0x302C;

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    boolean eglTerminate(EGLDisplay display);
}

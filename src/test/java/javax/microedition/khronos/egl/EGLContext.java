/*
 * Host stand-in for the device's EGL, which Robolectric, the Android host here, lacks (its
 * EGLImpl is native). Ahead of android-all on the tests' class path, it serves the tests and the
 * start command: a display with one configuration whose pbuffers reach 4096 pixels.
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext
{
    public static EGL getEGL()
    {
        return new EGL10()
        {
            public EGLDisplay eglGetDisplay(Object nativeDisplay)
            {
                return new EGLDisplay() {};
            }

            public boolean eglInitialize(EGLDisplay display, int[] majorMinor)
            {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
                return true;
            }

            public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig)
            {
                numConfig[0] = 1;
                if (configs != null && configSize > 0)
                    configs[0] = new EGLConfig() {};
                return true;
            }

            public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
            {
                value[0] = attribute == EGL_MAX_PBUFFER_WIDTH ? 4096 : 0;
                return true;
            }

            public boolean eglTerminate(EGLDisplay display)
            {
                return true;
            }
        };
    }
}

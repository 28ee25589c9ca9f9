// Stand-in for the device's EGL (tests only): android-all's EGLContext loads native EGL code that
// the JVM lacks; this one hands out StandInGL's EGL10.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

import stubs.StandInGL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = StandInGL.egl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}

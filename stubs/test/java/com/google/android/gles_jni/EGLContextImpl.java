// Stand-in for the device's EGL context (tests only): android-all's loads native GL code that the
// JVM lacks. EGL10.EGL_NO_CONTEXT is built from it.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

import stubs.StandInGL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return StandInGL.gl10();
    }
}

// Stand-in for the phone's renderer and EGL (tests only): there is no GPU here. Calls are taken and
// answered as a working OpenGL ES 2.0 driver would answer libGDX (shaders compile and link, objects
// get names, texture size 4096); nothing is drawn.
package stubs;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.google.android.gles_jni.EGLContextImpl;

public final class StandInGL {
    private static final AtomicInteger names = new AtomicInteger(1);

    private StandInGL() {
    }

    public static EGL10 egl() {
        return (EGL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(), new Class[]{EGL10.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "eglGetCurrentContext":
                        case "eglCreateContext":
                            return new EGLContextImpl(1);
                        case "eglChooseConfig":
                            if (args[2] != null) ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
                            ((int[]) args[4])[0] = 1;
                            return true;
                        // Every attribute reads as 8 here, whereas EGL gives the config's own
                        // value for the attribute asked.
                        case "eglGetConfigAttrib":
                            ((int[]) args[3])[0] = 8;
                            return true;
                        default:
                            return answer(method.getReturnType());
                    }
                });
    }

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(), new Class[]{GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? version(args)
                        : answer(method.getReturnType()));
    }

    public static GL20 gl20() {
        return (GL20) Proxy.newProxyInstance(StandInGL.class.getClassLoader(), new Class[]{GL20.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "glGetString":
                            return version(args);
                        case "glCreateShader":
                        case "glCreateProgram":
                        case "glGenTexture":
                        case "glGenBuffer":
                        case "glGenFramebuffer":
                        case "glGenRenderbuffer":
                            return names.getAndIncrement();
                        case "glGetShaderiv":
                        case "glGetProgramiv":
                            // Active attribute and uniform counts read as 0 and every other
                            // parameter as 1, whereas a driver reports the shader's or program's
                            // real values.
                            int pname = (Integer) args[1];
                            ((IntBuffer) args[2]).put(0, pname == GL20.GL_ACTIVE_ATTRIBUTES
                                    || pname == GL20.GL_ACTIVE_UNIFORMS ? 0 : 1);
                            return null;
                        // Every parameter reads as 4096, whereas OpenGL ES writes the value of the
                        // one asked.
                        case "glGetIntegerv":
                            ((IntBuffer) args[1]).put(0, 4096);
                            return null;
                        case "glCheckFramebufferStatus":
                            return GL20.GL_FRAMEBUFFER_COMPLETE;
                        default:
                            return answer(method.getReturnType());
                    }
                });
    }

    private static String version(Object[] args) {
        return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "stand-in";
    }

    private static Object answer(Class<?> type) {
        if (type == boolean.class) return true;
        if (type == int.class) return 0;
        if (type == String.class) return "";
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        return null;
    }
}

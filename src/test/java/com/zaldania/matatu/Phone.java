package com.zaldania.matatu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import stubs.StandInGL;

/**
 * Does a phone's part for the app under Robolectric: Android starts AndroidLauncher, then the GL
 * thread creates the surface and draws frames, about 60 a second.
 */
public class Phone {
    public static final int WIDTH = 800, HEIGHT = 480;
    public final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher activity;
    private final AndroidGraphics graphics;
    private final GL10 gl = StandInGL.gl10();

    public Phone(Intent intent) {
        controller = Robolectric.buildActivity(AndroidLauncher.class, intent).setup();
        activity = controller.get();
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.onSurfaceCreated(gl, null);
        graphics.setGL20(StandInGL.gl20());
        graphics.onSurfaceChanged(gl, WIDTH, HEIGHT);
        frame();
    }

    public Phone() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** One frame: Android's main looper runs 16 ms, then the renderer draws. */
    public void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        graphics.onDrawFrame(gl);
    }

    /** Runs frames for the given seconds of real time (libGDX timers use the real clock). */
    public void run(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            frame();
            sleep(16);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

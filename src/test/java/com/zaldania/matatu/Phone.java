/*
 * Plays the phone's part for the app under Robolectric. launch builds AndroidLauncher, gives its
 * libGDX graphics StandInGL contexts and an 800x480 surface, and frame advances the main looper 16
 * ms and then draws. script and exec turn text commands into touches, keys, dialog answers,
 * pushes, lifecycle moves and notification taps, each followed by a few frames so the app can
 * react. The shown and gone flags, together with activity, controller and graphics, decide which
 * commands are allowed. find, showing and screen walk the stage of Matatu.instance to pair each
 * visible actor with the text or image name it shows.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.microedition.khronos.opengles.GL10;

import stubs.StandInGL;

/**
 * Does a phone's part for the app under Robolectric: Android starts AndroidLauncher, then the GL
 * thread creates the surface and draws frames, about 60 a second; the user touches, types and
 * answers pickers; pushes, broadcasts and notification taps arrive (see exec and README's Run).
 */
public class Phone {
    public static final int WIDTH = 800, HEIGHT = 480;
    public ActivityController<AndroidLauncher> controller;
    public AndroidLauncher activity;
    private AndroidGraphics graphics;
    /**
     * Passed to every surface and draw call, both here and on the helper drawing thread in pumped.
     */
    private final GL10 gl = StandInGL.gl10();
    private final Application app = RuntimeEnvironment.getApplication();
    /** shown: resumed and drawn; gone: finished and destroyed. */
    private boolean shown, gone;
    private MessagingService service;
    /**
     * Volatile because the uncaught-exception handler may set it from any thread, including the
     * drawing thread in pumped.
     */
    private volatile Throwable crash;

    /** Starts the app with the intent, or with null only makes the phone (then `launch`). */
    public Phone(Intent intent) {
        // Only the first uncaught exception from any thread is kept, and frame rethrows it on the
        // test thread; the handler is JVM-wide, so it also catches failures from other tests'
        // threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (crash == null) crash = e;
        });
        // The app's log lines (tag Matatu) and every error with its trace, as they come
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream() {
            // Whether the entry being written passes the filter; it persists across flushes, so
            // the untagged lines of a stack trace follow the decision made for their entry's first
            // line.
            private boolean on;

            @Override
            public synchronized void flush() {
                String s = toString().trim();
                reset();
                // A chunk that starts with a priority letter and a slash begins a new entry and
                // sets the filter: "E/Any: x" and "D/Matatu: y" are printed, while "D/Other: z"
                // and the lines after it are dropped.
                if (s.matches("(?s)[VDIWEA]/.*")) on = s.startsWith("E/") || s.contains("/Matatu:");
                if (on && !s.isEmpty()) System.out.println(s);
            }
        }, true);
        // With a null intent the activity stays null until launch is called, for example by the
        // script command of that name.
        if (intent != null) launch(intent);
    }

    public Phone() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public void launch(Intent intent) {
        // A second launch is allowed only after close has marked the app gone.
        if (activity != null && !gone) throw new AssertionError("the app is already running");
        controller = Robolectric.buildActivity(AndroidLauncher.class, intent).setup();
        activity = controller.get();
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.onSurfaceCreated(gl, null);
        // The GL20 is set between surface creation and the size change, so the resize and every
        // later frame use it.
        graphics.setGL20(StandInGL.gl20());
        graphics.onSurfaceChanged(gl, WIDTH, HEIGHT);
        shown = true;
        gone = false;
        // One frame here means the app has drawn once before any command looks at the screen.
        frame();
    }

    /** One frame: Android's main looper runs 16 ms, then the renderer draws. */
    public void frame() {
        // idleFor moves Robolectric's clock 16 ms and runs every main-thread task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // crash is never cleared, so after one failure every later frame throws as well.
        if (crash != null) throw new AssertionError("the app failed: " + crash, crash);
        // When the app finishes itself, close runs the rest of the lifecycle, as Android would.
        if (activity != null && !gone && activity.isFinishing()) close();
        // In the background nothing is drawn, but the looper still runs.
        if (shown) graphics.onDrawFrame(gl);
    }

    /** Runs frames for the given seconds of real time (libGDX timers use the real clock). */
    public void run(double seconds) {
        // This waits on the wall clock rather than counting frames: each pass takes 16 ms plus the
        // frame's own time, so one second gives at most about 60 frames.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            frame();
            sleep(16);
        }
    }

    /** Runs a script: one command a line, `#` starts a comment. */
    public void script(String text) {
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Everything from the first # on is dropped, even inside quotes, before the line is
            // checked for emptiness.
            String line = lines[i].replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try {
                exec(line);
            } catch (Throwable e) {
                // The line number counts from 1 and includes blank and comment lines, so it
                // matches the script as written.
                throw new AssertionError("line " + (i + 1) + " (" + line + "): " + e.getMessage(), e);
            }
        }
    }

    /** Carries out one script command (README, Run). */
    public void exec(String line) {
        List<String> w = words(line);
        // An empty command line would fail at w.get(0); script skips such lines. arg rejoins the
        // remaining words with single spaces.
        String cmd = w.get(0), arg = String.join(" ", w.subList(1, w.size()));
        switch (cmd) {
            case "sim":
                shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(arg);
                break;
            case "launch":
                launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                break;
            case "wait":
                run(Double.parseDouble(arg));
                break;
            case "until": {
                // A numeric last word counts as the timeout only when at least one word comes
                // before it: "until Play 5" waits 5 s for "Play", while "until 5" waits the
                // default 20 s for "5".
                boolean timed = w.size() > 2 && w.get(w.size() - 1).matches("[0-9.]+");
                String text = timed ? String.join(" ", w.subList(1, w.size() - 1)) : arg;
                await(timed ? Double.parseDouble(w.get(w.size() - 1)) : 20, "\"" + text + "\" not shown",
                        () -> find(text) != null || contains(toast(), text) ? true : null);
                break;
            }
            case "tap":
                // Two numeric words are a point in stage coordinates, as in "tap 400 240";
                // anything else is text to find.
                if (w.size() == 3 && (w.get(1) + w.get(2)).matches("[0-9.-]+")) {
                    touch(new Vector2(Float.parseFloat(w.get(1)), Float.parseFloat(w.get(2))));
                } else {
                    Actor a = find(arg);
                    if (a == null) throw new AssertionError("nothing shows \"" + arg + "\"");
                    // a row of a scrolled list that is out of view is swiped into view first
                    for (Actor p = a.getParent(); p != null; p = p.getParent()) {
                        // The actor's centre, in the coordinates of each ancestor in turn.
                        Vector2 c = a.localToActorCoordinates(p, new Vector2(a.getWidth() / 2, a.getHeight() / 2));
                        // Only a scroll pane whose hit test misses that centre needs scrolling;
                        // other ancestors, and panes where the centre is already in view, are
                        // passed over.
                        if (!(p instanceof ScrollPane) || p.hit(c.x, c.y, false) != null) continue;
                        // scrollTo takes the rectangle in the coordinates of the pane's content,
                        // so the actor's origin is mapped there.
                        Vector2 at = a.localToActorCoordinates(((ScrollPane) p).getActor(), new Vector2());
                        ((ScrollPane) p).scrollTo(at.x, at.y, a.getWidth(), a.getHeight());
                        ((ScrollPane) p).updateVisualScroll();
                        // The frames let the scroll take effect before the next ancestor is
                        // checked.
                        frames(5);
                    }
                    // the list was built anew while it scrolled: look again, as one would
                    if (a.getStage() == null) {
                        // The whole command runs again, so find picks the new actor showing the
                        // same text.
                        exec(line);
                        break;
                    }
                    // The touch lands on the actor's centre in stage coordinates.
                    touch(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
                }
                break;
            case "key": {
                if (!arg.equals("back")) throw new AssertionError("only `key back` is known");
                View v = view();
                long t = SystemClock.uptimeMillis();
                // The down and up events go to the GL view; only if it consumes neither does the
                // activity get onBackPressed, as Android's default would follow.
                boolean taken = v.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                taken |= v.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                if (!taken) activity.onBackPressed();
                frames(5);
                break;
            }
            case "type":
            case "cancel": {
                // Both commands wait up to 10 s for the latest AlertDialog that is showing. type
                // puts the text into the dialog's view and presses the positive button, while
                // cancel presses the negative button.
                AlertDialog d = await(10, "no text input open", () -> {
                    AlertDialog x = ShadowAlertDialog.getLatestAlertDialog();
                    return x != null && x.isShowing() ? x : null;
                });
                if (cmd.equals("type")) ((EditText) shadowOf(d).getView()).setText(arg);
                d.getButton(cmd.equals("type") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                frames(5);
                break;
            }
            case "account": {
                // Called only so that the command fails when the app is not on screen.
                view();
                // The pending start-for-result is taken from Robolectric's queue, so a later
                // account command waits for a new one.
                IntentForResult r = await(10, "no account picker open", () -> shadowOf(activity).getNextStartedActivityForResult());
                if (r.requestCode != Constants.REQUEST_CODE_EMAIL) throw new AssertionError("not the account picker: " + r.intent);
                // "account cancel" cancels the picker; any other argument is the chosen account
                // name.
                boolean ok = !arg.equals("cancel");
                // The picker covered the app: paused, then the result comes just before onResume
                pumped(controller::pause);
                shadowOf(activity).receiveResult(r.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        ok ? new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, arg) : null);
                controller.resume();
                frames(5);
                break;
            }
            case "screen":
                screen();
                break;
            case "token":
                service().onNewToken(arg);
                break;
            case "push": {
                Map<String, String> data = new LinkedHashMap<>();
                // Each word is split at its first '=': "type=move id=a=b" gives type -> move and
                // id -> a=b, and a word without '=' maps to itself.
                for (String kv : w.subList(1, w.size())) data.put(kv.replaceAll("=.*", ""), kv.replaceFirst("^[^=]*=", ""));
                service().onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
                frames(5);
                break;
            }
            case "background":
                if (!shown) throw new AssertionError("the app is not on screen");
                // pumped is needed because libGDX's pause waits for a frame from the drawing
                // thread.
                pumped(() -> controller.pause().stop());
                shown = false;
                frames(5);
                break;
            case "foreground":
                if (shown || gone || activity == null) throw new AssertionError("the app is not in the background");
                // Restart, start and resume are the calls Android makes when the stopped activity
                // comes back.
                controller.restart().start().resume();
                shown = true;
                frames(5);
                break;
            case "notification":
                notification();
                break;
            case "installed":
                installed(arg);
                break;
            default:
                throw new AssertionError("unknown command " + cmd);
        }
    }

    private void screen() {
        // This prints a message instead of failing, so screen can be used at any point in a
        // script.
        if (activity == null || Matatu.instance == null) {
            System.out.println("no app started");
            return;
        }
        // The mode is shown after the screen's class name, and a closed or backgrounded app is
        // marked; the actor list follows only while the activity is not destroyed.
        System.out.println("screen: " + Matatu.instance.getScreen().getClass().getSimpleName() + " " + Matatu.instance.screenType
                + (gone ? " (app closed)" : shown ? "" : " (in the background)"));
        if (!gone) {
            for (Map.Entry<Actor, String> e : actors().entrySet()) {
                Actor a = e.getKey();
                Vector2 c = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
                // Each actor is shown with its text quoted and newlines escaped, then its stage
                // centre; a scaled card sprite also shows its scale, such as x0.75.
                System.out.printf("  %-32s (%.0f, %.0f)%s%n", "\"" + e.getValue().replace("\n", "\\n") + "\"", c.x, c.y,
                        a instanceof CardSprite && a.getScaleX() != 1 ? String.format(" x%.2f", a.getScaleX()) : "");
            }
            if (toast() != null) System.out.println("  toast: " + toast());
            for (String b : banners()) System.out.println("  banner: " + b);
        }
        // Each intent the app started is taken from Robolectric's queue, so it is printed only
        // once.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("  opened: " + i.getAction() + " " + i.getData() + " " + i.getComponent());
    }

    /** Banner views showing over the game: main menu, in game, game paused, game over. */
    public List<String> banners() {
        AndroidFunctions f = activity.functions;
        // views and names must stay in the same order, index for index.
        View[] views = {f.mainMenuBanner, f.inGameBanner, f.gamePausedBanner, f.gameOverBanner};
        String[] names = {"main menu", "in game", "game paused", "game over"};
        List<String> out = new ArrayList<>();
        for (int i = 0; i < views.length; i++) if (views[i].getVisibility() == View.VISIBLE) out.add(names[i]);
        return out;
    }

    /** Whether a visible actor (or the toast) shows the text, as `until` finds it. */
    public boolean showing(String text) {
        return find(text) != null || contains(toast(), text);
    }

    /** Taps the latest notification; Android starts its intent (a new task when it says so). */
    private void notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        if (all.isEmpty()) throw new AssertionError("no notification");
        // The last notification in the list is the one tapped, and its PendingIntent's saved
        // intent is the one acted on.
        Intent i = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        // Intents for other components are handed to Android unchanged.
        if (i.getComponent() == null || !i.getComponent().getClassName().equals(AndroidLauncher.class.getName())) {
            app.startActivity(i);
        } else if (activity != null && !gone && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            if (!shown) exec("foreground");
        } else {
            // Otherwise any running activity is finished and destroyed first, and the app is
            // launched afresh with the tapped intent.
            if (activity != null && !gone) {
                activity.finish();
                close();
            }
            launch(i);
        }
    }

    /** The package is installed with a launchable activity, then Android's broadcast sent. */
    private void installed(String name) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        // The MAIN/LAUNCHER filter lets queries for the package's launch activity find it, as they
        // would for an installed app.
        ComponentName main = new ComponentName(name, name + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name));
        // Robolectric does not register manifest receivers: they are delivered here, as Android would
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, added);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        frames(5);
    }

    /** Android finishes the activity: pause, stop, destroy, while the GL thread still draws. */
    private void close() {
        // gone is set first, so frame will not call close again and later commands see the app as
        // closed.
        gone = true;
        // A shown activity is paused and stopped before it is destroyed; a backgrounded one has
        // already had both steps.
        pumped(() -> (shown ? controller.pause().stop() : controller).destroy());
        shown = false;
    }

    /** libGDX waits in pause and destroy for the GL thread's next frame: frames come meanwhile. */
    private void pumped(Runnable lifecycle) {
        // The helper draws every 16 ms until the lifecycle call returns; its exceptions go to the
        // crash handler.
        AtomicBoolean on = new AtomicBoolean(true);
        Thread t = new Thread(() -> {
            while (on.get()) {
                graphics.onDrawFrame(gl);
                sleep(16);
            }
        }, "GLThread");
        t.start();
        try {
            lifecycle.run();
        } finally {
            // The drawing thread is stopped and joined even when the lifecycle call throws, so no
            // drawing overlaps the test thread's next frame.
            on.set(false);
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * n frames, about 16 ms of real time apart, so both the looper clock and libGDX's real-clock
     * timers move on.
     */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
            sleep(16);
        }
    }

    private <T> T await(double seconds, String failure, Supplier<T> probe) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        // The probe runs before each frame and before the timeout check, so it always runs at
        // least once; with 10 seconds the failure reads "... within 10.0 s".
        for (T t; ; frames(1)) {
            if ((t = probe.get()) != null) return t;
            if (System.nanoTime() > end) throw new AssertionError(failure + " within " + seconds + " s");
        }
    }

    private void touch(Vector2 at) {
        // The stage point is turned into screen pixels, with y flipped as libGDX does, before it
        // reaches the Android view.
        Vector2 p = stage().stageToScreenCoordinates(at);
        long t = SystemClock.uptimeMillis();
        // Down, one frame, then up with a later event time, so the app sees a press followed by a
        // release.
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        frame();
        view().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        frames(5);
    }

    private View view() {
        if (!shown) throw new AssertionError("the app is not on screen");
        return graphics.getView();
    }

    private Stage stage() {
        if (activity == null || gone || Matatu.instance == null) throw new AssertionError("the app is not running");
        return Matatu.instance.getStage();
    }

    /** A call to the stand-ins' control endpoint (README "Servers"), with the body when there is one. */
    static void control(String path, String body) throws IOException {
        // The service is expected on the local machine at port 8090; setDoOutput makes
        // HttpURLConnection send a POST, so a body means POST and no body means GET.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Lines of the stand-ins' record that contain all the parts. */
    static long recorded(String... parts) throws IOException {
        // A line counts only if it contains every part, so a call with no parts counts all lines.
        return Files.readAllLines(Paths.get("target/stubs/record.log")).stream()
                .filter(l -> Arrays.stream(parts).allMatch(l::contains)).count();
    }

    /** The topmost visible actor showing the text: exact, else contained; any case. */
    private Actor find(String text) {
        Actor exact = null, part = null;
        // Entries come in drawn order, so a later match replaces an earlier one and the topmost
        // wins.
        for (Map.Entry<Actor, String> e : actors().entrySet()) {
            if (e.getValue().equalsIgnoreCase(text)) exact = e.getKey();
            else if (contains(e.getValue(), text)) part = e.getKey();
        }
        // An exact match beats a partial one: with "Play" and "Play online" both visible, "play"
        // finds "Play".
        return exact != null ? exact : part;
    }

    private static boolean contains(String s, String text) {
        // s may be null, as toast() is when no toast shows; Locale.ROOT keeps lower-casing the
        // same whatever the JVM's locale.
        return s != null && s.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    /** Visible actors in drawn order, each with what it shows (if anything). */
    private Map<Actor, String> actors() {
        Map<Actor, String> out = new LinkedHashMap<>();
        // Fails through stage() when the app is not running.
        walk(stage().getRoot(), out);
        return out;
    }

    private static void walk(Group g, Map<Actor, String> out) {
        for (int i = 0; i < g.getChildren().size; i++) {
            Actor a = g.getChildren().get(i);
            // hidden, scaled to nothing or fully transparent: not seen, nor anything inside it
            if (!a.isVisible() || a.getScaleX() == 0 || a.getScaleY() == 0 || a.getColor().a == 0) continue;
            String s = shows(a);
            if (s != null) out.put(a, s);
            // A group is recorded before its children, which keeps the drawn order.
            if (a instanceof Group) walk((Group) a, out);
        }
    }

    /** A label's text; an image's atlas region name, else its file name; a card its name. */
    static String shows(Actor a) {
        // A label returns its text even when it is empty.
        if (a instanceof Label) return ((Label) a).getText().toString();
        String name = null;
        if (a instanceof Image && ((Image) a).getDrawable() instanceof TextureRegionDrawable) {
            TextureRegion r = ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion();
            TextureData d = r.getTexture().getTextureData();
            // An atlas region's name is preferred; otherwise, for a file texture, the file's name
            // is used, as in "fronts.png".
            if (r instanceof TextureAtlas.AtlasRegion) name = ((TextureAtlas.AtlasRegion) r).name;
            else if (d instanceof FileTextureData) name = ((FileTextureData) d).getFileHandle().name();
        }
        if (a instanceof CardSprite) {
            Card card = ((CardSprite) a).card;
            // A sprite without a card is the deck; one drawn from fronts.png shows its card's
            // toString, and any other sprite shows the image name.
            return card == null ? "deck" : "fronts.png".equals(name) ? card.toString() : name;
        }
        return name;
    }

    @SuppressWarnings("unchecked")
    private String toast() {
        try {
            // toasts is a private field of Matatu, so it is read by reflection; the first entry's
            // message is the one reported.
            Field f = Matatu.class.getDeclaredField("toasts");
            f.setAccessible(true);
            List<Toast> toasts = Matatu.instance == null ? new ArrayList<>() : (List<Toast>) f.get(Matatu.instance);
            return toasts.isEmpty() ? null : toasts.get(0).getMessage();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private MessagingService service() {
        // Built once and reused, so tokens and pushes reach the same service instance.
        if (service == null) service = Robolectric.buildService(MessagingService.class).create().get();
        return service;
    }

    /** Words of a command; "quoted parts" stay one word (key="a b" gives key=a b). */
    static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        // any records that a word has begun, so "" gives an empty word while runs of spaces give
        // none: a  "" b gives a, an empty word, b.
        boolean quoted = false, any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) out.add(b.toString());
                b.setLength(0);
                any = false;
            } else {
                b.append(c);
                any = true;
            }
        }
        if (any) out.add(b.toString());
        return out;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}

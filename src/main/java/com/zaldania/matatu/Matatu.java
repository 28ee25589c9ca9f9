package com.zaldania.matatu;

import com.zaldania.matatu.screens.InitialSetupScreen;
import com.zaldania.matatu.screens.MatatuScreen;
import com.zaldania.matatu.screens.SplashScreen;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Game entry point. Matatu.instance points to the game once create has run.
 */
public class Matatu extends Game {
    public static Matatu instance;
    public OrthographicCamera camera;
    public PlatformFunctions platformFunctions;
    public NetworkFunctions networkFunctions;
    public Viewport viewport;
    public static Preferences preferences;
    final float CAMERA_WIDTH = 800;
    final float CAMERA_HEIGHT = 480;
    private final List<Toast> toasts = new LinkedList<Toast>();
    private Font font;
    public static Toast.ToastFactory toastFactory;
    public float scaleX, scaleY;
    public ScreenType screenType;

    public Matatu() {
        scaleX = scaleY = 1;
    }

    public Matatu(PlatformFunctions platformFunctions) {
        this();
        this.platformFunctions = platformFunctions;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    /**
     * Show a toast with LONG length
     *
     * @param message The message to show on the toast
     */
    public void toastLong(String message) {
        toasts.add(toastFactory.create(message, Toast.Length.LONG));
    }

    /**
     * Show a toast with SHORT length
     *
     * @param message The message to show on the toast
     */
    public void toastShort(String message) {
        toasts.add(toastFactory.create(message, Toast.Length.SHORT));
    }

    /**
     * Initialize the application.
     * This method is guaranteed to only be called once, thus can be used for one time initialization.
     * When the render thread is created.
     * The GL10 is available during that period.
     * Setup is done in this method
     */
    public void create() {
        Gdx.app.setLogLevel(Application.LOG_DEBUG);
        camera = new OrthographicCamera();
        camera.position.set(CAMERA_WIDTH / 2, CAMERA_HEIGHT / 2, 0);
        viewport = new StretchViewport(CAMERA_WIDTH, CAMERA_HEIGHT, camera);
        ResourceManager.loadTextures();
        ResourceManager.loadSounds();
        // instance is set only after textures and sounds load, so code run before this line cannot use
        // Matatu.instance.
        instance = this;
        networkFunctions = new NetworkFunctions();
        // This needs the constructor that takes PlatformFunctions. The no-argument constructor
        // leaves it null.
        platformFunctions.setWebsocketHandler(networkFunctions);
        preferences = Utils.getPreferences();

        font = new Font(Gdx.files.internal("fonts/lithospro.fnt"));
        toastFactory = new Toast.ToastFactory.Builder().font(font.copy(0.45f)).build();

        // Setting scaling factors for screens whose aspect ratio differs from 0.6
        {
            float width = Gdx.graphics.getWidth();
            float height = Gdx.graphics.getHeight();
            // Scaling keeps a 0.6 height/width ratio. At 800x480 nothing changes. At 1920x1080 the
            // ratio is 0.5625, so scaleX = 1080 / 1152 = 0.9375.
            float ratio = height / width;
            if (ratio > 0.6f)
                scaleY = (width * 0.6f) / height;
            else if (ratio < 0.6f)
                scaleX = height / (width * 0.6f);
        }

        // The setup screen is shown until INITIAL_SETUP_DONE is stored as true.
        setScreen(preferences.getBoolean(Constants.INITIAL_SETUP_DONE, false)
                ? new SplashScreen() : new InitialSetupScreen());

        ThemeFunctions.downloadAds();
    }

    public void playSound(Sound sound) {
        sound.play();
    }

    /**
     * Called when the Application should render itself. Is normally called before or after render(float) is called.
     * Toasts are shown one at a time; finished ones at the head of the queue are removed.
     */
    public void render() {
        super.render();
        Iterator<Toast> iterator = toasts.iterator();
        // Rendering stops at the first toast whose render returns true. Finished toasts ahead of
        // it are removed, so only one stays visible.
        while (iterator.hasNext() && !iterator.next().render(Gdx.graphics.getDeltaTime()))
            iterator.remove();
    }

    @Override
    public void setScreen(Screen screen) {
        // Every screen change hides the ad view and stops the network warning.
        platformFunctions.hideAdView();
        CommonGameFunctions.stopNetworkWarning();
        super.setScreen(screen);
    }

    public Stage getStage() {
        return ((MatatuScreen) getScreen()).stage;
    }

    /**
     * Called when the Application is destroyed.
     * Preceded by a call to pause().
     */
    public void dispose() {
        super.dispose();
        platformFunctions.disconnect();
    }

    /**
     * Called when the Application is paused,
     * usually when it's not active or visible on screen.
     * An Application is also paused before it is destroyed.
     */
    public void pause() {
        // Pausing disconnects the platform connection, so backgrounding the app drops any online
        // session.
        super.pause();
        platformFunctions.disconnect();
    }
}

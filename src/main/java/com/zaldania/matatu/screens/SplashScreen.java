/*
 * Shows a background and a title on a scene2d stage, then replaces itself with a new MainMenu. The
 * switch happens once the summed render deltas reach SPLASH_SECONDS, or earlier on the BACK key.
 * show() builds the actors and installs an input multiplexer whose first processor takes BACK
 * before the stage sees it. Both paths go through openMainMenu, which acts only on its first call.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.Sprite;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Title shown to a returning player; the main menu follows after SPLASH_SECONDS.
 */
public class SplashScreen extends MatatuScreen implements Screen {

    /**
     * Compared against the sum of render deltas, so at 60 frames a second the menu opens on about
     * the 120th frame.
     */
    static final float SPLASH_SECONDS = 2f;

    /**
     * Seconds of render time so far; it only grows, and it is never reset.
     */
    float elapsed = 0;
    /**
     * Set once the main menu is opened, so the timeout and BACK cannot open it twice.
     */
    boolean done = false;

    public SplashScreen() {
        super(ScreenType.SPLASHSCREEN);
        stage = new Stage(Matatu.instance.viewport);
        // Replaced in show() by a multiplexer that also handles BACK.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void show() {
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"), 400, 240, 800, 480);
        stage.addActor(background);

        Sprite title = new Sprite(ResourceManager.textureAtlas.findRegion("matatu_title"), 400, 240, 1.3f);
        stage.addActor(title);

        // Without catching BACK, Android would handle the key itself and leave the app instead of
        // opening the menu.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                // Returning true stops the multiplexer, so the stage never gets BACK; any other
                // key falls through to the stage.
                if (keycode == Input.Keys.BACK) {
                    openMainMenu();
                    return true;
                }
                return false;
            }
        });
        multiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(multiplexer);
    }

    private void openMainMenu() {
        // Both the timeout and BACK can arrive in the same frame, and render keeps calling this
        // after the time is up, so later calls must do nothing.
        if (done) return;
        done = true;
        // Only this screen is replaced here; nothing in the code shown disposes this screen's
        // stage.
        Matatu.instance.setScreen(new MainMenu());
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();

        elapsed += delta;
        // The check runs after drawing, so the last splash frame is still shown before the switch.
        if (elapsed >= SPLASH_SECONDS) openMainMenu();
    }

    @Override
    public void resize(int width, int height) {
        // The viewport is updated without recentring its camera.
        stage.getViewport().update(width, height, false);
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void hide() { }

    @Override
    public void dispose() { stage.dispose(); }
}

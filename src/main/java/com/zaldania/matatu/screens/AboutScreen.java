/*
 * Shows a fixed about page on a stage that shares the game's viewport: background, title sprite,
 * the build's version name and code, and a tappable link. The constructor makes the stage and
 * loads the font. show() adds the actors and then puts a BACK handler in front of the stage in an
 * input multiplexer, so BACK always leads to MainMenu. render clears to black, then steps and
 * draws the stage each frame.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.BuildConfig;
import com.zaldania.matatu.Constants;
import com.zaldania.matatu.Font;
import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Text;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * App name, version and the Facebook page, opened in the browser when its link is tapped.
 */
public class AboutScreen extends MatatuScreen implements Screen {

    /**
     * Base font loaded once in the constructor; each text in show() draws with a copy made at its
     * own factor, 0.25 or 0.2.
     */
    Font font;

    public AboutScreen() {
        super(ScreenType.ABOUT);
        stage = new Stage(Matatu.instance.viewport);
        // Replaced in show() by a multiplexer that also handles BACK.
        Gdx.input.setInputProcessor(stage);

        font = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));
    }

    @Override
    public void show() {
        // 400, 240 is the middle of the 800x480 stage, and the sprite is given the full stage
        // size.
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"), 400, 240, 800, 480);
        stage.addActor(background);

        Sprite title = new Sprite(ResourceManager.textureAtlas.findRegion("matatu_title"), 400, 340, 1.1f);
        stage.addActor(title);

        Text version = new Text("Matatu version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")",
                new Label.LabelStyle(font.copy(0.25f), Color.WHITE));
        version.setPosition(400, 210);
        stage.addActor(version);

        Text like = new Text("Like us on Facebook", new Label.LabelStyle(font.copy(0.2f), Color.WHITE));
        like.setPosition(400, 150);
        stage.addActor(like);

        // Same gold colour that AccountScreen uses for its values, so the link stands out from the
        // white texts.
        final Text link = new Text(Constants.MATATU_FACEBOOK_PAGE, new Label.LabelStyle(font.copy(0.2f), Color.valueOf("#FCC253")));
        link.setPosition(400, 115);
        link.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Dimmed to half alpha while pressed. Returning true is what makes scene2d send
                // this listener the matching touchUp.
                link.getColor().a = 0.5f;
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                link.getColor().a = 1f;
                // Alpha is restored before the URI is handed to the platform, so the link is back
                // to normal if the browser opens over the app.
                Gdx.net.openURI(Constants.MATATU_FACEBOOK_PAGE);
            }
        });
        stage.addActor(link);

        // Without catching BACK the system would handle the key itself and keyDown below would
        // never see it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer multiplexer = new InputMultiplexer();
        // Added before the stage, so BACK is consumed here; any other key returns false and goes
        // on to the stage.
        multiplexer.addProcessor(new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    Matatu.instance.setScreen(new MainMenu());
                    return true;
                }
                return false;
            }
        });
        multiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(multiplexer);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // false leaves the camera where it is rather than centring it again on the resized
        // viewport.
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

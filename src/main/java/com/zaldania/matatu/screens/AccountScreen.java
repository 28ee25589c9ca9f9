/*
 * Account page: a column of right-aligned labels ending at x = 380, gold values starting at x =
 * 400, and a subscription line near the bottom. show() builds the rows with empty values, fills
 * them from preferences through showFigures(), and only then calls register(), whose reply later
 * comes back through refreshAccount() and fills the same rows again. Tapping the nickname value
 * opens the platform text input and sends the new name to the server. As on the other menu
 * screens, a handler placed before the stage in a multiplexer turns BACK into a return to
 * MainMenu.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.Constants;
import com.zaldania.matatu.Font;
import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.RefreshAccount;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Statistics;
import com.zaldania.matatu.Text;
import com.zaldania.matatu.Utils;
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
import com.badlogic.gdx.utils.Align;

/**
 * The player's figures as stored by Statistics.savePlayerObject. On show() the app registers
 * again, which uploads the stats still pending (a game just played), so the server's answer holds
 * them; that answer reaches refreshAccount() through NetworkFunctions.
 */
public class AccountScreen extends MatatuScreen implements Screen, RefreshAccount {

    /**
     * Row i of LABELS shows figures[i] from showFigures(), so both arrays must keep the same order
     * and length; row 0, the nickname, is the one with the tap listener.
     */
    static final String[] LABELS = {"Nickname", "Email", "Phone", "Points", "Weekly points",
            "Games played", "Games won", "Games lost"};
    /**
     * Row i sits at y = TOP - i * STEP: the first at 370, the eighth (i = 7) at 370 - 252 = 118.
     */
    static final int TOP = 370, STEP = 36, VALUE_X = 400;

    Font font;
    /**
     * One value per label, created in show() and refilled by every showFigures() call.
     */
    Text[] values = new Text[LABELS.length];
    Text subscriptionLabel;

    public AccountScreen() {
        super(ScreenType.STATISTICS);
        stage = new Stage(Matatu.instance.viewport);
        // Replaced in show() by a multiplexer that also handles BACK.
        Gdx.input.setInputProcessor(stage);

        font = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));
    }

    @Override
    public void show() {
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"), 400, 240, 800, 480);
        stage.addActor(background);

        Text title = new Text("My Account", new Label.LabelStyle(font.copy(0.32f), Color.WHITE));
        title.setPosition(400, 440);
        stage.addActor(title);

        Text hint = new Text("Tap your nickname to change it", new Label.LabelStyle(font.copy(0.18f), Color.WHITE));
        hint.setPosition(400, 405);
        stage.addActor(hint);

        Label.LabelStyle labelStyle = new Label.LabelStyle(font.copy(0.25f), Color.WHITE);
        Label.LabelStyle valueStyle = new Label.LabelStyle(font.copy(0.25f), Color.valueOf("#FCC253"));
        for (int i = 0; i < LABELS.length; i++) {
            // Label text ends 20 units left of VALUE_X, leaving a gap before the value column.
            stage.addActor(new Text(LABELS[i] + ":", labelStyle, VALUE_X - 20, TOP - i * STEP, Align.right));
            // Created empty and placed later by showFigures(), which positions it once its text is
            // known.
            values[i] = new Text("", valueStyle, Align.left);
            stage.addActor(values[i]);
        }

        // touchDown returns true so this listener also gets the touchUp that opens the input
        // dialog; the half alpha marks the press until then.
        values[0].addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                values[0].getColor().a = 0.5f;
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                values[0].getColor().a = 1f;
                showNicknameInput();
            }
        });

        subscriptionLabel = new Text("", new Label.LabelStyle(font.copy(0.20f), Color.WHITE));
        stage.addActor(subscriptionLabel);

        // Must run after values and subscriptionLabel exist, as it writes to all of them; it shows
        // the stored figures straight away, before the server has answered.
        showFigures();
        // The reply may arrive on another thread at any later time; see refreshAccount().
        Matatu.instance.networkFunctions.register();

        // Caught so the system does not act on BACK and the adapter below receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer multiplexer = new InputMultiplexer();
        // Placed ahead of the stage: BACK is consumed here and other keys fall through to the
        // stage.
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

    private void showNicknameInput() {
        // Dialog titled "Nickname", starting with the current nickname and using "Nickname" as its
        // hint.
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override
            public void input(String nickname) {
                // Surrounding spaces are dropped; a name that is empty or only spaces sends
                // nothing and shows no message.
                nickname = nickname.trim();
                if (nickname.isEmpty()) return;
                // Shown before the request, since the answer comes only later from the server.
                Matatu.instance.toastShort("Please wait...");
                // The server answers with an error toast, or saves the account and opens the main
                // menu.
                Matatu.instance.networkFunctions.changeNickname(nickname);
            }

            @Override
            public void canceled() { }
        }, "Nickname", Statistics.getNickname(), "Nickname");
    }

    /**
     * Called by NetworkFunctions on the websocket thread, so the figures are redrawn on the render
     * thread.
     */
    @Override
    public void refreshAccount() {
        // The method reference is queued and runs on the render thread before a later frame, not
        // within this call.
        Gdx.app.postRunnable(this::showFigures);
    }

    /**
     * Redraws every figure from preferences. Each value is resized to its new text and placed
     * again, since Text only reads its alignment in setPosition.
     */
    private void showFigures() {
        // Numbers default to 0 when the key is missing; points are grouped, so 12500 shows as
        // "12,500" while game counts are plain integers.
        String[] figures = {
                Statistics.getNickname(),
                Matatu.preferences.getString(Constants.EMAIL, ""),
                Matatu.preferences.getString(Constants.PHONE, ""),
                Utils.getFormattedPrice(Matatu.preferences.getInteger(Constants.POINTS, 0)),
                Utils.getFormattedPrice(Matatu.preferences.getInteger(Constants.WEEKLY_POINTS, 0)),
                Integer.toString(Matatu.preferences.getInteger(Constants.GAMES_PLAYED, 0)),
                Integer.toString(Matatu.preferences.getInteger(Constants.GAMES_WON, 0)),
                Integer.toString(Matatu.preferences.getInteger(Constants.GAMES_LOST, 0))};
        // figures has 8 entries, the same as LABELS and values.
        for (int i = 0; i < figures.length; i++) {
            values[i].setText(figures[i]);
            values[i].pack();
            // Set after pack() so the placement uses the size that fits the new text.
            values[i].setPosition(VALUE_X, TOP - i * STEP);
        }
        // An empty stored label shows nothing at the bottom of the page.
        subscriptionLabel.setText(Matatu.preferences.getString(Constants.SUBSCRIPTION_LABEL, ""));
        subscriptionLabel.pack();
        subscriptionLabel.setPosition(400, 40);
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
        // false keeps the camera position rather than centring it again.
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

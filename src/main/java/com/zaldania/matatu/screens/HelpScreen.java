/*
 * Fixed page of game rules: a gold bold title and the rules as left-aligned lines of regular text.
 * show() lays the LINES entries from the top down with a fixed spacing, and a BACK handler placed
 * before the stage in an input multiplexer returns to MainMenu. render clears to black and steps
 * and draws the stage each frame.
 */
package com.zaldania.matatu.screens;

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
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

/**
 * How to play, one short line per Text so the whole page fits the 800x480 stage.
 */
public class HelpScreen extends MatatuScreen implements Screen {

    /**
     * Rule text only; nothing in this screen checks it against the game. The 14 lines run from y =
     * 395 down to 395 - 13 * 26 = 57, so a 16th would be placed at y = 5 and a 17th below the
     * stage.
     */
    static final String[] LINES = {
            "Each player gets 7 cards. The card turned up beside the deck is the cutter.",
            "On your turn, tap a card of the same suit or value as the top card,",
            "or tap the deck to pick one, then play if you can or tap the table to pass.",
            "With 20 or more cards you must play if you can; picking is refused.",
            "Aces go on any card and ask for a suit: the next card must be of that suit.",
            "Jacks and eights let you play again.",
            "Missiles: a 2 makes the next player pick 2 cards unless they answer with one.",
            "Joker game: a 3 makes them pick 3, a joker 5; the ace of spades cancels them.",
            "A black joker goes on spades or clubs, a red joker on hearts or diamonds.",
            "The seven of the cutter's suit ends the game when your count is 25 or less",
            "(30 in Joker). Lowest count wins; on a tie, whoever played the seven loses.",
            "Counts: ace 15, 2 = 20, 3 = 3 (30 in Joker), J 11, Q 12, K 13, joker 50,",
            "ace of spades 60 in Joker, that seven 0, other cards their value.",
            "Empty your hand to win with 3 points; a win on the cutter gives 5 points.",
    };

    /**
     * Regular weight for the rule lines.
     */
    Font font;
    /**
     * Bold weight, used only for the title.
     */
    Font boldFont;

    public HelpScreen() {
        super(ScreenType.HELP);
        stage = new Stage(Matatu.instance.viewport);
        // Replaced in show() by a multiplexer that also handles BACK.
        Gdx.input.setInputProcessor(stage);

        // Both fonts are loaded here so show() only makes scaled copies of them.
        font = new Font(Gdx.files.internal("fonts/lithospro.fnt"));
        boldFont = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));
    }

    @Override
    public void show() {
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"), 400, 240, 800, 480);
        stage.addActor(background);

        Text title = new Text("How to Play", new Label.LabelStyle(boldFont.copy(0.32f), Color.valueOf("#FCC253")));
        title.setPosition(400, 440);
        stage.addActor(title);

        // One style shared by every rule line, so all lines share the same size and colour.
        Label.LabelStyle style = new Label.LabelStyle(font.copy(0.18f), Color.WHITE);
        // First line's y; each later one goes 26 units lower.
        int y = 395;
        for (String line : LINES) {
            // All lines start at x = 30 and extend right from it, so they need no width of their
            // own.
            stage.addActor(new Text(line, style, 30, y, Align.left));
            y -= 26;
        }

        // Catching BACK keeps the system from handling it, so the adapter below receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer multiplexer = new InputMultiplexer();
        // Comes first in the multiplexer: BACK is consumed here and other keys pass on to the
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

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // false leaves the camera unmoved on resize.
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

/*
 * Shows a scrolling table of ranked players for either the weekly or the all-time leaderboard,
 * with two header buttons that switch between the two. show() builds the static sprites, sends the
 * network request through getLeaderboards() and puts up a "Loading..." notice. The JSON reply is
 * expected to come back through loadLeaderboards(), which turns it into Player objects and builds
 * one striped row per player. The notice field links the request to the reply, so show() must run
 * before loadLeaderboards().
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.Font;
import com.zaldania.matatu.Leaderboard;
import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.Player;
import com.zaldania.matatu.Rectangle;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.ServerAction;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Text;
import com.zaldania.matatu.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;

public class LeaderboardsScreen extends MatatuScreen implements Screen {
    Leaderboard leaderboardType;
    SpriteBatch batch;
    Font font;
    Label.LabelStyle style;
    VerticalGroup mainVG;
    ScrollPane scrollPane;
    Container container;
    VerticalGroup list;
    Text notice;

    /**
     * Points input at the stage straight away, but show() replaces this with a multiplexer. The
     * label style scales the bitmap font to a quarter size and is shared by every Text on this
     * screen.
     */
    public LeaderboardsScreen(Leaderboard leaderboardType) {
        super(ScreenType.LEADERBOARDS);
        this.leaderboardType = leaderboardType;
        stage = new Stage(Matatu.instance.viewport);
        batch = new SpriteBatch();
        Gdx.input.setInputProcessor(stage);

        font = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));
        style = new Label.LabelStyle(font.copy(0.25f), Color.valueOf("#FFFFFF"));
    }

    @Override
    public void show() {
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"), 400, 240, 800, 480);
        stage.addActor(background);

        Sprite title = new Sprite(ResourceManager.textureAtlas.findRegion(leaderboardType == Leaderboard.WEEKLY ? "weekly_top_ten_title":"leaderboard_title"), 400, 420);
        stage.addActor(title);

        final Sprite top10 = new Sprite(ResourceManager.textureAtlas.findRegion("weekly_top_ten_button"), 100 , 440);
        // Returning true from touchDown makes scene2d deliver the matching touchUp. The press dims
        // the button to half alpha and plays the click; the release restores it and opens a fresh
        // screen, even when the weekly board is already showing.
        top10.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
                top10.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button){
                top10.setAlpha(1f);
                Matatu.instance.setScreen(new LeaderboardsScreen(Leaderboard.WEEKLY));
            }
        });
        stage.addActor(top10);

        final Sprite full = new Sprite(ResourceManager.textureAtlas.findRegion("leaderboards_button"), 700, 440);
        full.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
                full.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button){
                full.setAlpha(1f);
                Matatu.instance.setScreen(new LeaderboardsScreen(Leaderboard.ALL_TIME));
            }
        });
        stage.addActor(full);

        getLeaderboards();

        // Catching BACK stops Android from closing the app, so the key can lead to the main menu
        // instead. The key adapter is added before the stage so it sees key events first;
        // returning false for other keys passes them on to the stage.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(new InputAdapter() {
            @Override
            public boolean keyDown (int keycode) {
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

    private void getLeaderboards() {
        // 9 requests the all-time leaderboard, 8 the weekly one
        Matatu.instance.networkFunctions.getLeaderboards(leaderboardType == Leaderboard.ALL_TIME ? ServerAction.ALL_TIME_LEADERBOARDS : ServerAction.TOP_TEN);

        // Created here and not in the constructor, so a reply that arrives before show() has run
        // would find notice still null.
        notice = new Text("Loading...", style);
        notice.setPosition(400,200);
        stage.addActor(notice);
    }

    /**
     * Intended as the callback for the network reply. With no players the notice stays visible and
     * its text changes to the empty message. Otherwise it is hidden and a new list is built and
     * added on top of the stage.
     */
    public void loadLeaderboards(JsonValue response) {
        ArrayList<Player> players = getPlayersFromJson(response);
        notice.setVisible(players.size() < 1 );
        if (players.size() == 0) {
            notice.setText("Empty leaderboards...check back later");
            return;
        }
        list = new VerticalGroup();

        int i = 0;
        Rectangle background;
        for (Player player:players) {
            Group playerRow = new Group();
            playerRow.setSize(800, 40);

            // Only even rows get the stripe, so the 1st, 3rd and 5th rows are shaded. The
            // rectangle is placed at (400, 20), the centre of the 800x40 row, and drawn as 20%
            // opaque black.
            if (i%2 == 0) {
                background = new Rectangle(400, 20, 800, 40, Color.BLACK);
                background.getColor().a = 0.2f;
                playerRow.addActor(background);
            }
            // Rank sits left-aligned at x=50, the nickname at x=200, and the formatted points
            // right-aligned at x=750, so the columns line up across rows.
            playerRow.addActor(new Text(Integer.toString(player.rank), style, 50, 20, Align.left));
            playerRow.addActor(new Text(player.nickname, style, 200, 20, Align.left));
            playerRow.addActor(new Text(Utils.getFormattedPrice(player.points), style, 750, 20, Align.right));

            list.addActor(playerRow);
            i++;
        }

        // The list is wrapped in a ScrollPane inside a 400-high Container, so rows that do not fit
        // can be scrolled.
        scrollPane = new ScrollPane(list);
        container = new Container(scrollPane);
        container.height(400);

        mainVG = new VerticalGroup();
        mainVG.setSize(800, 375);
        mainVG.addActor(container);
        stage.addActor(mainVG);

    }

    /**
     * A reply that is not a JSON array gives an empty list, which loadLeaderboards reports as an
     * empty leaderboard. Missing fields fall back to rank -1, points 0 and nickname "N/A", so a
     * partial entry still shows as a row.
     */
    private ArrayList<Player> getPlayersFromJson(JsonValue response) {
        ArrayList<Player> players = new ArrayList<>();
        if (response.isArray()){
            Player player;
            for (int i=0; i<response.size; i++){
                player = new Player();

                JsonValue playerJson = response.get(i);
                player.rank = playerJson.getInt("rank", -1);
                player.points = playerJson.getInt("points", 0);
                player.nickname = playerJson.getString("nickname", "N/A");
                players.add(player);

            }
        }

        return players;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0,0,0,1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Advances actors by the frame time taken from Gdx.graphics rather than from the delta
        // parameter.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The false argument leaves the camera where it is instead of centring it on the new size.
        stage.getViewport().update(width, height, false);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        // Frees the native resources this screen created: the stage, the batch and the font loaded
        // in the constructor.
        stage.dispose();
        batch.dispose();
        font.dispose();
    }
}

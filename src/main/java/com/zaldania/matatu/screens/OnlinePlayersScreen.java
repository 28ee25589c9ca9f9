/*
 * Shows a scrollable table of online players that is fetched again and again on a timer while the
 * screen is visible. show() builds the static headers and starts the timer, whose task only
 * requests the player list. loadPlayers is then given the result as a JSON array, turns it into
 * Player objects and replaces any previous table with a new one. Tapping a row stops the timer and
 * passes the stage and that player's nickname to CommonGameFunctions.prepareGameRequest. The timer
 * is stopped on pause, hide and a row tap, and is restarted on resume only while the current
 * screen type is ONLINE.
 */
package com.zaldania.matatu.screens;

import static com.zaldania.matatu.Matatu.instance;

import com.zaldania.matatu.CommonGameFunctions;
import com.zaldania.matatu.Constants;
import com.zaldania.matatu.Font;
import com.zaldania.matatu.Player;
import com.zaldania.matatu.Rectangle;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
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
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;

public class OnlinePlayersScreen extends MatatuScreen implements Screen {

    SpriteBatch batch;

    Text notice;
    Font font;
    /**
     * Created in show(), so it is null until then; every method that stops or starts it checks for
     * null first.
     */
    Timer refreshPlayers;
    /**
     * Shared by the notice and every cell of the player rows, so all of them use the same
     * 0.25-scaled white font.
     */
    Label.LabelStyle style;

    Table list;
    Container container;
    ScrollPane scrollPane;
    VerticalGroup mainVG;

    public OnlinePlayersScreen() {
        super(ScreenType.ONLINE);
        this.stage = new Stage(instance.viewport);
        this.batch = new SpriteBatch();

        // Until show() runs, input goes straight to the stage; show() replaces this with a
        // multiplexer so the back key is seen first.
        Gdx.input.setInputProcessor(this.stage);
        this.font = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));
        this.style = new Label.LabelStyle(font.copy(0.25f), Color.valueOf("#FFFFFF"));
    }

    @Override
    public void show() {

        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"),400,240, 800, 480);
        this.stage.addActor(background);

        Sprite title = new Sprite(ResourceManager.textureAtlas.findRegion("online_players_title"), 400, 420);
        this.stage.addActor(title);

        this.notice = new Text("Loading...", this.style);
        this.notice.setPosition(400f, 200f);
        this.stage.addActor(this.notice);

        Text tapMessage = new Text("Tap on any player to start game",
                new Label.LabelStyle(this.font.copy(0.18f), Color.WHITE));
        tapMessage.setPosition(670f, 420f);
        this.stage.addActor(tapMessage);

        Label.LabelStyle playerListStyle = new Label.LabelStyle(this.font.copy(0.25f), Color.CYAN);
        Text rankHeader = new Text("Rank", playerListStyle, 50, 360, Align.left);
        this.stage.addActor(rankHeader);

        Text nicknameHeader = new Text("Nickname", playerListStyle, 200, 360, Align.left);
        this.stage.addActor(nicknameHeader);

        Text pointsHeader = new Text("Points this Week", playerListStyle, 750, 360, Align.right);
        this.stage.addActor(pointsHeader);

        // Interval in seconds, read from preferences with a constant as the fallback.
        int refreshInterval = instance.preferences.getInteger(Constants.ONLINE_PLAYERS_REFRESH_INTERVAL, Constants.DEFAULT_ONLINE_PLAYERS_REFRESH_INTERVAL);

        // Fetch the online players now and then at every refresh interval
        this.refreshPlayers = new Timer();
        // The delay of 0 makes the first fetch happen at once, and the task then repeats at
        // refreshInterval until the timer is stopped.
        this.refreshPlayers.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                instance.networkFunctions.getOnlinePlayers();
            }
        }, 0, refreshInterval);

        // Catching BACK stops the platform from handling the key itself, so keyDown below receives
        // it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        // This adapter comes before the stage, so it sees keys first: it consumes BACK by
        // returning true and lets every other key reach the stage by returning false.
        inputMultiplexer.addProcessor(new InputAdapter() {
            public boolean keyDown (int keycode) {
                if (keycode == Input.Keys.BACK) {
                    instance.setScreen(new MainMenu());
                    return true;
                }
                return false;
            }
        });
        inputMultiplexer.addProcessor(this.stage);

        Gdx.input.setInputProcessor(inputMultiplexer);
    }


    /**
     * Each call rebuilds the whole table from scratch, so the list always shows only the latest
     * response.
     */
    public void loadPlayers(JsonValue playerListJson) {
        ArrayList<Player> playerList = getPlayersFromJson(playerListJson);
        // For example, an empty response keeps the notice visible with the "no players" text,
        // while one or more players hide it, which also hides the initial "Loading..." text.
        this.notice.setVisible(playerList.size() < 1);

        // On the first call mainVG is still null; on later calls the old table is removed so that
        // new rows don't pile up on top of it.
        if (this.mainVG != null && this.mainVG.hasParent())
            this.mainVG.remove();

        if (playerList.isEmpty()) {
            this.notice.setText("No players online...check back later");
            return;
        }

        list = new Table();
        list.top().left();

        int rowIndex = 0;
        for (Player player : playerList) {
            Group playerRow = new Group();
            playerRow.setSize(800f, 40f);

            // Rows 0, 2, 4 and so on get a black stripe at 20% alpha, which alternates the row
            // shading.
            if (rowIndex % 2 == 0) {
                Rectangle background = new Rectangle(400f, 20f, 800f, 40f, Color.BLACK);
                background.getColor().a = 0.2f;
                playerRow.addActor(background);
            }

            // The x positions 50, 200 and 750 and the alignments match the Rank, Nickname and
            // Points headers, so each value lines up under its heading.
            playerRow.addActor(new Text(Integer.toString(player.rank), style, 50, 20, Align.left));
            playerRow.addActor(new Text(player.nickname, style, 200, 20, Align.left));
            playerRow.addActor(new Text(Utils.getFormattedPrice(player.points), style, 750, 20, Align.right));

            playerRow.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);

                    instance.playSound(ResourceManager.menuClickSound);

                    // The timer is stopped before the request is prepared, so the list is not
                    // rebuilt behind the request.
                    stopRefreshingList();
                    CommonGameFunctions.prepareGameRequest(stage, player.nickname);
                }
            });

            // Each row is fixed at 800x40, and row() ends the table row so that players stack
            // vertically.
            this.list.add(playerRow).width(800f).height(40f).row();
            rowIndex++;
        }

        // pack sizes the table to its rows; for example, 12 players give a height of 480, which
        // tells the scroll pane how far it can scroll.
        this.list.pack();

        /*
        Create the scroll pane
         */
        this.scrollPane = new ScrollPane(this.list);
        this.container = new Container(this.scrollPane);
        // The height of 330 limits the visible area to about eight 40-pixel rows; any further rows
        // are reached by scrolling.
        this.container.height(330f);

        // No position is set, so the group sits at the stage origin and fills y 0 to 330, below
        // the headers at 360.
        this.mainVG = new VerticalGroup();
        this.mainVG.setSize(800f,330f);
        this.mainVG.addActor(this.container);

        this.stage.addActor(this.mainVG);

    }

    /*
        Convert JSON Values to ArrayList
         */
    private ArrayList<Player> getPlayersFromJson(JsonValue playerListJson) {
        // Input that is not an array yields an empty list, which loadPlayers shows as "no
        // players". Missing fields fall back to rank -1, 0 points and the nickname "N/A".
        ArrayList<Player> playerList = new ArrayList<Player>();

        if (playerListJson.isArray()) {
            for (int i = 0; i < playerListJson.size; i++) {
                Player player = new Player();

                JsonValue json = playerListJson.get(i);
                player.rank = json.getInt("rank", -1);
                player.points = json.getInt("points", 0);
                player.nickname = json.getString("nickname", "N/A");

                playerList.add(player);
            }
        }

        return playerList;
    }

    /**
     * Public so that code outside this class can stop the polling; the null check covers a call
     * made before show().
     */
    public void stopRefreshingList() {
        if (this.refreshPlayers != null)
            this.refreshPlayers.stop();
    }

    @Override
    public void render(float delta) {
        // Clears to opaque black each frame before the stage advances its actions and draws.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        this.stage.act(Gdx.graphics.getDeltaTime());
        this.stage.draw();

    }

    @Override
    public void resize(int width, int height) {
        // The false argument leaves the camera where it is rather than centring it on the resized
        // viewport.
        stage.getViewport().update(width, height, false);
    }

    @Override
    public void pause() {
        Utils.loge("pause()");

        // Stop refreshing the player list
        if (this.refreshPlayers != null)
            this.refreshPlayers.stop();
    }

    @Override
    public void resume() {
        Utils.loge("resume()");

        // Refresh the player list again, unless a request popup stopped it
        if (this.refreshPlayers != null && instance.getScreenType() == ScreenType.ONLINE)
            this.refreshPlayers.start();
    }

    @Override
    public void hide() {
        Utils.loge("hide()");

        // Stop refreshing the player list
        if (this.refreshPlayers != null)
            this.refreshPlayers.stop();
    }

    @Override
    public void dispose() {
        Utils.loge("dispose()");
        this.stage.dispose();
        this.batch.dispose();
        this.font.dispose();
    }
}

/*
 * Builds and runs the main menu. show() lays out sprites and labels on the stage, and wires each
 * tap to a click sound and a screen change. It then installs a Back-key handler that runs ahead of
 * the stage. Alongside the layout it starts background work: registering with the network service,
 * loading ads, fetching the ad type once, and downloading the theme list, whose handler may badge
 * the customize button. A popup scheduled by the constructor sets popupShowing, which the Back
 * handler reads to choose between closing the overlay and exiting the app.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.CommonGameFunctions;
import com.zaldania.matatu.Constants;
import com.zaldania.matatu.Font;
import com.zaldania.matatu.GameType;
import com.zaldania.matatu.Leaderboard;
import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.NetworkState;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Statistics;
import com.zaldania.matatu.Text;
import com.zaldania.matatu.Theme;
import com.zaldania.matatu.ThemeFunctions;
import com.zaldania.matatu.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MainMenu extends MatatuScreen implements Screen {

    /**
     * Kept as a field because addNewNotification() places the "new" badge relative to this
     * button's size.
     */
    Sprite customize;
    Text nickname;
    Text points;
    /**
     * Set true by showNotificationPopup() and cleared by the Back handler on every Back press, so
     * only the first Back after the popup closes it instead of exiting.
     */
    boolean popupShowing = false;

    /**
     * Created here and released in dispose() together with the stage and the font.
     */
    SpriteBatch batch;
    Font font;

    /**
     * The stage is the input processor only until show() replaces it with a multiplexer that
     * handles the Back key first.
     */
    public MainMenu() {
        super(ScreenType.MAIN_MENU);
        stage = new Stage(Matatu.instance.viewport);
        batch = new SpriteBatch();
        Gdx.input.setInputProcessor(stage);
        font = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));

        // libGDX Timer runs the task on the application thread one second later, so the popup is
        // added to the stage after show() has built the menu.
        Timer.schedule(new Timer.Task(){
            @Override
            public void run() {
                showNotificationPopup();
            }
        }, 1);
    }

    @Override
    public void show() {

        // Full-screen 800x480 background centred at 400,240, added first so later actors are drawn
        // over it.
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"), 400,240, 800,480);
        stage.addActor(background);

        int y = 375;

        Sprite title = new Sprite(ResourceManager.textureAtlas.findRegion("matatu_title"), 400, y, 1.1f);
        stage.addActor(title);

        // The three game-mode buttons share y = 200 and sit at x = 150, 400 and 650. x and y are
        // reused and reassigned for each later button.
        y = 200;
        String button;
        int x;
        button = "classic";
        x = 150;

        Sprite classic = new Sprite(ResourceManager.textureAtlas.findRegion(button), x, y, 1.1f);
        classic.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                classic.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                classic.setAlpha(1f);
                Matatu.instance.setScreen(new GameScreen(GameType.CLASSIC));
            }
        });
        stage.addActor(classic);

        button = "joker";
        x = 400;

        Sprite joker = new Sprite(ResourceManager.textureAtlas.findRegion(button), x, y, 1.1f);
        joker.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                joker.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                joker.setAlpha(1f);
                Matatu.instance.setScreen(new GameScreen(GameType.JOKER));
            }
        });
        stage.addActor(joker);

        button = "two_player";
        x = 650;

        Sprite twoplayer = new Sprite(ResourceManager.textureAtlas.findRegion(button), x, y, 1.1f);
        twoplayer.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                twoplayer.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Logs an analytics event, then takes the same route as the online button through
                // twoPlayerClicked().
                Matatu.instance.platformFunctions.logFirebaseEvent("TWO_PLAYER_LINK");
                twoplayer.setAlpha(1f);
                twoPlayerClicked();
            }
        });
        stage.addActor(twoplayer);

        button = "help";
        x = 720;
        y = 440;


        Sprite help = new Sprite(ResourceManager.textureAtlas.findRegion("main_menu_" + button+ "_button"), x, y);
        help.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                help.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                Matatu.instance.setScreen(new HelpScreen());
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                help.setAlpha(1f);
            }
        });
        stage.addActor(help);

        button = "online";
        x = 80;
        Sprite online = new Sprite(ResourceManager.textureAtlas.findRegion("main_menu_" + button+ "_button"), x, y);
        online.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                online.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                online.setAlpha(1f);
                twoPlayerClicked();
            }
        });
        stage.addActor(online);

        // The bottom row uses y = 40, with the top-ten button at x = 110, customize at x = 700 and
        // account at x = 400.
        x = 110;
        y = 40;
        button = "weekly_top_ten";
        Sprite top10 = new Sprite(ResourceManager.textureAtlas.findRegion(button + "_button"), x, y);
        top10.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                top10.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                top10.setAlpha(1f);
                Matatu.instance.setScreen(new LeaderboardsScreen(Leaderboard.WEEKLY));
            }
        });
        stage.addActor(top10);

        x = 700;
        customize = new Sprite(ResourceManager.textureAtlas.findRegion("customize_button"), x,y);
        customize.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                customize.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                customize.setAlpha(1f);
                Matatu.instance.setScreen(new CustomizeScreen());
            }
        });
        stage.addActor(customize);

        x = 400;
        Sprite account = new Sprite(ResourceManager.textureAtlas.findRegion("account_bg"), x, y);
        account.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                account.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                account.setAlpha(1f);
                Matatu.instance.setScreen(new AccountScreen());
            }
        });
        stage.addActor(account);

        // Both account labels share a copy of the base font scaled to 0.25 and drawn in a gold
        // colour.
        Label.LabelStyle scoreLabelStyle = new Label.LabelStyle(font.copy(0.25f), Color.valueOf("#FCC253"));
        nickname = new Text(Statistics.getNickname(), scoreLabelStyle);
        // With x = 400 and y = 40, the nickname sits at 420,50 and the points line below it at
        // 420,25, over the account background.
        nickname.setPosition(x + 20, y + 10);
        // Taps on the label dim the account sprite and open AccountScreen, so the label behaves
        // like the background it covers.
        nickname.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                account.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                account.setAlpha(1f);
                Matatu.instance.setScreen(new AccountScreen());
            }
        });
        stage.addActor(nickname);

        points = new Text(Utils.getFormattedPrice(Matatu.preferences.getInteger(Constants.POINTS, 0)) + " pts", scoreLabelStyle);
        points.setPosition(x + 20, y - 15);
        points.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                account.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                account.setAlpha(1f);
                Matatu.instance.setScreen(new AccountScreen());
            }
        });
        stage.addActor(points);

        // Network warning icon placed near the help button at 710,348 and scaled to 0.48.
        CommonGameFunctions.showNetworkWarning(stage, 710, 348, 0.48f);

        // Registers only when the connection state is not CONNECTED, so returning to the menu
        // while connected does not register again.
        if(Matatu.instance.networkFunctions.getState() != NetworkState.CONNECTED) Matatu.instance.networkFunctions.register();

        // Ad views are posted two seconds after the menu appears.
        Timer.schedule(new Timer.Task(){
            @Override
            public void run() {
                ThemeFunctions.postAdViews();
            }
        }, 2);

        Matatu.instance.platformFunctions.loadAd(ScreenType.MAIN_MENU);
        Matatu.instance.platformFunctions.loadRewardedAd();

        // One-time migration: on the first run without the AD_TYPE_RESET flag, the stored ad type
        // is removed and the flag saved. Because this runs before getAdType(), that call then
        // finds no ad type and fetches it from the server.
        if (!Matatu.preferences.getBoolean(Constants.AD_TYPE_RESET, false)) {
            Utils.loge("Resetting ad type");
            Matatu.preferences.remove(Constants.AD_TYPE);
            Matatu.preferences.putBoolean(Constants.AD_TYPE_RESET, true);
            Matatu.preferences.flush();
        }

        // Stops the platform from handling Back by default, so the adapter below decides between
        // closing the popup and exiting.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer multiplexer = new InputMultiplexer();
        // Added before the stage so Back is handled here and consumed. Any other key returns false
        // and falls through to the stage.
        multiplexer.addProcessor(new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    if (popupShowing) {
                        // The overlay is hidden only when the current screen type is not
                        // GAME_REQUEST. popupShowing is still cleared in that case.
                        if (Matatu.instance.getScreenType() != ScreenType.GAME_REQUEST) {
                            CommonGameFunctions.hideOverlayScreen();
                        }
                    } else {
                        Gdx.app.exit();
                    }

                    popupShowing = false;
                    return true;
                }
                return false;
            }
        });
        multiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(multiplexer);

        getAdType();
        downloadThemes();
    }

    /**
     * Loads new.png, takes a 512x512 region and scales it to 0.1. The x uses the customize
     * button's x of 700 minus half its width, and the y is half its height plus the button's y of
     * 40. Each call adds another actor.
     */
    void addNewNotification() {
        Texture texture = new Texture(Gdx.files.internal("new.png"));
        TextureRegion region = new TextureRegion(texture, 0,0, 512, 512);
        Sprite newSprite = new Sprite(region, Math.round(700 - (customize.getWidth() / 2)), Math.round((customize.getHeight() / 2) + 40));
        newSprite.setScale(0.1f);
        stage.addActor(newSprite);
    }

    private void testAdHits() {
        Utils.loge("testAdHits()");
        Theme theme = new Theme("", "#ffffff", false);
        theme.isExternal = true;
        theme.link = "https://studio.example";
        theme.id = 31;

        for (int i = 0; i < 10; i++) {
            ThemeFunctions.recordAdView(theme, false);
        }
        ThemeFunctions.postAdViews();
    }

    /**
     * Prompts for a phone number only when none is stored and the last prompt was more than 14
     * days ago. Otherwise it opens OnlinePlayersScreen. The stored time defaults to 0, so the
     * first click without a phone always prompts. Saving the current time means a second click
     * within 14 days goes straight to the online screen.
     */
    private void twoPlayerClicked() {
        String phoneStr = Matatu.preferences.getString(Constants.PHONE);
        long timeShown = Matatu.preferences.getLong(Constants.PREFS_PHONE_PROMPT_LAST_SHOWN, 0);
        Utils.log("twoPlayerClicked() -> " + phoneStr + ":" + timeShown);
        if (Utils.isEmptyString(phoneStr) && (System.currentTimeMillis() - timeShown > TimeUnit.DAYS.toMillis(14))) {
            InputListener listener = new  InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Matatu.instance.playSound(ResourceManager.menuClickSound);
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    showTwoPlayerPhonePopup();
                }
            };

            // The popup's listener opens the phone-entry dialog when tapped. This path returns
            // without changing screen.
            CommonGameFunctions.showNotificationPopup(stage, "Enter phone number to play online for free.", null, null, listener);

            Matatu.preferences.putLong(Constants.PREFS_PHONE_PROMPT_LAST_SHOWN, System.currentTimeMillis());
            Matatu.preferences.flush();
            return;
        }

        Matatu.instance.setScreen(new OnlinePlayersScreen());
    }

    /**
     * Opens the platform text-input dialog prefilled with the stored phone. A cancel changes
     * nothing.
     */
    private void showTwoPlayerPhonePopup() {
        Input.TextInputListener listener = new Input.TextInputListener() {
            @Override
            public void input(String phone) {
                // An empty result from validation is treated as invalid. Only a non-empty value is
                // saved, flushed and sent to the network service.
                phone = Utils.validatePhoneNumber(phone);
                if (Utils.isEmptyString(phone)) {
                    Matatu.instance.toastShort("Please enter a valid Airtel or MTN phone number");
                } else {
                    Matatu.preferences.putString(Constants.PHONE, phone);
                    Matatu.preferences.flush();

                    Matatu.instance.toastShort("Please wait...");
                    Matatu.instance.networkFunctions.updatePhoneNumber(phone);
                }
            }

            @Override
            public void canceled() {
            }
        };

        Gdx.input.getTextInput(listener, "Phone Number", Matatu.preferences.getString(Constants.PHONE), "Phone Number");
    }

    /**
     * Refreshes both labels from current preferences. It needs show() to have created nickname and
     * points first.
     */
    public void updateAccountInfo() {
        nickname.setText(Statistics.getNickname());
        points.setText(Utils.getFormattedPrice(Matatu.preferences.getInteger(Constants.POINTS, 0)) + " pts");
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Steps actors by the frame time read from Gdx.graphics, then draws them over the black
        // clear.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Updates the viewport without re-centring the camera.
        stage.getViewport().update(width, height, false);
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void hide() { }

    /**
     * The stage, the batch and the font are disposed here.
     */
    @Override
    public void dispose() { stage.dispose(); batch.dispose(); font.dispose(); }

    /**
     * Reads the stored notification fields, each defaulting to an empty string, and passes the
     * message, button label and link to the shared popup. popupShowing is set regardless of the
     * message, so the next Back press closes the popup rather than exiting.
     */
    private void showNotificationPopup() {
        String title = Matatu.preferences.getString(Constants.POPUP_NOTIFICATION_TITLE, "");
        String message = Matatu.preferences.getString(Constants.POPUP_NOTIFICATION_MESSAGE, "");
        String link = Matatu.preferences.getString(Constants.POPUP_NOTIFICATION_LINK, "");
        String buttonText = Matatu.preferences.getString(Constants.POPUP_NOTIFICATION_LABEL, "");

        CommonGameFunctions.showNotificationPopup(stage, message, buttonText, link);
        popupShowing = true;
    }

    /**
     * Sends the request only when no ad type is stored yet. A 200 response body is saved as the ad
     * type. Any other status, a failure or a cancellation is only logged, leaving it empty for the
     * next visit.
     */
    private void getAdType() {
        String adType = Statistics.getAdType(null);
        if (!Utils.isEmptyString(adType)) return;

        Net.HttpRequest httpRequest = new Net.HttpRequest ("GET");
        httpRequest.setUrl("https://api.example/api/ad-type");

        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                if (httpResponse.getStatus().getStatusCode() != 200) {
                    Utils.loge("failed to get ad type -> " + httpResponse.getStatus());
                } else {
                    Statistics.setAdType(httpResponse.getResultAsString());
                }
            }

            @Override
            public void failed(Throwable t) {
                Utils.loge("failed to get ad type -> " + t.getMessage());
            }

            @Override
            public void cancelled() {
                Utils.loge("failed to get ad type - cancelled");
            }
        });
    }

    private void downloadThemes() {
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder();

        // The nickname is URL-encoded as UTF-8, so for example "Jo Bo" becomes "?nickname=Jo+Bo".
        // If encoding throws, the query stays empty and the request goes out without it.
        String nicknameQuery = "";
        Utils.log("Nickname: " + Matatu.preferences.getString(Constants.NICKNAME, ""));
        try {
            nicknameQuery = "?nickname=" + URLEncoder.encode(Matatu.preferences.getString(Constants.NICKNAME, ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Net.HttpRequest httpRequest = httpRequestBuilder.newRequest().method(Net.HttpMethods.POST)
                .url("https://api.example/api/themes/" + nicknameQuery)
                .build();
        Utils.log("Starting() -> ");
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // The body is parsed on the network callback thread. Stage changes are then posted
                // to the application thread with postRunnable, since actors must be touched there.
                final JsonValue json = new JsonReader().parse(httpResponse.getResultAsString());
                final int status = httpResponse.getStatus().getStatusCode();
                Utils.log("handleHttpResponse() -> " + status);
                Utils.log("handleHttpResponse() -> " + json);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // On an error status, or a null or empty result, the previously cached
                        // themes stay as they are.
                        if (status != 200 || json == null || json.size == 0) {

                        } else {
                            // A non-empty array from a 200 response replaces the cached themes as
                            // raw JSON text.
                            Matatu.preferences.putString("cached_themes", json.toString());
                            Matatu.preferences.flush();

                            ArrayList<Theme> themes = new ArrayList<>();
                            for (int i = 0; i < json.size; i++) {
                                Theme theme = new Theme(json.get(i));
                                long diff = new Date().getTime() - theme.created_at.getTime();
                                // Integer division by one day's milliseconds truncates. A theme 6
                                // days 23 hours old gives 6 and is badged, while one 7 days 1 hour
                                // old gives 7 and is not. The break stops the scan at the first
                                // recent theme, so one response adds at most one badge.
                                long diffDays = diff / (24 * 60 * 60 * 1000);
                                // Mark the customize button when a theme is less than a week old
                                if (diffDays < 7) {
                                    addNewNotification();
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void failed(Throwable t) {
                Utils.loge("failed() to do -> " + t.getMessage());
            }

            @Override
            public void cancelled() {
                Utils.loge("cancelled() ad views update");
            }
        });
    }
}

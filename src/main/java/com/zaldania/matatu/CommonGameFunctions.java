/*
 * Static helpers for the game's modal popups, the game-request handshake between two players,
 * notification links and a network warning. Every popup is built on one shared overlay:
 * initializeOverlay replaces any current one, content actors are added to it, and showOverlay
 * (directly or through showPopup) scales it into view. Request, incoming-request and decline
 * popups share one countdown timer and counter, so starting any of them cancels the previous
 * countdown. The static opponent, previousScreen and Matatu.instance.screenType fields carry the
 * handshake state between popups, incoming network messages and timer ticks. A separate repeating
 * timer polls the network state and pulses a warning sprite while the connection is down.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.AboutScreen;
import com.zaldania.matatu.screens.AccountScreen;
import com.zaldania.matatu.screens.CustomizeScreen;
import com.zaldania.matatu.screens.GameScreen;
import com.zaldania.matatu.screens.HelpScreen;
import com.zaldania.matatu.screens.LeaderboardsScreen;
import com.zaldania.matatu.screens.MainMenu;
import com.zaldania.matatu.screens.OnlinePlayersScreen;
import com.zaldania.matatu.screens.SubscriptionScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;

import java.util.concurrent.TimeUnit;

public class CommonGameFunctions {

    /**
     * Called by showPopup's timer once per tick, about once a second; each implementation
     * decrements popupCounter itself and decides what happens when it reaches zero.
     */
    private interface PopupCounterCallback {
        void callback();
    }

    /**
     * Polls the network state for the warning sprite; replaced on each showNetworkWarning call and
     * stopped by stopNetworkWarning.
     */
    private static Timer networkMonitorTimer;
    /**
     * Last network state acted upon; the warning only changes when a poll sees a state different
     * from this one.
     */
    private static NetworkState previousState = NetworkState.CONNECTED;
    /**
     * Nickname of the player currently being requested or requesting; compared case-insensitively
     * against incoming messages to recognise the same player.
     */
    private static String opponent = "";
    /**
     * Seconds left on the active popup countdown; reset by showPopup and decremented by each
     * countdown callback.
     */
    private static int popupCounter = 10;
    /**
     * Countdown timer shared by all counting popups; only one runs at a time.
     */
    private static Timer popupTimer;
    /**
     * The single overlay on screen, if any; each initializeOverlay removes the previous one first.
     */
    private static OverlayContainer overlayContainer;
    /**
     * Screen type active before an incoming request popup took over; restored when that popup is
     * declined or times out.
     */
    private static ScreenType previousScreen = ScreenType.INITIALIZATION;

    /**
     * Uses the default dim level of 0.7 for the backdrop.
     */
    public static OverlayContainer initializeOverlay(Stage screenStage) {
        return initializeOverlay(screenStage, 0.7f);
    }

    /**
     * Creates a new overlay holding a black backdrop of the given alpha, adds it to the stage at
     * scale 0 and stores it as the current overlay. It stays invisible until showOverlay scales it
     * up, so callers add their actors first and then show it.
     */
    public static OverlayContainer initializeOverlay(Stage screenStage, float alpha) {

        // Removing the old overlay at once, rather than animating it, keeps two overlays from
        // stacking; it also hides the ad view through hideOverlayScreen.
        hideOverlayScreen(true);

        Rectangle screenOverlay = new Rectangle(400f, 240f, 800f, 480f, Color.BLACK, false);
        screenOverlay.setAlpha(alpha);

        overlayContainer = new OverlayContainer(800f, 480f);
        overlayContainer.addActor(screenOverlay);
        // Scale 0 hides the container until showOverlay animates it to full size.
        overlayContainer.setScale(0);
        screenStage.addActor(overlayContainer);

        return overlayContainer;
    }

    /**
     * Animates the current overlay from its current scale to full size over half a second; expects
     * initializeOverlay to have set the container first.
     */
    public static void showOverlay() {
        overlayContainer.addAction(Actions.scaleTo(1f, 1f, 0.5f));
    }

    /**
     * Animated variant: shrinks the overlay over half a second before removing it.
     */
    public static void hideOverlayScreen() {
        Utils.loge("hideOverlayScreen() -> short");
        hideOverlayScreen(false);
    }

    /**
     * Removes the current overlay either at once or after a half-second shrink; does nothing when
     * no overlay was ever created, and in both cases the ad view is hidden.
     */
    public static void hideOverlayScreen(boolean immediately) {
        if (overlayContainer == null) return;

        if (immediately) {
            overlayContainer.remove();
        } else {
            // The closing action reads the static field when it completes, so it removes whichever
            // container is current at that moment.
            overlayContainer.addAction(Actions.sequence(Actions.scaleTo(0, 0, 0.5f), new Action() {
                @Override
                public boolean act(float delta) {
                    overlayContainer.remove();
                    return true;
                }
            }));
        }

        // force ad to hide
        Matatu.instance.platformFunctions.hideAdView();
    }

    /**
     * Shows a prompt offering a rewarded ad or a subscription, on a lightly dimmed overlay (alpha
     * 0.2).
     */
    public static void showRevenuePrompt(final Stage screenStage) {

        // When the configured ad type is anything other than "rewarded" (compared
        // case-insensitively), the rewarded ad is requested straight away and no prompt is built.
        if (!Statistics.getAdType(Constants.DEFAULT_AD_TYPE).equalsIgnoreCase("rewarded")) {
            Matatu.instance.platformFunctions.showRewardedAd();
            return;
        }

        Matatu.instance.platformFunctions.logFirebaseEvent("SHOW_REVENUE_PROMPT");

        Font titleFont = new Font(Gdx.files.internal("fonts/lithospro.fnt"));
        Font signatureFont = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));

        Texture backgroundTexture = new Texture(Gdx.files.internal("gfx/notification.png"));
        final Sprite background = new Sprite(new TextureRegion(backgroundTexture, 0, 0, 524, 381), 400, 240);
        background.setScale(.8f);

        String text = "Watch an Ad or pay a subscription to continue playing";
        Label.LabelStyle style = new Label.LabelStyle(signatureFont.copy(.28f), Color.valueOf("#FCC253"));
        final Text message = new Text(text, style);
        message.setWidth(360);
        message.setWrap(true);
        message.setPosition(400, 320);
        message.getStyle().font.getData().setLineHeight(120);

        Texture buttonTexture = new Texture(Gdx.files.internal("gfx/btn_watch_ad.png"));
        final Sprite watchVideo = new Sprite(new TextureRegion(buttonTexture), 400, 240);
        watchVideo.setScale(0.8f);

        // Touch feedback: half alpha while pressed; releasing restores full alpha and asks the
        // platform for the rewarded ad.
        watchVideo.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                watchVideo.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                watchVideo.setAlpha(1);
                Matatu.instance.platformFunctions.showRewardedAd();
            }
        });


        Texture subscribeTexture = new Texture(Gdx.files.internal("gfx/btn_pay_subscription.png"));
        final Sprite pay = new Sprite(new TextureRegion(subscribeTexture), 400, 160);
        pay.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                pay.setAlpha(.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                pay.setAlpha(1);
                Matatu.instance.platformFunctions.logFirebaseEvent("SUBSCRIBE_BUTTON");
                // The screen change is posted to run on the render thread rather than inside the
                // touch handler.
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        Matatu.instance.setScreen(new SubscriptionScreen());
                    }
                });
            }
        });
        pay.setScale(.8f);

        Text payText = new Text("Pay using Airtel or MTN Mobile Money", new Label.LabelStyle(titleFont.copy(.18f), Color.WHITE));
        payText.setPosition(400, 120);

        // Players who cannot subscribe see only the watch-ad button; the pay button and its
        // caption are added but hidden.
        if (!Statistics.canSubscribe()) {
            pay.setVisible(false);
            payText.setVisible(false);
        }

        OverlayContainer container = initializeOverlay(screenStage, 0.2f);
        container.addActor(background);
        container.addActor(message);
        container.addActor(watchVideo);
        container.addActor(pay);
        container.addActor(payText);
        showOverlay();
    }

    /**
     * Entry point for challenging a player. When games are allowed, the request goes out at once
     * on the calling thread.
     */
    public static void prepareGameRequest(final Stage stage, final String opponentName) {
        Utils.log("prepareGameRequest()");

        // When games are not allowed, a loaded rewarded video means the revenue prompt is shown
        // instead of sending; with no video loaded the request is sent anyway. Both branches are
        // posted to run on the render thread.
        if (!Statistics.canPlayGames()) {
            Utils.log("Cannot play games");
            if (Matatu.instance.platformFunctions.isRewardedVideoLoaded()) {
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        showRevenuePrompt(stage);
                    }
                });
            } else {
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        sendGameRequest(stage, opponentName);
                    }
                });
            }
        } else {
            Utils.log("can play");
            sendGameRequest(stage, opponentName);
        }
    }

    /**
     * Sends a game request to nickname and shows a waiting popup with a ten-second countdown.
     * Marking the screen type GAME_REQUEST lets showGameRequest recognise a request crossing ours
     * and decline requests from others.
     */
    private static void sendGameRequest(final Stage stage, final String nickname) {
        Matatu.instance.platformFunctions.logFirebaseEvent("SENT_GAME_REQUEST");
        // Must run before the screen type changes, because it only stops the list while the type
        // is still ONLINE.
        stopRefreshingOnlineList();

        Matatu.instance.screenType = ScreenType.GAME_REQUEST;
        opponent = nickname;

        Font signatureFont = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));

        Texture backgroundTexture = new Texture(Gdx.files.internal("gfx/notification.png"));
        final Sprite background = new Sprite(new TextureRegion(backgroundTexture, 0, 0, 524, 381), 400, 240);
        background.setScale(.8f);

        String text = "Waiting for \"" + opponent + "\" to accept game";
        Label.LabelStyle style = new Label.LabelStyle(signatureFont.copy(.32f), Color.valueOf("#FCC253"));
        Text message = new Text(text, style);
        message.setWidth(360);
        message.setWrap(true);
        message.setPosition(400, 280);
        message.getStyle().font.getData().setLineHeight(120);

        // Starting text of the countdown; the callback overwrites it with popupCounter on every
        // tick.
        String counterText = "10";
        Label.LabelStyle counterStyle = new Label.LabelStyle(signatureFont.copy(.5f), Color.valueOf("#f91010"));
        final Text counter = new Text(counterText, counterStyle);
        counter.setPosition(400, 200);

        OverlayContainer container = initializeOverlay(stage);
        container.addActor(background);
        container.addActor(message);
        container.addActor(counter);

        Matatu.instance.networkFunctions.sendGameRequest(opponent);

        // The first tick fires immediately, so ten ticks take the counter 10 to 0 about nine
        // seconds in. If no game or decline has changed the screen type by then, the online
        // players list replaces the screen.
        showPopup(10, new PopupCounterCallback() {
            @Override
            public void callback() {
                popupCounter--;
                counter.setText(popupCounter);

                if (popupCounter <= 0 && Matatu.instance.getScreenType() == ScreenType.GAME_REQUEST) {
                    Matatu.instance.setScreen(new OnlinePlayersScreen());
                }
            }
        });
    }

    /**
     * Handles an incoming game request, declining it, ignoring it, settling a mutual request, or
     * showing an accept/decline popup with a ten-second countdown.
     */
    public static void showGameRequest(final JsonValue data) {
        Utils.log("showGameRequest() -> " + Matatu.instance.getScreenType());
        Matatu.instance.platformFunctions.logFirebaseEvent("RECEIVED_GAME_REQUEST");
        final Stage stage = Matatu.instance.getStage();
        String nickname = data.getString("nickname");

        // During an online game only requests from the current opponent are ignored; any other
        // sender is declined. During any other game, requests are declined while the mute time
        // stored by a previous in-game decline lies in the future; once it has passed, the popup
        // is shown over the game.
        if (Matatu.instance.getScreenType() == ScreenType.GAME) {
            if (((GameScreen) Matatu.instance.getScreen()).gameType == GameType.ONLINE) {
                if (opponent.equalsIgnoreCase(nickname)) {
                    return;
                }
                Matatu.instance.platformFunctions.logFirebaseEvent("REJECTION_IN_GAME");
                Matatu.instance.networkFunctions.sendDeclineMessage(nickname);
                return;
            }
            if (Matatu.preferences.getLong(Constants.PREFS_DISABLE_IN_GAME_REQUEST_TILL, 0) > System.currentTimeMillis()) {
                Matatu.instance.platformFunctions.logFirebaseEvent("REJECTION_IN_GAME");
                Matatu.instance.networkFunctions.sendDeclineMessage(nickname);
                return;
            }
        }

        // While our own request is pending or another request popup is open, any different sender
        // is declined.
        if (Matatu.instance.getScreenType() == ScreenType.GAME_REQUEST) {
            if (!opponent.equalsIgnoreCase(nickname)) {
                Matatu.instance.platformFunctions.logFirebaseEvent("REJECTION_IN_GAME_REQUEST");
                Matatu.instance.networkFunctions.sendDeclineMessage(nickname);
                return;
            }

            // Both players asked each other: only the one whose own nickname sorts below the
            // other's, compared case-sensitively, starts the game; the other one joins it.
            if (Matatu.preferences.getString(Constants.NICKNAME, "").compareTo(nickname) < 0) {
                startNewGame(data);
            }
            return;
        }

        // From here the request is shown: the previous screen type is saved so declining or timing
        // out can restore it.
        Matatu.instance.playSound(ResourceManager.notificationSound);
        Matatu.instance.platformFunctions.vibrate(1000);
        opponent = nickname;
        // Also reset by showPopup below; the countdown runs from 10.
        popupCounter = 10;
        stopRefreshingOnlineList();
        previousScreen = Matatu.instance.screenType;
        Matatu.instance.screenType = ScreenType.GAME_REQUEST;

        Font signatureFont = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));

        Texture backgroundTexture = new Texture(Gdx.files.internal("gfx/notification.png"));
        final Sprite background = new Sprite(new TextureRegion(backgroundTexture, 0, 0, 524, 381), 400, 240);
        background.setScale(.8f);

        String text = opponent + " would like to play you";
        Label.LabelStyle style = new Label.LabelStyle(signatureFont.copy(.32f), Color.valueOf("#FCC253"));
        Text message = new Text(text, style);
        message.setWidth(360);
        message.setWrap(true);
        message.setPosition(400, 280);
        message.getStyle().font.getData().setLineHeight(120);

        String acceptText = "ACCEPT";
        Label.LabelStyle acceptStyle = new Label.LabelStyle(signatureFont.copy(.4f), Color.valueOf("#34d137"));
        Text accept = new Text(acceptText, acceptStyle);
        accept.setPosition(300, 150);

        // Accepting starts an online game against the sender using the received data.
        accept.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                startNewGame(data);
            }
        });

        String declineText = "NO";
        Label.LabelStyle declineStyle = new Label.LabelStyle(signatureFont.copy(.4f), Color.valueOf("#f91010"));
        Text decline = new Text(declineText, declineStyle);
        decline.setPosition(500, 150);

        decline.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Declining restores the saved screen type before anything else, so later messages
                // see the old type.
                Matatu.instance.screenType = previousScreen;
                // Declining during a game mutes in-game requests for 30 minutes: now plus
                // 1,800,000 ms is stored and flushed so it survives restarts.
                if (previousScreen == ScreenType.GAME) {
                    Matatu.preferences.putLong(Constants.PREFS_DISABLE_IN_GAME_REQUEST_TILL, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30));
                    Matatu.preferences.flush();
                }
                Matatu.instance.platformFunctions.logFirebaseEvent("REJECTION_PLAYER_BUSY");
                Matatu.instance.networkFunctions.sendDeclineMessage(opponent);
                hideOverlayScreen();
                // The popup stopped the list's refreshing; a fresh list starts it again.
                if (previousScreen == ScreenType.ONLINE) {
                    Matatu.instance.setScreen(new OnlinePlayersScreen());
                }
            }
        });

        OverlayContainer container = initializeOverlay(stage);
        container.addActor(background);
        container.addActor(message);
        container.addActor(accept);
        container.addActor(decline);

        // After about nine seconds without an answer, while the type is still GAME_REQUEST, the
        // popup closes. Outside a game the online list is shown; during a game only the GAME type
        // is restored, leaving the game screen as it was.
        showPopup(10, new PopupCounterCallback() {
            @Override
            public void callback() {
                popupCounter--;

                if (popupCounter <= 0 && Matatu.instance.getScreenType() == ScreenType.GAME_REQUEST) {
                    Matatu.instance.platformFunctions.logFirebaseEvent("GAME_REQUEST_TIMEOUT");
                    CommonGameFunctions.hideOverlayScreen();

                    if (previousScreen != ScreenType.GAME) {
                        Matatu.instance.setScreen(new OnlinePlayersScreen());
                    } else {
                        Matatu.instance.screenType = ScreenType.GAME;
                    }
                }
            }
        });
    }

    /**
     * Shows that the requested player declined, with an OK button; ignored while a game is
     * running.
     */
    public static void showDeclineMessage(JsonValue data) {
        if (Matatu.instance.getScreenType() == ScreenType.GAME) {
            return;
        }
        // Closes any waiting popup first; initializeOverlay below then removes it immediately.
        hideOverlayScreen();
        final Stage stage = Matatu.instance.getStage();
        final String nickname = data.getString("nickname");

        stopRefreshingOnlineList();

        // DECLINE_REQUEST keeps showGameRequest from treating us as waiting on a request and lets
        // the countdown below tell whether this popup is still current.
        Matatu.instance.screenType = ScreenType.DECLINE_REQUEST;

        Font signatureFont = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));

        Texture backgroundTexture = new Texture(Gdx.files.internal("gfx/notification.png"));
        final Sprite background = new Sprite(new TextureRegion(backgroundTexture, 0, 0, 524, 381), 400, 240);
        background.setScale(.8f);

        String text = nickname + " can't play right now";
        Label.LabelStyle style = new Label.LabelStyle(signatureFont.copy(.32f), Color.valueOf("#FCC253"));
        Text message = new Text(text, style);
        message.setWidth(360);
        message.setWrap(true);
        message.setPosition(400, 280);
        message.getStyle().font.getData().setLineHeight(120);

        String acceptText = "OK";
        Label.LabelStyle acceptStyle = new Label.LabelStyle(signatureFont.copy(.4f), Color.valueOf("#FCC253"));
        Text accept = new Text(acceptText, acceptStyle);
        accept.setPosition(400, 150);

        accept.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // OK only closes the popup; the countdown still moves to the online list when it
                // expires if the type is still DECLINE_REQUEST.
                hideOverlayScreen();
            }
        });

        OverlayContainer container = initializeOverlay(stage);
        container.addActor(background);
        container.addActor(message);
        container.addActor(accept);

        // This replaces any running request countdown and resets popupCounter to 5. When the
        // count runs out, the online list comes back, unless another request popup has changed
        // the type from DECLINE_REQUEST in the meantime.
        showPopup(5, new PopupCounterCallback() {
            @Override
            public void callback() {
                popupCounter--;

                if (popupCounter <= 0 && Matatu.instance.getScreenType() == ScreenType.DECLINE_REQUEST) {
                    Matatu.instance.setScreen(new OnlinePlayersScreen());
                }
            }
        });
    }

    /**
     * Stops any running countdown, sets popupCounter to counter, and schedules the callback with
     * no delay, every second, repeating counter times. It then shows the overlay, so the caller
     * must have built it with initializeOverlay first.
     */
    private static void showPopup(int counter, final PopupCounterCallback callback) {
        if (popupTimer != null) {
            popupTimer.stop();
        }

        // Set before scheduling because the repeat count is read from popupCounter.
        popupCounter = counter;
        popupTimer = new Timer();
        popupTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.callback();
                }
            }
        }, 0f, 1f, popupCounter);
        showOverlay();
    }

    /**
     * Finds the card whose hash for secret matches hash, ignoring case, by checking every Card
     * value in order; the first match wins and null is returned when none matches.
     */
    public static Card getCardByHash(String hash, String secret) {
        for (Card card : Card.values()) {
            if (card.getHash(secret).equalsIgnoreCase(hash)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Opens an online game screen against the nickname carried in data; used both by accepting a
     * request and by the lower-sorting side of a mutual request.
     */
    public static void startNewGame(final JsonValue data) {
        Matatu.instance.platformFunctions.logFirebaseEvent("ACCEPT_GAME_REQUEST");
        GameScreen newGame = new GameScreen(GameType.ONLINE);
        newGame.setOpponent(data.getString("nickname"));
        Matatu.instance.setScreen(newGame);
    }

    /**
     * Opens the game described by data. While a game is running, only the current opponent may
     * replace it; any other sender is declined and the running game is kept.
     */
    public static void joinGame(JsonValue data) {
        Matatu.instance.platformFunctions.logFirebaseEvent("JOIN_GAME");
        if (Matatu.instance.getScreenType() == ScreenType.GAME) {
            String opponent = data.getString("nickname");

            if (!opponent.equalsIgnoreCase(((GameScreen) Matatu.instance.getScreen()).getOpponent())) {
                Matatu.instance.platformFunctions.logFirebaseEvent("REJECTION_OPPONENT_IN_GAME");
                Matatu.instance.networkFunctions.sendDeclineMessage(opponent);
                return;
            }
        }

        Matatu.instance.setScreen(new GameScreen(data));
    }

    /**
     * Pauses the online list's refreshing when a popup takes over; the cast relies on the ONLINE
     * type being set only while OnlinePlayersScreen is showing.
     */
    private static void stopRefreshingOnlineList() {
        if (Matatu.instance.getScreenType() == ScreenType.ONLINE) {
            ((OnlinePlayersScreen) Matatu.instance.getScreen()).stopRefreshingList();
        }
    }

    /**
     * Plain message with an OK button and no link.
     */
    public static void showNotificationPopup(Stage stage, String message) {
        showNotificationPopup(stage, message, null, null, null);
    }

    /**
     * Message whose button opens link through processButtonLink.
     */
    public static void showNotificationPopup(Stage stage, String message, String label, final String link) {
        showNotificationPopup(stage, message, label, link, null);
    }

    /**
     * Message whose popup actors all use the given listener instead of the link behaviour.
     */
    public static void showNotificationPopup(Stage stage, String message, String label, final InputListener listener) {
        showNotificationPopup(stage, message, label, null, listener);
    }

    /**
     * Builds and shows a notification popup. An empty message shows nothing, a null stage falls
     * back to the game's stage and an empty label becomes "OK". With no listener given, tapping
     * follows link and closes the popup; a supplied listener replaces that behaviour, and link is
     * then unused.
     */
    public static void showNotificationPopup(Stage stage, String message, String label, final String link, InputListener listener) {

        if (Utils.isEmptyString(message)) {
            Utils.loge("Not showing notification");
            return;
        }

        if (stage == null) {
            stage = Matatu.instance.getStage();
        }

        if (Utils.isEmptyString(label)) {
            label = "OK";
        }

        Font signatureFont = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));

        Texture backgroundTexture = new Texture(Gdx.files.internal("gfx/notification.png"));
        final Sprite background = new Sprite(new TextureRegion(backgroundTexture, 0, 0, 524, 381), 400, 240);
        background.setScale(.8f);

        Texture buttonTexture = new Texture(Gdx.files.internal("gfx/notification-button.png"));
        final Sprite button = new Sprite(new TextureRegion(buttonTexture, 0, 0, 273, 47), 400, 160);
        button.setScale(.8f);

        if (listener == null) {
            listener = new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Matatu.instance.playSound(ResourceManager.menuClickSound);
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    processButtonLink(link);
                    hideOverlayScreen();
                }
            };
        }

        Label.LabelStyle buttonStyle = new Label.LabelStyle(signatureFont.copy(.32f), Color.valueOf("#FCC253"));
        final Text buttonText = new Text(label, buttonStyle);
        buttonText.setPosition(400, 160);

        Label.LabelStyle messageStyle = new Label.LabelStyle(signatureFont.copy(.3f), Color.valueOf("#FCC253"));
        Text messageLabel = new Text(message, messageStyle);
        messageLabel.setWidth(360);
        messageLabel.setWrap(true);
        messageLabel.setPosition(400, 280);
        messageLabel.getStyle().font.getData().setLineHeight(86);

        // The same listener goes on the background, button, caption and message, so a tap anywhere
        // on the card triggers it.
        buttonText.addListener(listener);
        background.addListener(listener);
        button.addListener(listener);
        messageLabel.addListener(listener);

        OverlayContainer container = initializeOverlay(stage);
        container.addActor(background);
        container.addActor(button);
        container.addActor(buttonText);
        container.addActor(messageLabel);

        // All four stored notification keys are removed and flushed each time a popup is built,
        // whatever the source of its message.
        Matatu.preferences.remove(Constants.POPUP_NOTIFICATION_MESSAGE);
        Matatu.preferences.remove(Constants.POPUP_NOTIFICATION_LINK);
        Matatu.preferences.remove(Constants.POPUP_NOTIFICATION_TITLE);
        Matatu.preferences.remove(Constants.POPUP_NOTIFICATION_LABEL);
        Matatu.preferences.flush();

        showOverlay();
    }

    /**
     * Follows a popup link: a ScreenType name opens that screen, and anything else is opened as a
     * URI. An empty link does nothing.
     */
    public static void processButtonLink(String link) {
        if (Utils.isEmptyString(link)) {
            return;
        }

        try {
            Screen screen = null;

            // valueOf is case-sensitive and throws for names that are not ScreenType constants, so
            // "help" falls into the catch and is opened as a URI, while "HELP" opens HelpScreen.
            switch (ScreenType.valueOf(link)) {
                case MAIN_MENU:
                    screen = new MainMenu();
                    break;
                case CUSTOMIZE:
                    screen = new CustomizeScreen();
                    break;
                case SUBSCRIPTION:
                    screen = new SubscriptionScreen();
                    break;
                case ABOUT:
                    screen = new AboutScreen();
                    break;
                case LEADERBOARDS:
                    screen = new LeaderboardsScreen(Leaderboard.WEEKLY);
                    break;
                case ONLINE:
                    screen = new OnlinePlayersScreen();
                    break;
                case STATISTICS:
                    screen = new AccountScreen();
                    break;
                case HELP:
                    screen = new HelpScreen();
                    break;
                default:
                    break;
            }

            // A known type without a case, such as GAME, leaves screen null and is also opened as
            // a URI. A listed screen is never switched to while a game is running; the link is
            // then dropped.
            if (screen == null) {
                Gdx.net.openURI(link);
            } else if (Matatu.instance.getScreenType() != ScreenType.GAME) {
                Matatu.instance.setScreen(screen);
            }

        } catch (Exception e) {
            Gdx.net.openURI(link);
        }
    }

    /**
     * Shows a server message popup with its optional link; a non-empty reject_reason is logged as
     * an analytics event first. An empty message logs the event but shows nothing.
     */
    public static void displayMessage(JsonValue data) {
        String rejectReason = data.getString("reject_reason", "");

        if (!Utils.isEmptyString(rejectReason)) {
            Matatu.instance.platformFunctions.logFirebaseEvent(rejectReason);
        }

        showNotificationPopup(null, data.getString("message", ""), null, data.getString("link", ""));
    }

    /**
     * Adds a hidden network warning sprite to stage and starts a timer that first polls after four
     * seconds and then every three seconds. Tapping the warning opens the device's internet
     * settings.
     */
    public static void showNetworkWarning(Stage stage, int width, int height, float scale) {
        // Reset so the new sprite, which starts at alpha 0, begins in the state it shows; the
        // first poll that sees a non-connected state then starts the pulse.
        previousState = NetworkState.CONNECTED;

        Texture warningTexture = new Texture(Gdx.files.internal("gfx/network-warning.png"));

        final Sprite warning = new Sprite(new TextureRegion(warningTexture), width, height, scale);
        warning.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                warning.setAlpha(0.5f);
                Matatu.instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                warning.setAlpha(1);
                Matatu.instance.platformFunctions.openInternetSettings();
            }
        });

        warning.setAlpha(0);
        stage.addActor(warning);

        // Stopping and clearing the old timer leaves a single monitor; an earlier warning sprite
        // stays on its stage but is no longer updated.
        if (networkMonitorTimer != null) {
            networkMonitorTimer.stop();
            networkMonitorTimer.clear();
        }

        networkMonitorTimer = new Timer();
        networkMonitorTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                NetworkState networkState = Matatu.instance.networkFunctions.getState();

                // Each poll that is not connected asks the platform to reconnect, even when the
                // state did not change.
                if (networkState != NetworkState.CONNECTED) {
                    Matatu.instance.platformFunctions.initializeConnection();
                }

                // Only a change of state touches the sprite, so a steady outage does not keep
                // stacking pulse actions.
                if (networkState == previousState) {
                    return;
                }

                previousState = networkState;

                if (networkState == NetworkState.CONNECTED) {
                    warning.clearActions();
                    warning.setAlpha(0);
                } else {
                    // While disconnected the warning pulses forever, fading to full alpha and back
                    // to 0.125 in a 2.5-second cycle, until a connected poll clears it.
                    warning.addAction(Actions.forever(Actions.sequence(
                            Actions.alpha(1, 1.25f),
                            Actions.alpha(0.125f, 1.25f))));
                }
            }
        }, 4, 3);
    }

    /**
     * Stops and clears the monitor timer without removing the warning sprite or resetting the
     * field, so a later showNetworkWarning still finds and stops it.
     */
    public static void stopNetworkWarning() {
        if (networkMonitorTimer != null) {
            networkMonitorTimer.stop();
            networkMonitorTimer.clear();
        }
    }
}

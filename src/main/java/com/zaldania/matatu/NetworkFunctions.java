/*
 * Connects the game to the platform websocket. Outgoing requests are built as JSON, stamped with
 * the player's identity, encrypted, wrapped and posted through the platform functions. Incoming
 * text is parsed and routed by its "action" code to the current screen or to shared game helpers.
 * While offline, messages sent with the queue flag are kept, one per kind, and flushed once the
 * server answers the registration sent on each switch to CONNECTED. Moves, new games and card
 * resets carry a uuid. The receiver acknowledges them and ignores repeats for two minutes. The
 * sender resends them from a repeating timer until acknowledged or thirty seconds old.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.zaldania.matatu.screens.LeaderboardsScreen;
import com.zaldania.matatu.screens.MainMenu;
import com.zaldania.matatu.screens.OnlinePlayersScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NetworkFunctions implements WebsocketHandler {

    /**
     * Last state reported through onStateChanged. It starts CLOSED, so the first sendMessage asks
     * the platform to connect.
     */
    NetworkState state = NetworkState.CLOSED;
    /**
     * Messages waiting for a connection. Created lazily and emptied by flushMessageQueue after
     * registration succeeds.
     */
    ArrayList<JsonValue> messageQueue;

    /**
     * Sent MOVE, NEW_GAME and RESET_CARDS envelopes keyed by uuid. An entry leaves when
     * acknowledged or after 30 seconds.
     */
    HashMap<String, NetworkMessage> pendingAcknowledgments;
    /**
     * Uuid of each handled incoming MOVE, NEW_GAME or RESET_CARDS message, mapped to its receipt
     * time in epoch milliseconds. Used to drop resent copies until the 120-second prune.
     */
    HashMap<String, Long> processedMessages;

    Timer messageTimer;

    /**
     * Stopping first clears any earlier schedule, so a second call does not double the ticks. The
     * task then runs immediately and repeats every 3 seconds until stopMessageTimer.
     */
    public void startMessageTimer() {
        stopMessageTimer();
        if (messageTimer == null) {
            messageTimer = new Timer();
        }
        messageTimer.start();
        messageTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                processPendingMessages();
            }
        }, 0, 3);
    }

    /**
     * clear drops the scheduled task and stop pauses the timer. The Timer object is kept and
     * reused by the next start.
     */
    public void stopMessageTimer() {
        if (messageTimer != null) {
            messageTimer.clear();
            messageTimer.stop();
        }
    }

    @Override
    public void onDataReceived(String data) {
        // A missing "action" reads as -1, which matches no case below, so the message is only
        // logged.
        Utils.log("Received: " + data);
        JsonValue response = new JsonReader().parse(data);
        int action = response.getInt("action", -1);

        // These actions must be acknowledged and are processed only once
        if (action == ClientAction.MOVE || action == ClientAction.NEW_GAME || action == ClientAction.RESET_CARDS) {
            String uuid = response.getString("uuid", "");

            // The acknowledgement goes out before the duplicate check, so a resent copy is
            // acknowledged again. Without this, a sender whose first acknowledgement was lost
            // would keep resending for 30 seconds.
            acknowledgeMessage(response);

            if (processedMessages == null) {
                processedMessages = new HashMap<>();
            }
            // A message without a uuid is keyed by "", so once one such message is recorded, later
            // ones are dropped until the entry expires.
            if (processedMessages.get(uuid) != null) {
                Utils.loge("Message already processed -> " + uuid);
                return;
            }
            processedMessages.put(uuid, System.currentTimeMillis());
        }

        switch (action) {
            case ClientAction.REGISTERED:
                successfulRegistration(response);
                break;

            case ClientAction.CHANGE_NICKNAME_RESPONSE:
                nicknameChangeResponse(response);
                break;

            case ClientAction.MOVE:
                // MOVE and RESET_CARDS call the game screen directly on the calling thread. Most
                // other cases post their work to the render thread.
                if (Matatu.instance.getScreenType() == ScreenType.GAME) {
                    ((GameScreen) Matatu.instance.getScreen()).droidHand.play(response);
                }
                break;

            case ClientAction.ONLINE_PLAYERS:
                if (Matatu.instance.getScreenType() == ScreenType.ONLINE) {
                    Gdx.app.postRunnable(() -> ((OnlinePlayersScreen) Matatu.instance.getScreen()).loadPlayers(response.get("players")));
                }
                break;

            case ClientAction.TOP_TEN_LEADERBOARDS:
            case ClientAction.ALL_TIME_LEADERBOARDS:
                if (Matatu.instance.getScreenType() == ScreenType.LEADERBOARDS) {
                    Gdx.app.postRunnable(() -> ((LeaderboardsScreen) Matatu.instance.getScreen()).loadLeaderboards(response.get("players")));
                }
                break;

            case ClientAction.NEW_GAME_REQUEST:
                Gdx.app.postRunnable(() -> CommonGameFunctions.showGameRequest(response));
                break;

            case ClientAction.NEW_GAME:
                Gdx.app.postRunnable(() -> CommonGameFunctions.joinGame(response));
                break;

            case ClientAction.DECLINE_REQUEST:
                Gdx.app.postRunnable(() -> CommonGameFunctions.showDeclineMessage(response));
                break;

            case ClientAction.ACKNOWLEDGEMENT:
                messageAcknowledged(response);
                break;

            case ClientAction.NEW_DISPLAY_NOTIFICATION:
                Gdx.app.postRunnable(() -> CommonGameFunctions.displayMessage(response));
                break;

            case ClientAction.RESET_CARDS:
                if (Matatu.instance.getScreenType() == ScreenType.GAME) {
                    ((GameScreen) Matatu.instance.getScreen()).resetCards(response);
                }
                break;

            case ClientAction.DEPOSIT_RESPONSE:
                // A deposit reply returns to the main menu from any screen except an active game.
                if (Matatu.instance.getScreenType() != ScreenType.GAME) {
                    Gdx.app.postRunnable(() -> Matatu.instance.setScreen(new MainMenu()));
                }
                break;
        }
    }

    public NetworkState getState() {
        return state;
    }

    /**
     * Each transition to CONNECTED sends a registration, and only its reply (REGISTERED) flushes
     * the queue.
     */
    @Override
    public void onStateChanged(NetworkState state) {
        Utils.log("onStateChanged() -> " + state);
        this.state = state;
        if (state == NetworkState.CONNECTED) {
            register();
        }
    }

    @Override
    public void onError(String message) {
        Utils.log("onError() -> " + message);
    }

    @Override
    public void onAdLoadedOrFailed(ScreenType screenType, boolean loaded) {
        Utils.log("onAdLoadedOrFailed() -> " + loaded + ":" + screenType);
        // Failed loads and loads for a screen that is no longer shown are ignored. The game screen
        // places its ad itself, and other screens use the platform ad view.
        if (loaded && Matatu.instance.getScreenType() == screenType) {
            if (Matatu.instance.getScreen() instanceof GameScreen) {
                ((GameScreen) Matatu.instance.getScreen()).displayInGameAd();
            } else {
                Matatu.instance.platformFunctions.showAdView(Matatu.instance.getScreenType());
            }
        }
    }

    /**
     * When not connected, a message with queue false is dropped, and a connection is started
     * unless one is already CONNECTING. When connected, the message is stamped, encrypted and
     * posted at once.
     */
    public void sendMessage(JsonValue data, boolean queue) {
        int serverAction = data.getInt("serverAction", -1);
        int action = data.getInt("action", -1);

        if (state != NetworkState.CONNECTED) {
            if (state != NetworkState.CONNECTING) {
                Matatu.instance.platformFunctions.initializeConnection();
            }
            if (queue) {
                if (messageQueue == null) {
                    messageQueue = new ArrayList<>();
                }
                if (messageQueue.size() > 0) {
                    // Replace queued messages of the same kind with the new one
                    for (Iterator<JsonValue> iterator = messageQueue.iterator(); iterator.hasNext(); ) {
                        JsonValue queuedMessage = iterator.next();
                        int queuedServerAction = queuedMessage.getInt("serverAction", -1);
                        int queuedAction = queuedMessage.getInt("action", -1);

                        // Example: a queued SEND_TO_OTHER MOVE is replaced by a new MOVE, but a
                        // queued SEND_TO_OTHER NEW_GAME_REQUEST stays. For any other serverAction,
                        // every queued message with the same serverAction is replaced, such as an
                        // older GET_ONLINE_PLAYERS.
                        if (serverAction == queuedServerAction) {
                            if (serverAction == ServerAction.SEND_TO_OTHER) {
                                if (queuedAction == action) {
                                    iterator.remove();
                                }
                            } else {
                                iterator.remove();
                            }
                        }
                    }
                }
                messageQueue.add(data);
            }
            return;
        }
        String uuid = UUID.randomUUID().toString();
        // These identity fields are added on each send. The uuid is kept if the caller or an
        // earlier send already set one.
        data.addChild("email", new JsonValue(Matatu.preferences.getString(Constants.EMAIL)));
        data.addChild("nickname", new JsonValue(Statistics.getNickname()));
        data.addChild("version", new JsonValue(Constants.VERSION_CODE));
        data.addChild("source", new JsonValue("kola"));

        if (!data.has("uuid")) {
            data.addChild("uuid", new JsonValue(uuid));
        }

        data.addChild("fcm_token", new JsonValue(Matatu.preferences.getString(Constants.FCM_TOKEN, "")));

        JsonValue message = new JsonValue(JsonValue.ValueType.object);

        // The serialized payload is encrypted and becomes the string value of "data" in an outer
        // object. That outer JSON text is what the platform posts.
        String body = data.prettyPrint(JsonWriter.OutputType.json, 2048);
        body = Utils.getEncrypted(body, 0L);

        message.addChild("data", new JsonValue(body));
        String messageBody = message.prettyPrint(JsonWriter.OutputType.json, 2048);
        sendTextMessage(messageBody, false);

        // Only these three actions are tracked for resending. The stored text is the finished
        // envelope, so a resend is identical to the original.
        if (action == ClientAction.MOVE || action == ClientAction.NEW_GAME || action == ClientAction.RESET_CARDS) {
            NetworkMessage networkMessage = new NetworkMessage(messageBody);
            if (pendingAcknowledgments == null) {
                pendingAcknowledgments = new HashMap<>();
            }
            pendingAcknowledgments.put(uuid, networkMessage);
        }
        Utils.log("sendMessage() -> " + data.prettyPrint(JsonWriter.OutputType.json, 4096));
    }

    /**
     * The boolean from postData is not checked. The resend flag only changes logging.
     */
    private void sendTextMessage(String messageBody, boolean resend) {
        Matatu.instance.platformFunctions.postData(messageBody);
        if (resend) {
            Utils.loge("Resending text message -> " + messageBody);
        }
    }

    /**
     * Timer callback. It reconnects while CLOSED or CLOSING, prunes duplicate records older than
     * 120 s, and resends or expires pending acknowledgements.
     */
    private void processPendingMessages() {
        if (state != NetworkState.CONNECTED && state != NetworkState.CONNECTING) {
            Matatu.instance.platformFunctions.initializeConnection();
        }
        try {
            if (processedMessages != null && processedMessages.size() > 0) {
                for (Iterator<Map.Entry<String, Long>> iterator = processedMessages.entrySet().iterator(); iterator.hasNext(); ) {
                    long timestamp = iterator.next().getValue();
                    if (System.currentTimeMillis() > timestamp + TimeUnit.SECONDS.toMillis(120)) {
                        iterator.remove();
                    }
                }
            }

            if (pendingAcknowledgments != null && pendingAcknowledgments.size() > 0) {
                for (Iterator<Map.Entry<String, NetworkMessage>> iterator = pendingAcknowledgments.entrySet().iterator(); iterator.hasNext(); ) {

                    NetworkMessage networkMessage = iterator.next().getValue();

                    // Both values are whole epoch seconds. Example: a message sent at second 1000
                    // is resent at the tick where the difference reaches 3 or more (1003 or
                    // later). It is removed without sending when the difference reaches 30 (1030).
                    long timeElapsed = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - networkMessage.sent;
                    if (timeElapsed >= 30) {
                        iterator.remove();
                        continue;
                    }
                    if (timeElapsed >= 3) {
                        sendTextMessage(networkMessage.body, true);
                    }
                }
            }
        } catch (ConcurrentModificationException ex) {
            Utils.loge("ConcurrentModificationException in processPendingMessageAcknowledgements()");
        }

    }

    /**
     * Removes the matching pending entry so the timer stops resending it. A reply without a uuid
     * is ignored.
     */
    private void messageAcknowledged(JsonValue response) {

        String uuid = response.getString("uuid", null);
        Utils.log("messageAcknowledged() -> " + uuid);
        if (pendingAcknowledgments != null && uuid != null) {
            pendingAcknowledgments.remove(uuid);
        }
    }

    /**
     * The reply goes back through SEND_TO_OTHER, addressed to the incoming message's nickname. Its
     * action is ACKNOWLEDGEMENT, so the reply itself is never tracked for resending. Nothing is
     * sent if the message has no uuid.
     */
    private void acknowledgeMessage(JsonValue response) {

        String uuid = response.getString("uuid", null);
        String nickname = response.getString("nickname", "");
        Utils.log("acknowledgeMessage() -> " + uuid);
        if (uuid != null) {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(ServerAction.SEND_TO_OTHER));
            message.addChild("uuid", new JsonValue(uuid));
            message.addChild("opponent", new JsonValue(nickname));
            message.addChild("action", new JsonValue(ClientAction.ACKNOWLEDGEMENT));

            sendMessage(message, true);
        }
    }

    /**
     * Saves the player object before flushing the queue. It then stores the server's refresh
     * interval and timeout threshold, falling back to the defaults when the reply omits them.
     */
    private void successfulRegistration(JsonValue message) {
        Statistics.savePlayerObject(message, true);
        flushMessageQueue();
        Matatu.preferences.putInteger(Constants.ONLINE_PLAYERS_REFRESH_INTERVAL, message.getInt(Constants.ONLINE_PLAYERS_REFRESH_INTERVAL, Constants.DEFAULT_ONLINE_PLAYERS_REFRESH_INTERVAL));
        Matatu.preferences.putInteger(Constants.TIMEOUT_THRESHOLD, message.getInt(Constants.TIMEOUT_THRESHOLD, Constants.DEFAULT_TIMEOUT_THRESHOLD));
        Matatu.preferences.flush();
        // The cast requires both of these screens to implement RefreshAccount.
        if (Matatu.instance.getScreenType() == ScreenType.SUBSCRIPTION || Matatu.instance.getScreenType() == ScreenType.STATISTICS) {
            ((RefreshAccount) Matatu.instance.getScreen()).refreshAccount();
        }
    }

    /**
     * Sends queued messages in the order they were added, removing each one after it is passed to
     * sendMessage.
     */
    private void flushMessageQueue() {
        if (messageQueue != null) {
            for (Iterator<JsonValue> iterator = messageQueue.iterator(); iterator.hasNext(); ) {
                sendMessage(iterator.next(), true);
                iterator.remove();
            }
        }
    }

    /**
     * Statistics.getUpdateData supplies the registration payload. It is sent without queueing
     * because each new connection sends it again anyway.
     */
    public void register() {
        try {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(ServerAction.REGISTER));

            sendMessage(Statistics.getUpdateData(message), false);
        } catch (Exception e) {
            Utils.log("Error registering -> " + e.getMessage());
        }
    }

    public void changeNickname(String newNickname) {
        try {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(ServerAction.CHANGE_NICKNAME));
            message.addChild("new_nickname", new JsonValue(newNickname));

            sendMessage(message, true);
        } catch (Exception e) {
            Utils.log("Error changing nickname -> " + e.getMessage());
        }

    }

    private void nicknameChangeResponse(JsonValue response) {
        // getInt without a default throws when "error" is absent. Any value above 0 shows the
        // server's message and keeps the current screen.
        int error = response.getInt("error");
        if (error > 0) {
            Matatu.instance.toastShort(response.getString("message"));
        } else {
            Statistics.savePlayerObject(response, false);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Matatu.instance.setScreen(new MainMenu());
                }
            });
        }
    }

    /**
     * The argument is used as the serverAction code itself, so callers pass the leaderboard
     * request code.
     */
    public void getLeaderboards(int leaderboard) {
        try {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(leaderboard));

            sendMessage(message, true);
        } catch (Exception e) {
            Utils.log("Error getting leaderboards -> " + e.getMessage());
        }
    }

    public void getOnlinePlayers() {
        try {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(ServerAction.GET_ONLINE_PLAYERS));

            sendMessage(message, true);
        } catch (Exception e) {
            Utils.log("Error getting leaderboards -> " + e.getMessage());
        }
    }

    /**
     * Game requests and declines are not queued and are lost if the connection is down.
     */
    public void sendGameRequest(String opponent) {
        try {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(ServerAction.SEND_TO_OTHER));
            message.addChild("action", new JsonValue(ClientAction.NEW_GAME_REQUEST));
            message.addChild("opponent", new JsonValue(opponent));

            sendMessage(message, false);
        } catch (Exception e) {
            Utils.log("Error sending game request -> " + e.getMessage());
        }
    }

    public void sendDeclineMessage(String opponent) {
        try {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(ServerAction.SEND_TO_OTHER));
            message.addChild("action", new JsonValue(ClientAction.DECLINE_REQUEST));
            message.addChild("opponent", new JsonValue(opponent));

            sendMessage(message, false);
        } catch (Exception e) {
            Utils.log("Error sending decline request -> " + e.getMessage());
        }
    }

    /**
     * Sent as a MOVE, so it receives a uuid and is resent until the opponent acknowledges it.
     */
    public void sendBatch(JsonValue batch, String player) {
        try {
            JsonValue message = new JsonValue(JsonValue.ValueType.object);
            message.addChild("serverAction", new JsonValue(ServerAction.SEND_TO_OTHER));
            message.addChild("action", new JsonValue(ClientAction.MOVE));

            message.addChild("opponent", new JsonValue(player));

            message.addChild("batch", batch);
            sendMessage(message, true);
        } catch (Exception e) {
            Utils.log("Error sending batch -> " + e.getMessage());
        }
    }

    /**
     * Sent as RESET_CARDS, so it is tracked for acknowledgement like a move. This method has no
     * try/catch.
     */
    public void resetCards(JsonValue cards, String player) {
        JsonValue message = new JsonValue(JsonValue.ValueType.object);
        message.addChild("serverAction", new JsonValue(ServerAction.SEND_TO_OTHER));
        message.addChild("action", new JsonValue(ClientAction.RESET_CARDS));

        message.addChild("opponent", new JsonValue(player));
        message.addChild("cards", cards);

        sendMessage(message, true);
    }

    /**
     * Queued if offline, so a deposit made during a reconnect replaces any earlier queued deposit.
     */
    public void deposit(int amount, String phone) {
        JsonValue message = new JsonValue(JsonValue.ValueType.object);
        message.addChild("serverAction", new JsonValue(ServerAction.DEPOSIT));
        message.addChild("amount", new JsonValue(amount));
        message.addChild("phone", new JsonValue(phone));

        sendMessage(message, true);
    }

    /**
     * Asks the server to buy a theme for a number of days, charged against the phone number. The
     * request is queued if offline.
     */
    public void buyTheme(int themeID, int themeLifeInDays, String phone) {
        JsonValue message = new JsonValue(JsonValue.ValueType.object);
        message.addChild("serverAction", new JsonValue(ServerAction.BUY_THEME));
        message.addChild("themeId", new JsonValue(themeID));
        message.addChild("duration", new JsonValue(themeLifeInDays));
        message.addChild("phone", new JsonValue(phone));

        sendMessage(message, true);
    }

    public void updatePhoneNumber(String phone) {
        JsonValue message = new JsonValue(JsonValue.ValueType.object);
        message.addChild("serverAction", new JsonValue(ServerAction.UPDATE_PHONE_NUMBER));
        message.addChild("phone", new JsonValue(phone));

        sendMessage(message, true);
    }

    /**
     * Queued like the others, so only the latest IN_GAME notice survives a disconnect.
     */
    public void notifyInGame() {
        JsonValue message = new JsonValue(JsonValue.ValueType.object);
        message.addChild("serverAction", new JsonValue(ServerAction.IN_GAME));

        sendMessage(message, true);
    }


    /**
     * Tells the server which opponent the finished game was against.
     */
    public void notifyGameOver(String player) {
        JsonValue message = new JsonValue(JsonValue.ValueType.object);
        message.addChild("serverAction", new JsonValue(ServerAction.GAME_OVER));
        message.addChild("opponent", new JsonValue(player));

        sendMessage(message, true);
    }

    public void getAccount() {
        JsonValue message = new JsonValue(JsonValue.ValueType.object);
        message.addChild("serverAction", new JsonValue(ServerAction.GET_ACCOUNT));

        sendMessage(message, true);
    }

    /**
     * A completed rewarded video resets the unpaid-game count to 0.
     */
    @Override
    public void onRewarded() {
        Utils.loge("onRewarded()");
        Statistics.saveUnpaidGames(0);
    }

    @Override
    public void onRewardedVideoClosed() {
        Utils.loge("onRewardedVideoClosed() -> " + Matatu.instance.getScreenType());
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // GAME_OVER is treated as a GameScreen here, so that screen type must be backed by
                // GameScreen for the cast to hold.
                if (Matatu.instance.getScreenType() == ScreenType.GAME || Matatu.instance.getScreenType() == ScreenType.GAME_OVER) {
                    ((GameScreen) Matatu.instance.getScreen()).prepare();
                } else {
                    Matatu.instance.setScreen(new MainMenu());
                }
            }
        });
    }
}

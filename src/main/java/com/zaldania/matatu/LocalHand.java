/*
 * Applies the local player's card plays to the shared GameScreen: it places the card, updates
 * demanded color and value, missile debts and points, then picks whose turn is next. Missile cards
 * either clear this hand's debt or only reduce it and force a pick. Aces can cancel debts or open
 * a color choice. Jack and Eight keep the turn. In online games each play is also appended as a
 * JSON move to a batch.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonValue;

public class LocalHand extends Hand {
    /**
     * JSON array of move objects; each addBatch call appends one entry, and it keeps growing until
     * resetBatch swaps in an empty array.
     */
    private JsonValue batch;

    public LocalHand(String name, int y) {
        super(y);
        batch = new JsonValue(JsonValue.ValueType.array);
        this.name = name;
    }

    /**
     * The local player plays a card on his turn.
     *
     * @param cardSprite The card to be played.
     */
    public void play(final CardSprite cardSprite) {
        GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        boolean isOnline = (gameScreen.gameType == GameType.ONLINE);
        placeOnTable(cardSprite);
        Card tableCard = cardSprite.card;
        // Once the game is over, online play still records the card as a non-missile move and
        // passes the turn; offline play returns with nothing else changed.
        if (gameScreen.gameOver) {
            if (isOnline) {
                addBatch(tableCard, false);
                gameScreen.switchTurn(Turn.DROID, true);
            }
            return;
        } else
            hasPendingMove = false;
        if (tableCard.getMissileWeight() > 0) { // Missile card
            // Counter case: a weight at least the pending count clears this hand and, offline,
            // moves the full weight to the droid; e.g. pending 2 with weight 3 leaves this hand 0
            // and the droid 3.
            if (getPendingMissiles() <= tableCard.getMissileWeight()) { // Opponent must draw
                setPendingMissiles(0);
                if (gameScreen.gameType != GameType.ONLINE)
                    gameScreen.droidHand.setPendingMissiles(tableCard.getMissileWeight());
                int points = 0;
                // TWO scores 2, THREE 3 and JOKER 5; any other missile value scores 0.
                switch (tableCard.mValue) {
                    case TWO:
                        points = 2;
                        break;
                    case THREE:
                        points = 3;
                        break;
                    case JOKER:
                        points = 5;
                        break;
                }
                gameScreen.updatePoints(points);
                Matatu.instance.playSound(ResourceManager.missileSound);
                if (isOnline)
                    addBatch(tableCard, true);
                gameScreen.switchTurn(Turn.DROID, true);
            } else {
                // Otherwise the card only lowers the debt and the player then picks; e.g. pending
                // 5 with weight 2 leaves 3 before pick runs.
                setPendingMissiles(getPendingMissiles() - tableCard.getMissileWeight());
                pick();
                if (gameScreen.gameType == GameType.ONLINE)
                    addBatch(tableCard, false);
            }
            gameScreen.color = tableCard.mColor;
            gameScreen.value = tableCard.mValue;
            return;
        } else if (tableCard.mValue == Value.ACE) { // Ace
            // A simulated ace resolves at once. showAskers gets getBestColor unless this was the
            // last card.
            if (Constants.SIMULATION_ENABLED) { // Ai ace
                if (getPendingMissiles() > 0 && tableCard.mColor == Color.SPADE) { // End pending missiles
                    setPendingMissiles(0);
                    gameScreen.switchTurn(Turn.DROID, false);
                    hasPendingAsk = false;
                    gameScreen.color = null;
                    gameScreen.value = null;
                } else { // Keep playing
                    if (cards.size() != 1)
                        gameScreen.showAskers(getBestColor());
                    gameScreen.switchTurn(Turn.DROID, false);
                    hasPendingAsk = false;
                }
            } else { // Human ace
                // A human spade ace over pending missiles is sent with no color. Any other human
                // ace leaves the turn open, stores the ace in pendingAskAce and shows the askers.
                if (tableCard.mColor == Color.SPADE && getPendingMissiles() > 0) {
                    setPendingMissiles(0);
                    gameScreen.color = null;
                    gameScreen.value = null;
                    if (gameScreen.gameType == GameType.ONLINE)
                        addBatch(tableCard, null);
                    gameScreen.switchTurn(Turn.DROID, true);
                } else {
                    hasPendingAsk = true;
                    pendingAskAce = tableCard;
                    gameScreen.showAskers(null);
                }
            }

            // Every ace path scores 1 point.
            gameScreen.updatePoints(1);
            return;
        } else { // Normal card
            gameScreen.color = tableCard.mColor;
            gameScreen.value = tableCard.mValue;
            if (gameScreen.gameType == GameType.ONLINE)
                addBatch(ClientAction.PLAY_CARD, tableCard);
            // Jack and Eight score 1 and return the turn to this player, skipping the switch to
            // the droid at the end.
            if (tableCard.mValue == Value.JACK || tableCard.mValue == Value.EIGHT) { // Call again
                gameScreen.updatePoints(1);
                gameScreen.switchTurn(Turn.MYTURN, false);
                return;
            }
        }

        gameScreen.switchTurn(Turn.DROID, true);
    }

    public void addBatch(int action, Card card) {
        addBatch(action, card, null, false);
    }

    public void addBatch(Card card, Color color) {
        addBatch(ClientAction.PLAY_CARD, card, color, false);
    }

    public void addBatch(Card card, boolean missile) {
        addBatch(ClientAction.PLAY_CARD, card, null, missile);
    }

    /**
     * The card hash is computed against the current screen's opponent, so the current screen must
     * be a GameScreen. Color is added only when non-null.
     */
    public void addBatch(int action, Card card, Color color, boolean missile) {
        JsonValue move = new JsonValue(JsonValue.ValueType.object);
        move.addChild("action", new JsonValue(action));
        move.addChild("card", new JsonValue(card.getHash(((GameScreen) Matatu.instance.getScreen()).getOpponent())));
        if (color != null)
            move.addChild("color", new JsonValue(color.toString()));
        move.addChild("missile", new JsonValue(missile));
        batch.addChild(move);
    }

    public void resetBatch() {
        batch = new JsonValue(JsonValue.ValueType.array);
    }

    public JsonValue getBatch() {
        return batch;
    }

    /**
     * Simulates a play on the ai's turn.
     */
    public void simulatePlay() {
        CardSprite playCardSprite = getBestCard();
        if (playCardSprite == null)
            pick();
        else
            play(playCardSprite);
    }

    @Override
    public void pick() {
        // With 20 or more cards and a valid move, picking is refused. The toast is posted through
        // postRunnable and no card is drawn.
        if (cards.size() >= 20 && hasValidMove()) {
            Matatu.instance.playSound(ResourceManager.invalidSound);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Matatu.instance.toastLong("Too much picking. Please play a card");
                }
            });
            return;
        }
        super.pick();
    }
}

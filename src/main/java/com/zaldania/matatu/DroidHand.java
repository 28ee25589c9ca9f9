/*
 * Drives the opponent's hand, either from the local move search or from a batch of moves received
 * over the network. play() chooses the lowest-order valid card, or draws when none fits.
 * play(JsonValue) replays the network batch one move at a time and then gives the turn back.
 * play(CardSprite, boolean, String) lays the card and applies its effect: missiles pass or shrink
 * the pending count, jacks and eights keep the turn, and aces either cancel missiles or show the
 * asked colour.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;

public class DroidHand extends Hand {
    private int batchCounter = 0;

    public DroidHand (String name, int y) {
        super(y);
        this.name = name;
    }
    public void play(JsonValue json) {
        // Reset first, because the timer task reads and advances this field rather than a local
        // index.
        batchCounter = 0;
        final GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();

        // execute the batch
        final JsonValue batch = json.get("batch");
        if (batch.size > 0) {
            final int count = batch.size;
            final Timer batchTimer = new Timer();
            // Fires at once and then every 0.5 s. Example: a three-move batch runs at 0, 0.5 and
            // 1.0 s, then switches to MYTURN.
            batchTimer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {

                    JsonValue gameMove = batch.get(batchCounter);
                    int action = gameMove.getInt("action");
                    String cardHash = gameMove.getString("card");
                    // getString gives null for an absent card; missile defaults to true and color
                    // to null when missing.
                    Card card = (cardHash != null) ? CommonGameFunctions.getCardByHash(cardHash, Statistics.getNickname()) : null;
                    boolean missile = gameMove.getBoolean("missile", true);
                    String color = gameMove.getString("color", null);
                    switch (action) {
                        case ClientAction.PLAY_CARD: {
                            play(gameScreen.getCardSprite(card), missile, color);
                            break;
                        }
                        case ClientAction.PICK_CARD: {
                            // The picked card is removed from the local deck by value rather than
                            // through draw(), which keeps the pile in step with the remote side
                            // without triggering a refill.
                            card.show = card.draggable = gameScreen.droidHand.showCards;
                            gameScreen.deck.cards.remove(card);
                            take(card, true);
                            break;
                        }
                    }
                    batchCounter++;
                    if (batchCounter == count) {
                        batchTimer.clear();
                        batchTimer.stop();
                        gameScreen.switchTurn(Turn.MYTURN, false);
                    }
                }
            }, 0, 0.5f);
        }
        else
            gameScreen.switchTurn(Turn.MYTURN, false);
    }
    public void play() {
        waitToPlay = true;
        CardSprite best = getBestCard();
        if (best == null) {
            pick();
            return;
        }

        play(best);
    }

    public void play(CardSprite cardSprite) {
        play(cardSprite, true, null);
    }

    public void play(CardSprite cardSprite, boolean playMissiles, String color) {
        GameScreen gameScreen = ((GameScreen) Matatu.instance.getScreen());
        waitToPlay = true;
        placeOnTable(cardSprite);
        Card card = cardSprite.card;

        if (gameScreen.gameOver) return;

        if (card.getMissileWeight() > 0 && playMissiles) {
            // A missile at least as heavy as the pending count passes its own weight to the local
            // hand. A lighter one reduces the count and the droid draws the rest. Example: pending
            // 3 and weight 2 leaves 1, so pick() draws one card.
            if (card.getMissileWeight() >= getPendingMissiles()) {
                gameScreen.localHand.setPendingMissiles(card.getMissileWeight());
                this.setPendingMissiles(0);
                gameScreen.switchTurn(Turn.MYTURN,false);
                Matatu.instance.playSound(ResourceManager.missileSound);
            } else {
                this.setPendingMissiles(getPendingMissiles() - card.getMissileWeight());
                pick();
            }
            gameScreen.color = card.mColor;
            gameScreen.value = card.mValue;
            return;
        }

        if (card.mValue != Value.ACE) {
            gameScreen.color = card.mColor;
            gameScreen.value = card.mValue;

            if (card.mValue == Value.JACK || card.mValue == Value.EIGHT)
                gameScreen.switchTurn(Turn.DROID,false);
            else
                gameScreen.switchTurn(Turn.MYTURN,false);

            return;
        }
        if (cards.size() > 0) {

            // The ace of spades clears pending missiles along with the required colour and value.
            // Any other ace shows the colour from the batch, or else the colour the droid holds
            // most often.
            if (card.mColor == Color.SPADE && getPendingMissiles() > 0) {
                this.setPendingMissiles(0);
                gameScreen.color = null;
                gameScreen.value = null;
            }
            else
                gameScreen.showAskers(color == null ? getBestColor() : Color.valueOf(color));
            gameScreen.switchTurn(Turn.MYTURN,false);
        }
    }
}

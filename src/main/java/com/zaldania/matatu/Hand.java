/*
 * One player's hand of card sprites, plus the turn logic shared by the local and droid hands.
 * Drawing goes through pick(), which draws one card or every pending missile on a timer and then
 * decides whose turn comes next. Playing goes through placeOnTable(), which moves the sprite to
 * the table and then checks whether the game has ended. reorganizeCards lays the hand out again
 * after each change. Most methods cast Matatu.instance.getScreen() straight to GameScreen; only
 * pick() and getBestCard() check its type first.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Hand {

    public String name;
    public Card pendingAskAce;
    public boolean showCards = false;
    public boolean hasPendingMove = false;
    public boolean isLocal = false;
    /**
     * pick() clears this on a droid hand that can move right after drawing; the droid's play
     * methods set it again.
     */
    public boolean waitToPlay = true;
    public boolean hasPendingAsk = false;
    /**
     * When non-zero, pick() draws this many cards instead of one and then resets it to zero.
     */
    private int pendingMissiles = 0;
    /**
     * Counts the draws in the current pick(), which starts it again at zero.
     */
    public int pickedCards = 0;
    public float scale = 1f;
    public ArrayList<CardSprite> cards = new ArrayList<CardSprite>();
    public int currentY;
    public int originalY;

    public Hand(int y) {
        currentY = y;
        originalY = y;
    }

    /**
     * The sprite is parked, hidden, at the deck position. reorganizeCards is what makes it visible
     * again, and here it only runs when sound is true.
     */
    public void take(final Card card, boolean sound) {
        final GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        // take the card from the deck
        CardSprite card_sprite = gameScreen.getCardSprite(card);
        card_sprite.setPosition(GameScreen.DECK_X, 240);
        card_sprite.setVisible(false);
        card_sprite.setScale(1);
        card_sprite.isOnTable = false;
        gameScreen.stage.addActor(card_sprite);
        cards.add(card_sprite);
        if (sound) {
            reorganizeCards(0.5f);
            Matatu.instance.playSound(ResourceManager.cardDrawSound);
        }
    }

    public void pick() {

        if (!(Matatu.instance.getScreen() instanceof GameScreen)) return;

        final GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        hasPendingMove = false;
        pickedCards = 0;
        // Example: with 3 pending missiles, three cards are drawn 0.2 s apart; with none, a single
        // card is drawn.
        final int count = (pendingMissiles == 0) ? 1 : pendingMissiles;
        Timer pickTimer = new Timer();
        pickTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                Card card = gameScreen.deck.draw();
                card.show = card.draggable = showCards;
                take(card, true);
                if (gameScreen.gameType == GameType.ONLINE)
                    gameScreen.localHand.addBatch(ClientAction.PICK_CARD, card);
                pickedCards++;
                if (count == pickedCards) {
                    // The task stops its own timer, so the turn decision below runs only once,
                    // after the last draw.
                    pickTimer.clear();
                    pickTimer.stop();
                    if (isLocal) {
                        // A local hand that can now play keeps the turn and the table flashes. If
                        // missiles were pending, or no move fits, the turn passes to the droid.
                        if (pendingMissiles == 0 && hasValidMove()) {
                            if (Constants.SIMULATION_ENABLED) gameScreen.switchTurn(Turn.MYTURN,false);
                            else gameScreen.table.flashTable();
                        } else
                            gameScreen.switchTurn(Turn.DROID,true);
                    } else {
                        // Clearing waitToPlay before the switch lets the droid play its new card
                        // at once; otherwise the turn returns to the local player.
                        if (hasValidMove() && pendingMissiles == 0) {
                            //DROID should PLAY NOW :)
                            gameScreen.droidHand.waitToPlay = false;
                            gameScreen.switchTurn(Turn.DROID,true);
                        } else
                            gameScreen.switchTurn(Turn.MYTURN,false);
                    }
                    // Cleared only after the checks above have read it, so a forced missile draw
                    // never counts as a chance to play.
                    pendingMissiles = 0;
                }
            }
        }, 0, 0.2f);
    }

    public void placeOnTable(CardSprite card_sprite) {
        GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        gameScreen.table.stopFlashing();
        Matatu.instance.playSound(ResourceManager.cardOnTableSound);
        Card card = card_sprite.card;
        card.draggable = false;
        // Only a non-ace hides the colour askers; an ace leaves them for the caller's play logic
        // to set.
        if (card.mValue != Value.ACE && gameScreen.askersShowing)
            gameScreen.hideAskers();

        CardSprite tableSprite = card_sprite;
        // A face-down card is marked shown, and the sprite getCardSprite then returns takes the
        // old one's place. The old sprite is the one remove() takes out of this hand below.
        if (!card.show) {
            card.show = true;
            CardSprite faceUpSprite = gameScreen.getCardSprite(card);
            faceUpSprite.setPosition(card_sprite.getX(), card_sprite.getY());
            faceUpSprite.setVisible(true);
            gameScreen.stage.addActor(faceUpSprite);
            card_sprite.remove();
            tableSprite = faceUpSprite;
        }
        tableSprite.toFront();
        tableSprite.isOnTable = true;
        tableSprite.animate(0.5f, 350,185, new Random().nextInt(360), 1, true);
        tableSprite.fixSize();
        gameScreen.cardsOnTable.add(tableSprite);
        remove(card_sprite);
        // Runs after the card has left the hand, so a hand that just played its last card is seen
        // as empty.
        checkGameStatus(card);
    }

    public void remove(CardSprite card_sprite) {
        cards.remove(card_sprite);
        reorganizeCards(0.5f);
    }

    public void setCardSize(float scale, int yOffset) {
        this.scale = scale;
        this.currentY = this.originalY + yOffset;
        reorganizeCards(0.5f);
    }
    public void reorganizeCards(float duration) {

        int count = cards.size();
        float margin = 5f * this.scale;
        // Example with card width 100 and scale 1: the room is 105*7-5 = 730. Five cards need 520,
        // so x starts at 80+105 = 185. Ten cards need 1045, so the margin drops to 0 and each card
        // advances 73, overlapping its neighbour.
        float inc = Utils.getCalculatedCardWidth() * this.scale;
        float x = 80;
        // room for seven unscaled cards
        float availableWidth = (Utils.getCalculatedCardWidth() + margin) * 7 - margin;
        float needed = (inc + margin) * count - margin;

        if (needed <= availableWidth)
            x += (availableWidth - needed)/2;
        else {
            margin = 0;
            inc = availableWidth / count;
        }

        for (int i = 0; i < count; i++) {
            CardSprite card_sprite = cards.get(i);
            card_sprite.setVisible(true);
            card_sprite.animate(duration, x, currentY, scale);
            x += (inc + margin);
        }
    }

    /**
     * Sums card weights for the current game type, leaving out the cutter; in a cutter ending the
     * lower total wins.
     */
    public int getCount() {
        GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        int count = 0;

        for (CardSprite spr: cards) {
            if (gameScreen.isCutter(spr.card)) continue;
            count += spr.card.getWeight(gameScreen.gameType);
        }

        return count;
    }
    /**
     * Counts cards per suit and returns the most common one through getTranslatedAskColor. Because
     * the sort is stable, a tie goes to whichever suit the HashMap yields first. An empty hand
     * returns null.
     */
    public Color getBestColor() {
        HashMap<Color, Integer> map = new HashMap<Color, Integer>();

        for (CardSprite spr: cards) {
            int count = 0;
            if (map.containsKey(spr.card.mColor))
                count = map.get(spr.card.mColor);

            map.put(spr.card.mColor, ++count);
        }

        if (map.size() > 0) {

            Comparator<Map.Entry<Color, Integer>> orderingByValue = new Comparator<Map.Entry<Color, Integer>>() {
                public int compare(Map.Entry<Color, Integer> e1, Map.Entry<Color, Integer> e2) {
                    return e2.getValue().compareTo(e1.getValue());
                }
            };

            List<Map.Entry<Color, Integer>> ordered = new ArrayList<Map.Entry<Color, Integer> >(map.entrySet());
            Collections.sort(ordered, orderingByValue);
            return ordered.get(0).getKey().getTranslatedAskColor();
        }
        return null;
    }

    public CardSprite getBestCard() {
        CardSprite best = null;
        if (Matatu.instance.getScreen() instanceof GameScreen) {
            GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
            for (int j = 0; j < cards.size(); j++) {
                CardSprite spr = cards.get(j);
                // Keeps the valid card with the smallest order; the strict comparison means an
                // earlier card wins a tie. Returns null when nothing is valid.
                if ((best == null && isValidMove(spr.card)) || (isValidMove(spr.card) && spr.card.getOrder(gameScreen.gameType) < best.card.getOrder(gameScreen.gameType)))
                    best = spr;
            }
        }

        return best;
    }

    public boolean isValidMove(Card card) {
        GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        return gameScreen.gameType.isValidMove(this, card);
    }

    public boolean hasValidMove() {
        return (getBestCard() != null);
    }

    private void checkGameStatus(Card card) {
        final GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        // Decide if game over
        int delay = 1;
        // Carries on only when this hand is empty or the card just played is the cutter; the
        // gameOver flag stops a second run.
        if (gameScreen.gameOver || (cards.size() > 0 && !gameScreen.isCutter(card))) return;

        boolean won = true;
        int pts = 0;
        gameScreen.gameOver = true;
        // An empty local hand wins 3 points, while an empty droid hand means the local player
        // loses and scores nothing.
        if (cards.size() == 0) {
            delay = 1;
            won = isLocal;
            pts = isLocal ? 3 : 0;
        } else if (gameScreen.isCutter(card)) {
            delay = 2;
            Matatu.instance.playSound(ResourceManager.cutterSound);
            // compare the counts of both hands
            int localCount = gameScreen.localHand.getCount();
            int droidCount = gameScreen.droidHand.getCount();
            gameScreen.showCounts(localCount, droidCount);
            // on equal counts the hand that played the cutter loses
            if (localCount == droidCount) {
                won = this instanceof DroidHand;
            } else if (localCount < droidCount)
                won = true;
            else
                won = false;
            // end game
            gameScreen.gameOver = true;
            pts = won ? 5 : 0;
        }
        // The droid's cards are revealed in every ending, and gameOver follows 1 s later after an
        // empty hand or 2 s later after a cutter.
        gameScreen.droidHand.showCards();
        if (pts > 0)
            gameScreen.updatePoints(pts);
        final boolean winner = won;

        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                gameScreen.gameOver(winner);
            }
        }, delay);
    }

    public void showCards() {
        GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();

        // Each face-down card gets a face-up sprite placed on top of it; the original is hidden
        // but stays in this hand's list.
        for (CardSprite spr: cards) {
            Card card = spr.card;
            if (!card.show) {
                card.show = true;
                card.draggable = false;
                CardSprite faceUpSprite = gameScreen.getCardSprite(card);
                faceUpSprite.setPosition(spr);
                faceUpSprite.setVisible(true);
                faceUpSprite.isOnTable = false;
                gameScreen.stage.addActor(faceUpSprite);
                spr.setVisible(false);
            }
        }
    }

    public void setPendingMissiles(int pending) {
        pendingMissiles = pending;
    }

    public int getPendingMissiles(){
        return pendingMissiles;
    }
}

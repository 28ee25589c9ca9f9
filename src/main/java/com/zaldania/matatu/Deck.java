/*
 * Keeps the draw pile as a shuffled list of Card values, with jokers left out in classic games.
 * draw() takes from the end of the list and refills the pile from the table, sending the returned
 * hashes to the opponent in online play. The receiving side then applies those hashes through
 * resetCards(JsonValue). getCutter() removes the first valid cutter it finds.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Collections;

public class Deck {

    public ArrayList<Card> cards;

    public Deck (GameType type) {
        this.cards = new ArrayList<Card>();

        for (Card card: Card.values()) {
            if (card.mValue == Value.JOKER && type == GameType.CLASSIC)
                continue;

            this.cards.add(card);
        }
        Collections.shuffle(this.cards);
    }

    /**
     * The last element is the top of the pile. Example: drawing from 11 cards leaves 10, which
     * triggers a refill before the card is returned.
     */
    public Card draw() {
        Card card = this.cards.get(this.cards.size() - 1);
        this.cards.remove(card);
        if (this.cards.size() <= 10)
            resetCards();

        return card;
    }

    private void resetCards() {
        Utils.loge("resetCards()");
        GameScreen gameScreen = ((GameScreen) Matatu.instance.getScreen());
        JsonValue batch = new JsonValue(JsonValue.ValueType.array);
        ArrayList<CardSprite> returnedSprites = new ArrayList<>();
        // return all but the top card on the table to the deck
        for (int i=0; i < gameScreen.cardsOnTable.size()-1; i++) {
            CardSprite spr = gameScreen.cardsOnTable.get(i);
            spr.isOnTable = false;
            this.cards.add(spr.card);
            if (gameScreen.gameType == GameType.ONLINE)
                batch.addChild(new JsonValue(spr.card.getHash(gameScreen.getOpponent())));

            spr.remove();
            returnedSprites.add(spr);
        }
        // Sprites are removed after the loop, because removing them inside the indexed loop would
        // shift positions and skip cards.
        for (CardSprite spr: returnedSprites) {
            gameScreen.cardsOnTable.remove(spr);
        }
        java.util.Collections.shuffle(this.cards);
        if (gameScreen.gameType == GameType.ONLINE)
            Matatu.instance.networkFunctions.resetCards(batch, gameScreen.getOpponent());
    }

    public void resetCards(JsonValue json) {
        Utils.loge("Reset network cards");
        GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
        JsonValue batch = json.get("cards");
        if (batch.size == 0)
            return;

        ArrayList<CardSprite> returnedSprites = new ArrayList<CardSprite>();
        for (int j=0; j< batch.size; j++)  {
            // The hash is decoded with the local nickname, while the sending side built it with
            // getOpponent().
            Card card = CommonGameFunctions.getCardByHash(batch.getString(j), Statistics.getNickname());
            for (CardSprite spr: gameScreen.cardsOnTable) {
                if (spr.card == card) {
                    spr.isOnTable = false;
                    this.cards.add(spr.card);
                    spr.remove();
                    returnedSprites.add(spr);
                }
            }
        }
        for (CardSprite spr: returnedSprites) {
            gameScreen.cardsOnTable.remove(spr);
        }
        Collections.shuffle(this.cards);
    }

    public Card getCutter() {

        Card card = this.cards.get(0);
        int index = 0;
        // Scans forward from index 0; if no card qualifies, the index runs past the end and get
        // throws.
        while (!card.isValidCutter()) {
            index++;
            card = this.cards.get(index);
        }
        this.cards.remove(card);
        return card;
    }
}

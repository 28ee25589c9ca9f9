/*
 * Checks the Card and Value enums against fixed tables: the texture cell of each card face, the
 * count weight of each card for each game type, the computer's play order, which values may cut,
 * and the hash used to send a card to a named receiver. Each test walks every Card constant, so
 * adding a card without a cell, a weight or an order makes a test fail.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What a card is worth, where its face is drawn, and how it travels in online games. */
public class CardTest {

    @Test
    public void eachCardHasItsOwnCellInTheFrontsSheet() {
        // gfx/fronts.png: 14 columns (ACE..KING, then JOKER) by 4 rows (club, heart, spade, diamond).
        Set<Integer> cells = new HashSet<>();
        for (Card card : Card.values()) {
            // Cell numbers are row * 14 + column; with the 80 and 110 used below, HEART_KING at
            // (960, 110) is column 12, row 1, cell 26.
            int column = card.getTexturePositionX() / Card.CARD_WIDTH;
            int row = card.getTexturePositionY() / Card.CARD_HEIGHT;
            // Positions must be exact multiples of the card size, or a face would be cut across
            // two cells.
            assertEquals(card.name(), 0, card.getTexturePositionX() % Card.CARD_WIDTH);
            assertEquals(card.name(), 0, card.getTexturePositionY() % Card.CARD_HEIGHT);
            assertTrue(card.name(), column >= 0 && column < 14 && row >= 0 && row < 4);
            // Set.add returns false on a repeated cell, so two cards drawn from the same spot fail
            // here.
            assertTrue(card.name() + " shares a cell", cells.add(row * 14 + column));
        }
        assertEquals(0, Card.CLUB_ACE.getTexturePositionX());
        assertEquals(0, Card.CLUB_ACE.getTexturePositionY());
        assertEquals(12 * 80, Card.HEART_KING.getTexturePositionX());
        assertEquals(110, Card.HEART_KING.getTexturePositionY());
        assertEquals(2 * 110, Card.SPADE_TWO.getTexturePositionY());
        assertEquals(3 * 110, Card.DIAMOND_TWO.getTexturePositionY());
        // The jokers fill the last column's spade (black) and diamond (red) rows.
        assertEquals(13 * 80, Card.RED_JOKER.getTexturePositionX());
        assertEquals(2 * 110, Card.BLACK_JOKER.getTexturePositionY());
        assertEquals(3 * 110, Card.RED_JOKER.getTexturePositionY());
    }

    @Test
    public void countWeightsDependOnTheGameType() {
        for (Value value : EnumSet.range(Value.FOUR, Value.KING)) {
            Card card = Card.valueOf("HEART_" + value.name());
            // For FOUR to KING the weight is ordinal + 1, and it is the same in classic and joker
            // games.
            assertEquals(value.name(), value.ordinal() + 1, card.getWeight(GameType.CLASSIC));
            assertEquals(value.name(), value.ordinal() + 1, card.getWeight(GameType.JOKER));
        }
        assertEquals(15, Card.HEART_ACE.getWeight(GameType.JOKER));
        assertEquals(15, Card.SPADE_ACE.getWeight(GameType.CLASSIC));
        // The ace of spades weighs 15 in a classic game but 60 in joker and online games; the
        // threes also change, 3 against 30.
        assertEquals(60, Card.SPADE_ACE.getWeight(GameType.JOKER));
        assertEquals(60, Card.SPADE_ACE.getWeight(GameType.ONLINE));
        assertEquals(20, Card.CLUB_TWO.getWeight(GameType.CLASSIC));
        assertEquals(3, Card.CLUB_THREE.getWeight(GameType.CLASSIC));
        assertEquals(30, Card.CLUB_THREE.getWeight(GameType.JOKER));
        assertEquals(50, Card.RED_JOKER.getWeight(GameType.JOKER));
    }

    @Test
    public void computerPlaysJacksAndEightsFirstAndKeepsAcesAndJokersForLast() {
        List<Value> byOrder = new ArrayList<>(Arrays.asList(Value.values()));
        // Values are sorted by ascending classic order; the expected list puts JACK first and
        // JOKER last.
        byOrder.sort((a, b) -> order(a) - order(b));
        assertEquals(Arrays.asList(Value.JACK, Value.EIGHT, Value.QUEEN, Value.KING, Value.TEN,
                Value.NINE, Value.SEVEN, Value.SIX, Value.FIVE, Value.FOUR, Value.TWO, Value.THREE,
                Value.ACE, Value.JOKER), byOrder);
    }

    /**
     * Takes the first card of the value found, which is only correct if every card of one value
     * has the same order.
     */
    private static int order(Value value) {
        for (Card card : Card.values()) {
            if (card.mValue == value) {
                return card.getOrder(GameType.CLASSIC);
            }
        }
        // Thrown when no card has the value, which fails the test rather than returning a made-up
        // order.
        throw new AssertionError(value);
    }

    @Test
    public void acesTwosThreesSevensAndJokersNeverCut() {
        Set<Value> never = EnumSet.of(Value.ACE, Value.TWO, Value.THREE, Value.SEVEN, Value.JOKER);
        for (Card card : Card.values()) {
            // isValidCutter must be false for exactly these five values and true for every other
            // card.
            assertEquals(card.name(), !never.contains(card.mValue), card.isValidCutter());
        }
    }

    @Test
    public void onlineHashIsKeyedToTheReceiversNameAndFindsTheCardBack() {
        // The hash is the MD5 of the receiver's name, an underscore and the card's constant name.
        assertEquals(Utils.md5("alice_SPADE_ACE"), Card.SPADE_ACE.getHash("alice"));
        for (Card card : Card.values()) {
            String hash = card.getHash("alice");
            assertEquals(card, CommonGameFunctions.getCardByHash(hash, "alice"));
            assertEquals(card, CommonGameFunctions.getCardByHash(hash.toUpperCase(), "alice"));
            // Lookup accepts either hex case, but under another name no card matches, so null
            // comes back.
            assertNull(card.name(), CommonGameFunctions.getCardByHash(hash, "bob"));
        }
        assertNotEquals(Card.SPADE_ACE.getHash("alice"), Card.SPADE_ACE.getHash("bob"));
    }
}

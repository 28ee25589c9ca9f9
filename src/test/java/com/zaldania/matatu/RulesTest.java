/*
 * Checks which card may be played, through GameType.isValidMove, against the colour and value that
 * the game screen holds. Each test starts the app and a game, then sets the table, the hand and
 * its pending missiles by hand; no frames run, so the computer never moves.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldania.matatu.screens.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which card may go on the table (Rules through GameType.isValidMove), against the colour and value
 * the game screen holds. The table, the hand and its pending missiles are set by hand; no frames
 * run, so the computer never moves.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private GameScreen screen;

    /** Starts the app and a game of the given type, dealt but not yet played. */
    static GameScreen game(GameType type) {
        // Constructing a Phone starts the app, which is what makes Matatu.instance available here.
        new Phone();
        GameScreen screen = new GameScreen(type);
        Matatu.instance.setScreen(screen);
        return screen;
    }

    /** The seven of the cutter's suit: playing it ends the game. */
    static Card cutterSeven(GameScreen screen) {
        // The first card in Card.values() order that the screen treats as the cutter is returned.
        for (Card card : Card.values()) {
            if (screen.isCutter(card)) {
                return card;
            }
        }
        throw new AssertionError("no cutter seven");
    }

    private Hand hand(int pendingMissiles, Card... cards) {
        // The hand holds the screen's own sprites for the cards, so the rules see the game's
        // objects.
        Hand hand = new Hand(0);
        for (Card card : cards) {
            hand.cards.add(screen.getCardSprite(card));
        }
        hand.setPendingMissiles(pendingMissiles);
        return hand;
    }

    private void table(Color color, Value value) {
        // Setting both to null stands for an empty table.
        screen.color = color;
        screen.value = value;
    }

    private boolean valid(Hand hand, Card card) {
        return screen.gameType.isValidMove(hand, card);
    }

    /** A suit of the other colour than the given suit, e.g. HEART for SPADE. */
    private static Color otherSuit(Color suit) {
        // Clubs and spades give hearts; diamonds and hearts give spades.
        return suit == Color.CLUB || suit == Color.SPADE ? Color.HEART : Color.SPADE;
    }

    @Test
    public void classicCardMatchesSuitOrValueAndAceGoesOnAnything() {
        screen = game(GameType.CLASSIC);
        Hand hand = hand(0, Card.CLUB_FOUR);

        table(null, null);
        assertTrue("first card on an empty table", valid(hand, Card.CLUB_NINE));

        table(Color.HEART, Value.FIVE);
        assertTrue("same suit", valid(hand, Card.HEART_NINE));
        assertTrue("same value", valid(hand, Card.CLUB_FIVE));
        assertTrue("ace on anything", valid(hand, Card.SPADE_ACE));
        assertFalse("neither suit nor value", valid(hand, Card.CLUB_NINE));

        // An ace asked for diamonds: only the asked suit counts, not the ace's value or suit.
        table(Color.DIAMOND, Value.ACE);
        assertTrue(valid(hand, Card.DIAMOND_NINE));
        assertFalse(valid(hand, Card.HEART_NINE));
        assertTrue("ace on ace", valid(hand, Card.CLUB_ACE));
    }

    @Test
    public void classicMissilesAreTwosAndOnlyATwoAnswersThem() {
        screen = game(GameType.CLASSIC);
        // Missile weights are checked against the classic game.
        assertEquals(2, Card.CLUB_TWO.getMissileWeight());
        assertEquals("a three is no missile in classic", 0, Card.CLUB_THREE.getMissileWeight());
        assertEquals(0, Card.SPADE_ACE.getMissileWeight());

        Hand hand = hand(2, Card.CLUB_FOUR);
        table(Color.HEART, Value.TWO);
        assertTrue("any two answers", valid(hand, Card.DIAMOND_TWO));
        assertFalse("same suit is not enough", valid(hand, Card.HEART_NINE));
        assertFalse(valid(hand, Card.HEART_THREE));
        assertFalse("ace of spades cancels only in joker games", valid(hand, Card.SPADE_ACE));
    }

    @Test
    public void classicCutterNeedsAMatchAndACountOfAtMost25() {
        screen = game(GameType.CLASSIC);
        Card seven = cutterSeven(screen);
        Color other = otherSuit(seven.mColor);
        // The cutter seven itself is not counted: 13 + 12 = 25, 13 + 13 = 26.
        Hand low = hand(0, Card.CLUB_KING, Card.HEART_QUEEN, seven);
        Hand high = hand(0, Card.CLUB_KING, Card.HEART_KING, seven);
        assertEquals(25, low.getCount());

        // On an empty table, the count limit still applies.
        table(null, null);
        assertTrue(valid(low, seven));
        assertFalse(valid(high, seven));

        table(seven.mColor, Value.FIVE);
        assertTrue("same suit", valid(low, seven));
        assertFalse("count over 25", valid(high, seven));
        // other is of the opposite colour, so the match is by value, seven on seven.
        table(other, Value.SEVEN);
        assertTrue("same value", valid(low, seven));
        table(other, Value.FIVE);
        assertFalse("no match", valid(low, seven));
    }

    @Test
    public void jokersGoOnTheirColourAndSetIt() {
        screen = game(GameType.JOKER);
        Hand hand = hand(0, Card.CLUB_FOUR);

        table(Color.HEART, Value.FIVE);
        assertTrue(valid(hand, Card.RED_JOKER));
        assertFalse(valid(hand, Card.BLACK_JOKER));
        table(Color.CLUB, Value.FIVE);
        assertTrue(valid(hand, Card.BLACK_JOKER));
        assertFalse(valid(hand, Card.RED_JOKER));
        table(Color.RED, Value.JOKER);
        // A joker is valid on a joker of either colour.
        assertTrue("joker on joker", valid(hand, Card.BLACK_JOKER));

        // After a black joker (its missiles picked) any spade or club goes, no red suit.
        table(Color.BLACK, Value.JOKER);
        assertTrue(valid(hand, Card.SPADE_NINE));
        assertTrue(valid(hand, Card.CLUB_NINE));
        assertFalse(valid(hand, Card.HEART_NINE));
        assertTrue(valid(hand, Card.HEART_ACE));

        assertTrue("online games follow the joker rules",
                GameType.ONLINE.isValidMove(hand, Card.SPADE_NINE));
    }

    @Test
    public void jokerMissilesAreAnsweredByMissilesOrCancelledByTheAceOfSpades() {
        screen = game(GameType.JOKER);
        assertEquals(2, Card.CLUB_TWO.getMissileWeight());
        assertEquals(3, Card.CLUB_THREE.getMissileWeight());
        assertEquals(5, Card.RED_JOKER.getMissileWeight());

        Hand hand = hand(5, Card.CLUB_FOUR);
        // Five pending missiles: the joker's weight, with a black joker on the table.
        table(Color.BLACK, Value.JOKER);
        assertTrue(valid(hand, Card.SPADE_TWO));
        assertTrue(valid(hand, Card.CLUB_THREE));
        assertTrue(valid(hand, Card.RED_JOKER));
        assertFalse("a red missile on a black joker", valid(hand, Card.HEART_TWO));
        assertTrue(valid(hand, Card.SPADE_ACE));
        assertFalse("only the ace of spades cancels", valid(hand, Card.HEART_ACE));
        assertFalse(valid(hand, Card.SPADE_NINE));

        // Two pending from a two of hearts, so a missile must match the two's suit or value.
        hand.setPendingMissiles(2);
        table(Color.HEART, Value.TWO);
        assertTrue("same value", valid(hand, Card.CLUB_TWO));
        assertTrue("same suit", valid(hand, Card.HEART_THREE));
        assertFalse("another missile of another suit", valid(hand, Card.CLUB_THREE));
        assertTrue(valid(hand, Card.RED_JOKER));
        assertFalse(valid(hand, Card.BLACK_JOKER));
        assertTrue(valid(hand, Card.SPADE_ACE));
        assertFalse(valid(hand, Card.HEART_NINE));
    }

    @Test
    public void jokerCutterNeedsACountOfAtMost30() {
        screen = game(GameType.JOKER);
        Card seven = cutterSeven(screen);
        // Without the seven, low counts 13 + 13 + 4 = 30 and high counts 31.
        Hand low = hand(0, Card.CLUB_KING, Card.HEART_KING, Card.SPADE_FOUR, seven);
        Hand high = hand(0, Card.CLUB_KING, Card.HEART_KING, Card.SPADE_FIVE, seven);
        assertEquals(30, low.getCount());

        table(seven.mColor, Value.FIVE);
        assertTrue(valid(low, seven));
        assertFalse(valid(high, seven));
    }
}

/*
 * Checks the Deck draw pile: what a new deck holds for each game type, that draw takes the last
 * list element, how getCutter picks and removes the cutter, and how a game refills the pile from
 * the table. The last test works on a full game dealt by RulesTest, so the refill it checks is the
 * one the game does.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldania.matatu.screens.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/** The draw pile: what it holds, drawing from the top, the cutter, and refilling from the table. */
@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    @Test
    public void classicDeckHasTheSuitCardsAndJokerDecksAddBothJokers() {
        EnumSet<Card> suits = EnumSet.allOf(Card.class);
        // A classic deck is every card but the two jokers, 52 in all.
        suits.removeAll(EnumSet.of(Card.BLACK_JOKER, Card.RED_JOKER));
        Deck classic = new Deck(GameType.CLASSIC);
        assertEquals(52, classic.cards.size());
        assertEquals(suits, EnumSet.copyOf(classic.cards));
        for (GameType type : new GameType[]{GameType.JOKER, GameType.ONLINE}) {
            Deck deck = new Deck(type);
            assertEquals(54, deck.cards.size());
            assertEquals(EnumSet.allOf(Card.class), EnumSet.copyOf(deck.cards));
        }
        // Two new decks in the same order would show no shuffle; the chance of this happening by
        // luck is negligible.
        assertNotEquals("shuffled", classic.cards, new Deck(GameType.CLASSIC).cards);
    }

    @Test
    public void drawTakesTheTopCard() {
        Deck deck = new Deck(GameType.CLASSIC);
        // Index 51 is the end of the list, and draw must take from that end.
        Card top = deck.cards.get(51);
        assertSame(top, deck.draw());
        assertEquals(51, deck.cards.size());
        assertEquals(-1, deck.cards.indexOf(top));
    }

    @Test
    public void cutterIsTheFirstCardFromTheBottomThatMayCut() {
        Deck deck = new Deck(GameType.JOKER);
        // Index 0 is the bottom of the pile.
        deck.cards = new ArrayList<>(Arrays.asList(Card.CLUB_ACE, Card.HEART_TWO, Card.SPADE_THREE,
                Card.DIAMOND_SEVEN, Card.RED_JOKER, Card.CLUB_NINE, Card.HEART_FOUR));
        // From the bottom, ace, two, three, seven and joker cannot cut, so the first cutter is
        // CLUB_NINE at index 5, and it leaves the list.
        assertSame(Card.CLUB_NINE, deck.getCutter());
        assertEquals(Arrays.asList(Card.CLUB_ACE, Card.HEART_TWO, Card.SPADE_THREE,
                Card.DIAMOND_SEVEN, Card.RED_JOKER, Card.HEART_FOUR), deck.cards);
    }

    @Test
    public void lowPileTakesBackAllTableCardsButTheTopOne() {
        GameScreen screen = RulesTest.game(GameType.CLASSIC);
        // 52 less the cutter and two hands of 7.
        assertEquals(37, screen.deck.cards.size());
        List<CardSprite> table = new ArrayList<>(screen.localHand.cards.subList(0, 3));
        screen.localHand.cards.removeAll(table);
        screen.cardsOnTable.addAll(table);
        // Draws down to 11 cards; the next draw leaves 10, which triggers the refill.
        while (screen.deck.cards.size() > 11) {
            screen.deck.draw();
        }
        screen.deck.draw();
        // 10 cards left, plus the 2 table cards under the top one.
        assertEquals(10 + 2, screen.deck.cards.size());
        // The top table card stays on the table and is not returned to the deck.
        assertEquals(Arrays.asList(table.get(2)), screen.cardsOnTable);
        assertTrue(screen.deck.cards.contains(table.get(0).card));
        assertTrue(screen.deck.cards.contains(table.get(1).card));
        assertFalse(screen.deck.cards.contains(table.get(2).card));
    }
}

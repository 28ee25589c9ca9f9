/*
 * Decides whether a card may be played on the current table state. Both rule sets read the colour
 * and value to follow from the GameScreen currently shown, so they only work while that screen is
 * active. The hand supplies the pending-missile count and the card count used for the cutter
 * limit. The checks run in a fixed order, and the first that applies decides.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;

public class Rules {
    /**
     * The base rule set accepts no card; the subclasses override it.
     */
    public boolean isValidCard(Hand hand, Card card) {return false;}

    static class ClassicRules extends Rules {
        @Override
        public boolean isValidCard(Hand hand, Card card) {

            GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();

            Color color = gameScreen.color;
            Value value = gameScreen.value;

            // With neither colour nor value set, any card is accepted, except that a cutter needs
            // a hand count of at most 25.
            if (color == null && value == null) {
                if (gameScreen.isCutter(card)) {
                    return hand.getCount() <= 25;
                }else {
                    return true;
                }
            }
            // While missiles are pending only a TWO can be played; even an ace is refused.
            if (hand.getPendingMissiles() != 0) {
                return card.mValue == Value.TWO;
            }
            // A cutter that matches neither value nor colour falls through to the checks below.
            if (gameScreen.isCutter(card) && (value == card.mValue || color == card.mColor)) {
                return hand.getCount() <= 25;
            }
            if (card.mValue == Value.ACE) {
                return true;
            }
            if (value == Value.ACE) {
                return card.mColor == color;
            }
            // Value SEVEN with colour HEART accepts a SEVEN of SPADE through the value match.
            return value == card.mValue || color == card.mColor;
        }
    }

    static class JokerRules extends Rules {
        @Override
        public boolean isValidCard(Hand hand, Card card) {

            GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();

            Color color = gameScreen.color;
            Value value = gameScreen.value;

            if (color == null && value == null) {
                if (gameScreen.isCutter(card)) {
                    return hand.getCount() <= 30;
                }else {
                    return true;
                }
            }
            if (hand.getPendingMissiles() != 0) {
                // Under pending missiles only TWO, THREE, JOKER and the ACE of SPADE qualify, and
                // that ace is accepted outright.
                if (card.mValue == Value.TWO || card.mValue == Value.THREE || card.mValue == Value.JOKER
                        || (card.mValue == Value.ACE && card.mColor == Color.SPADE)) {
                    if (card.mValue == Value.ACE) {
                        return true;
                    }
                    // For a TWO, THREE or JOKER, a current colour of BLACK or RED decides here;
                    // with any other colour the card goes on to the general checks below.
                    if (color == Color.BLACK) {
                        return card.mColor == Color.SPADE || card.mColor == Color.CLUB || card.mValue == Value.JOKER;
                    }else if (color == Color.RED) {
                        return card.mColor == Color.HEART || card.mColor == Color.DIAMOND || card.mValue == Value.JOKER;
                    }
                }else {
                    return false;
                }
            }
            if (gameScreen.isCutter(card) && (value == card.mValue || color == card.mColor)) {
                return hand.getCount() <= 30;
            }
            // A joker needs a suit of its own shade or a joker value on the table; a joker of any
            // other colour only matches a joker value.
            if (card.mValue == Value.JOKER) {
                if (card.mColor == Color.BLACK) {
                    return color == Color.SPADE || color == Color.CLUB || value == Value.JOKER;
                }else if (card.mColor == Color.RED) {
                    return color == Color.HEART || color == Color.DIAMOND || value == Value.JOKER;
                }
                return value == Value.JOKER;
            }
            if (card.mValue == Value.ACE) {
                return true;
            }
            if (value == Value.ACE) {
                return card.mColor == color;
            }
            if (value == card.mValue || color == card.mColor) {
                return true;
            }
            // Handles a shade set on the table: with colour RED, a DIAMOND five fails the direct
            // colour match above but is accepted here.
            if (color == Color.BLACK) {
                return card.mColor == Color.SPADE || card.mColor == Color.CLUB;
            }else if (color == Color.RED) {
                return card.mColor == Color.HEART || card.mColor == Color.DIAMOND;
            }
            return false;
        }
    }
}

package com.zaldania.matatu;

/**
 * Card values. The order gives the card's column in the fronts sheet (see Card), so it must not
 * change.
 */
public enum Value {
    ACE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING, JOKER
}

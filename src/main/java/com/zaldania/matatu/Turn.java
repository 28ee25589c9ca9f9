package com.zaldania.matatu;

/**
 * Whose move it is: the local player's or the opponent's (computer or online player).
 */
public enum Turn {
    MYTURN, DROID
}

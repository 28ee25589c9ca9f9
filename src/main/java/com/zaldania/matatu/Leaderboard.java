package com.zaldania.matatu;

/**
 * Time range a leaderboard ranks players over.
 */
public enum Leaderboard {
    WEEKLY,
    ALL_TIME // Top players over all time

}

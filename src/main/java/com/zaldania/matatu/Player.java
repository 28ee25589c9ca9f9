package com.zaldania.matatu;

/**
 * One row of a leaderboard or of the online players list.
 */
public class Player {
    public int rank;
    public int points;
    public String nickname;
}

package com.zaldania.matatu;

public enum GameType {
    CLASSIC(new Rules.ClassicRules()),
    JOKER(new Rules.JokerRules()),
    /**
     * ONLINE shares the joker rules, and Deck keeps jokers for it.
     */
    ONLINE(new Rules.JokerRules());
    public Rules rules;


    private GameType(Rules rules) {
        this.rules = rules;
    }

    public boolean isValidMove(Hand hand, Card card) {

        return this.rules.isValidCard(hand, card);
    }
}

/*
 * Defines 54 playing cards, two jokers plus 13 ranks in each of four suits, each with a suit, a
 * rank and fixed pixel coordinates. Rules code reads a card's score from getWeight, its ranking
 * from getOrder, its penalty size from getMissileWeight and whether it may cut from isValidCutter.
 * getTexturePositionX and getTexturePositionY compute a sprite-sheet cell from the rank and suit
 * ordinals instead of the stored coordinates. Each constant is a single instance, so its mutable
 * x, y, draggable and show fields are shared by all code holding that card.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;

public enum Card {
    BLACK_JOKER(Color.BLACK, Value.JOKER, 1171, 3),
    RED_JOKER(Color.RED, Value.JOKER, 1171, 125),

    CLUB_ACE(Color.CLUB, Value.ACE, 2, 3),
    CLUB_TWO(Color.CLUB, Value.TWO, 92, 3),
    CLUB_THREE(Color.CLUB, Value.THREE, 182, 3),
    CLUB_FOUR(Color.CLUB, Value.FOUR, 272, 3),
    CLUB_FIVE(Color.CLUB, Value.FIVE, 361, 3),
    CLUB_SIX(Color.CLUB, Value.SIX, 451, 3),
    CLUB_SEVEN(Color.CLUB, Value.SEVEN, 541, 3),
    CLUB_EIGHT(Color.CLUB, Value.EIGHT, 631, 3),
    CLUB_NINE(Color.CLUB, Value.NINE, 721, 3),
    CLUB_TEN(Color.CLUB, Value.TEN, 811, 3),
    CLUB_JACK(Color.CLUB, Value.JACK, 900, 3),
    CLUB_QUEEN(Color.CLUB, Value.QUEEN, 990, 3),
    CLUB_KING(Color.CLUB, Value.KING, 1080, 3),

    DIAMOND_ACE(Color.DIAMOND, Value.ACE, 2, 368),
    DIAMOND_TWO(Color.DIAMOND, Value.TWO, 92, 368),
    DIAMOND_THREE(Color.DIAMOND, Value.THREE, 182, 368),
    DIAMOND_FOUR(Color.DIAMOND, Value.FOUR, 272, 368),
    DIAMOND_FIVE(Color.DIAMOND, Value.FIVE, 361, 368),
    DIAMOND_SIX(Color.DIAMOND, Value.SIX, 451, 368),
    DIAMOND_SEVEN(Color.DIAMOND, Value.SEVEN, 541, 368),
    DIAMOND_EIGHT(Color.DIAMOND, Value.EIGHT, 631, 368),
    DIAMOND_NINE(Color.DIAMOND, Value.NINE, 721, 368),
    DIAMOND_TEN(Color.DIAMOND, Value.TEN, 811, 368),
    DIAMOND_JACK(Color.DIAMOND, Value.JACK, 900, 368),
    DIAMOND_QUEEN(Color.DIAMOND, Value.QUEEN, 990, 368),
    DIAMOND_KING(Color.DIAMOND, Value.KING, 1080, 368),

    HEART_ACE(Color.HEART, Value.ACE, 2, 125),
    HEART_TWO(Color.HEART, Value.TWO, 92, 125),
    HEART_THREE(Color.HEART, Value.THREE, 182, 125),
    HEART_FOUR(Color.HEART, Value.FOUR, 272, 125),
    HEART_FIVE(Color.HEART, Value.FIVE, 361, 125),
    HEART_SIX(Color.HEART, Value.SIX, 451, 125),
    HEART_SEVEN(Color.HEART, Value.SEVEN, 541, 125),
    HEART_EIGHT(Color.HEART, Value.EIGHT, 631, 125),
    HEART_NINE(Color.HEART, Value.NINE, 721, 125),
    HEART_TEN(Color.HEART, Value.TEN, 811, 125),
    HEART_JACK(Color.HEART, Value.JACK, 900, 125),
    HEART_QUEEN(Color.HEART, Value.QUEEN, 990, 125),
    HEART_KING(Color.HEART, Value.KING, 1080, 125),

    SPADE_ACE(Color.SPADE, Value.ACE, 2, 247),
    SPADE_TWO(Color.SPADE, Value.TWO, 92, 246),
    SPADE_THREE(Color.SPADE, Value.THREE, 182, 247),
    SPADE_FOUR(Color.SPADE, Value.FOUR, 272, 247),
    SPADE_FIVE(Color.SPADE, Value.FIVE, 361, 247),
    SPADE_SIX(Color.SPADE, Value.SIX, 451, 247),
    SPADE_SEVEN(Color.SPADE, Value.SEVEN, 541, 247),
    SPADE_EIGHT(Color.SPADE, Value.EIGHT, 631, 247),
    SPADE_NINE(Color.SPADE, Value.NINE, 721, 247),
    SPADE_TEN(Color.SPADE, Value.TEN, 811, 247),
    SPADE_JACK(Color.SPADE, Value.JACK, 900, 247),
    SPADE_QUEEN(Color.SPADE, Value.QUEEN, 990, 247),
    SPADE_KING(Color.SPADE, Value.KING, 1080, 247);

    public final Color mColor;
    public final Value mValue;
    public static final int CARD_WIDTH = 80;
    public static final int CARD_HEIGHT = 110;
    /**
     * Mutable on a singleton constant: changing one card's position or flags changes it for every
     * holder of that constant.
     */
    public int x, y;
    public boolean draggable = true;
    public boolean show = true;

    Card(Color color, Value value, int x, int y) {
        mColor = color;
        mValue = value;
        this.x = x;
        this.y = y;
    }

    public int getWeight(GameType game_type) {
        switch (mValue) {
            //Trap cards
            case ACE:
                // The spade ace scores 60 outside CLASSIC and 15 in it; every other ace scores 15.
                return mColor == Color.SPADE && game_type != GameType.CLASSIC ? 60 : 15;
            case TWO:
                return 20;
            case THREE:
                // A three is worth 3 in CLASSIC and 30 in any other game type.
                return game_type == GameType.CLASSIC ? 3 : 30;
            case JOKER:
                return 50;

            // Number cards
            case FOUR:
                return 4;
            case FIVE:
                return 5;
            case SIX:
                return 6;
            case SEVEN:
                return 7;
            case EIGHT:
                return 8;
            case NINE:
                return 9;
            case TEN:
                return 10;
            case JACK:
                return 11;
            case QUEEN:
                return 12;
            case KING:
                return 13;
            default:
                return 0;
        }
    }

    /**
     * Ignores game_type. Jack ranks lowest at 0 and joker highest at 14; no listed rank returns 2.
     */
    public int getOrder(GameType game_type) {
        switch (mValue) {
            //Crazy shuffle order
            case ACE:
                return 13;
            case TWO:
                return 11;
            case THREE:
                return 12;
            case FOUR:
                return 10;
            case FIVE:
                return 9;
            case SIX:
                return 8;
            case SEVEN:
                return 7;
            case EIGHT:
                return 1;
            case NINE:
                return 6;
            case TEN:
                return 5;
            case JACK:
                return 0;
            case QUEEN:
                return 3;
            case KING:
                return 4;
            case JOKER:
                return 14;
            default:
                return 0;
        }
    }

    public int getMissileWeight() {
        switch (mValue) {
            case JOKER:
                return 5;
            case TWO:
                return 2;
            case THREE:
                // Reads the game type from the current screen, so this needs a GameScreen to be
                // showing.
                GameScreen game_screen = (GameScreen)Matatu.instance.getScreen();
                if(game_screen.gameType != GameType.CLASSIC) {
                    return 3;
                }
                // In classic games a three falls through to 0
            default:
                return 0;
        }
    }

    public int getTexturePositionX() {
        // Column is rank ordinal times 80, so a rank with ordinal 3 starts at x 240.
        return CARD_WIDTH * mValue.ordinal();
    }

    public int getTexturePositionY() {
        // Row is suit ordinal times 110, with jokers shifted up two rows: a joker whose color
        // ordinal is 4 lands on row 2, y 220.
        return CARD_HEIGHT * (mValue == Value.JOKER ? mColor.ordinal() - 2 :
                mColor.ordinal());
    }

    public boolean isValidCutter() {
        // Excludes ace, two, three, seven and joker; every other rank may cut.
        return (this.mValue != Value.ACE && this.mValue != Value.SEVEN && this.mValue != Value.TWO
            && this.mValue != Value.JOKER && this.mValue != Value.THREE);
    }

    public String getHash(String secret) {
        // Hashes the secret, an underscore and the constant name, such as s_CLUB_ACE for secret s,
        // so the same card and secret always give the same hash.
        return Utils.md5(secret + "_" + toString());
    }
}

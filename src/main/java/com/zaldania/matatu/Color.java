/*
 * Card suits plus BLACK and RED, which resolve at random to one of their two matching suits when
 * asked for.
 */
package com.zaldania.matatu;

import java.util.Random;

public enum Color {
	CLUB, HEART, SPADE, DIAMOND, BLACK, RED;
	
	public int count = 0;
	
	public Color getTranslatedAskColor() {
		switch(this) {
		case BLACK:
			if(new Random().nextBoolean())
				return SPADE;
			return CLUB;
		case RED:
			if(new Random().nextBoolean())
				return HEART;
			return DIAMOND;
		default:
			return this;
		}
	}
}

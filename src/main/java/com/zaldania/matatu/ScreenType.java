/*
 * Names each screen the app can show; Statistics compares the current one with MAIN_MENU.
 */
package com.zaldania.matatu;

public enum ScreenType {
	MAIN_MENU,
	SPLASHSCREEN,
	GAME_REQUEST,
	DECLINE_REQUEST,
	GAME,
	GAME_OVER,
	PAUSE,
	ABOUT,
	CUSTOMIZE,
	LEADERBOARDS,
	ONLINE,
	STATISTICS,
	SUBSCRIPTION,
	HELP,
	INITIALIZATION
}

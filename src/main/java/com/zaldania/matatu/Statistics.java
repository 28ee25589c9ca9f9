/*
 * Persists account and game statistics in Matatu.preferences. savePlayerObject copies a server
 * account reply into preferences, can clear the pending counters, and refreshes the main menu if
 * it is showing. getUpdateData reads those pending counters into an outgoing JSON object. Pending
 * counters are written encrypted by saveStat and read back by getStat, and canPlayGames weighs the
 * subscription expiry against the unpaid-game count.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.MainMenu;
import com.badlogic.gdx.utils.JsonValue;

public class Statistics {
	/**
	 * Appended to a stat key to form the key of its not-yet-uploaded delta.
	 */
	public static final String STATISTIC_PENDING_UPLOAD = "pending_upload";

	public static String getNickname() {
		// A missing or empty nickname falls back to the part of the stored email before its first
		// '@'.
		String userName = Matatu.preferences.getString(Constants.NICKNAME, null);
		if (userName != null && userName.length() != 0) {
			return userName;
		}else {
			String emailString = Matatu.preferences.getString(Constants.EMAIL, "");
			return emailString.split("@")[0];
		}
	}
	
	public static int getUnpaidGames() {
		return Matatu.preferences.getInteger(Constants.UNPAID_GAMES, 0);
	}
	
	public static void saveUnpaidGames(int gamesCount) {
		Matatu.preferences.putInteger(Constants.UNPAID_GAMES, gamesCount);
		// Flushes at once, so the count reaches storage without waiting for a later write.
		Matatu.preferences.flush();
	}
	
	public static boolean canPlayGames() {
		int maxUnpaidGames = Matatu.preferences.getInteger(Constants.MAX_UNPAID_GAMES, Constants.DEFAULT_MAX_UNPAID_GAMES);
		long expiryMillis = Matatu.preferences.getLong(Constants.SUBSCRIPTION_EXPIRY_MILLIS, 0);
		
		// Either condition is enough. With a max of 5, four unpaid games still allow play, while
		// five need an unexpired subscription; an expiry of 0, the value when none is stored,
		// always counts as expired.
		return expiryMillis > System.currentTimeMillis() || maxUnpaidGames > getUnpaidGames();
	}
	
	/**
	 * Expects a "player" object inside accountObject. The totals sum local, joker and online
	 * games. When resetPendingStats is true, all pending deltas are zeroed.
	 */
	public static void savePlayerObject(JsonValue accountObject, boolean resetPendingStats) {
		JsonValue player = accountObject.get("player");
		int playedLocal		= player.getInt("playedLocal", 0);
		int wonLocal   		= player.getInt("wonLocal", 0);
		int playedJoker		= player.getInt("playedJoker", 0);
		int wonJoker   		= player.getInt("wonJoker", 0);
		int playedOnline	= player.getInt("playedOnline", 0);
		int wonOnline   	= player.getInt("wonOnline", 0);
		// Local 10 played and 4 won, joker 2 and 1, online 3 and 3 give 15 played, 8 won and,
		// below, 7 lost.
		int combinedPlayed  = playedLocal + playedJoker + playedOnline;
		int combinedWon  	= wonLocal + wonJoker + wonOnline;
		boolean showInGameAds = player.getBoolean("show_ingame_ads", false);
		boolean enableInGameThemeLinks = player.getBoolean(Constants.ENABLE_IN_GAME_THEME_LINKS, true);
		int inGameAdTimeout = player.getInt(Constants.IN_GAME_ADS_TIMEOUT, 30);
		int maxUnpaidGames = player.getInt(Constants.MAX_UNPAID_GAMES, Constants.DEFAULT_MAX_UNPAID_GAMES);
		
		Matatu.preferences.putBoolean(Constants.SHOW_IN_GAME_ADS, showInGameAds);
		Matatu.preferences.putBoolean(Constants.ENABLE_IN_GAME_THEME_LINKS, enableInGameThemeLinks);
		Matatu.preferences.putInteger(Constants.IN_GAME_ADS_TIMEOUT, inGameAdTimeout);
		Matatu.preferences.putInteger(Constants.MAX_UNPAID_GAMES, maxUnpaidGames);
		
		// Unlike the other fields, nickname and email are read without a default.
		Matatu.preferences.putString(Constants.NICKNAME, player.getString("nickname"));
		Matatu.preferences.putString(Constants.EMAIL, player.getString("email"));
		Matatu.preferences.putInteger(Constants.GAMES_PLAYED, combinedPlayed);
		Matatu.preferences.putInteger(Constants.PLAYED_ONLINE, playedOnline);
		Matatu.preferences.putInteger(Constants.GAMES_WON, combinedWon);
		Matatu.preferences.putInteger(Constants.GAMES_LOST, combinedPlayed - combinedWon);
		Matatu.preferences.putInteger(Constants.POINTS, player.getInt("points", 0));
		Matatu.preferences.putInteger(Constants.WEEKLY_POINTS, player.getInt("weekly_points", 0));
		Matatu.preferences.putInteger(Constants.BALANCE, player.getInt("balance", 0));
		// The subscription fields are read from accountObject itself, not from player.
		Matatu.preferences.putString(Constants.SUBSCRIPTION_EXPIRY, accountObject.getString("subscription_expiry", "n/a"));
		Matatu.preferences.putString(Constants.PHONE, player.getString("phone", ""));
		Matatu.preferences.putString(Constants.SUBSCRIPTION_LABEL, accountObject.getString("subscription_label", ""));
		Matatu.preferences.putLong(Constants.SUBSCRIPTION_EXPIRY_MILLIS, accountObject.getLong(Constants.SUBSCRIPTION_EXPIRY_MILLIS, 0));
		
		// Each saveStat call flushes on its own; afterwards getUpdateData reports 0 for these
		// seven counters until new games add to them.
		if (resetPendingStats) {
			saveStat(Constants.PLAYED_LOCAL, STATISTIC_PENDING_UPLOAD, 0);
			saveStat(Constants.WON_LOCAL, STATISTIC_PENDING_UPLOAD, 0);
			saveStat(Constants.PLAYED_JOKER, STATISTIC_PENDING_UPLOAD, 0);
			saveStat(Constants.WON_JOKER, STATISTIC_PENDING_UPLOAD, 0);
			saveStat(Constants.PLAYED_ONLINE, STATISTIC_PENDING_UPLOAD, 0);
			saveStat(Constants.WON_ONLINE, STATISTIC_PENDING_UPLOAD, 0);
			saveStat(Constants.POINTS, STATISTIC_PENDING_UPLOAD, 0);
		}
		// One flush stores every put above.
		Matatu.preferences.flush();
		// The refresh runs only when the main menu is current, because the cast needs that screen.
		if (Matatu.instance.getScreenType() == ScreenType.MAIN_MENU) {
			((MainMenu) Matatu.instance.getScreen()).updateAccountInfo();
		}
	}
	
	/**
	 * Adds children to the given object and returns that same object. The deltas are left
	 * untouched, so repeated calls report the same numbers until savePlayerObject clears them.
	 */
	public static JsonValue getUpdateData(JsonValue updateData) {
		int pointsDelta 		= getStat(Constants.POINTS, STATISTIC_PENDING_UPLOAD);
		int playedLocalDelta   	= getStat(Constants.PLAYED_LOCAL, STATISTIC_PENDING_UPLOAD);
		int wonLocalDelta      	= getStat(Constants.WON_LOCAL, STATISTIC_PENDING_UPLOAD);
		int playedJokerDelta   	= getStat(Constants.PLAYED_JOKER, STATISTIC_PENDING_UPLOAD);
		int wonJokerDelta      	= getStat(Constants.WON_JOKER, STATISTIC_PENDING_UPLOAD);
		int playedOnlineDelta   = getStat(Constants.PLAYED_ONLINE, STATISTIC_PENDING_UPLOAD);
		int wonOnlineDelta      = getStat(Constants.WON_ONLINE, STATISTIC_PENDING_UPLOAD);
		String phoneNumber 		= Matatu.preferences.getString(Constants.PHONE, "");
		updateData.addChild("playedLocal", new JsonValue(playedLocalDelta));
		updateData.addChild("wonLocal", new JsonValue(wonLocalDelta));
		// Losses are derived, not stored: 5 played and 2 won send 3 lost.
		updateData.addChild("lostLocal", new JsonValue(playedLocalDelta - wonLocalDelta));
		updateData.addChild("playedJoker", new JsonValue(playedJokerDelta));
		updateData.addChild("wonJoker", new JsonValue(wonJokerDelta));
		updateData.addChild("lostJoker", new JsonValue(playedJokerDelta - wonJokerDelta));
		updateData.addChild("playedOnline", new JsonValue(playedOnlineDelta));
		updateData.addChild("wonOnline", new JsonValue(wonOnlineDelta));
		updateData.addChild("lostOnline", new JsonValue(playedOnlineDelta - wonOnlineDelta));
		updateData.addChild("points", new JsonValue(pointsDelta));
		updateData.addChild("phone", new JsonValue(phoneNumber));
		
		return updateData;
	}

	public static int getStat(String stat, String qualifier) {
		// The key is the stat name followed directly by the qualifier, with no separator; a
		// missing key reads as 0.
		String encryptedStat = Matatu.preferences.getString(stat + qualifier, null);
		if (encryptedStat == null) {
			return 0;
		}
		String decryptedStat = Utils.getDecrypted(encryptedStat);
		// A value that does not decrypt to a whole number also reads as 0.
		try {
			return Integer.parseInt(decryptedStat);
		}catch (Exception x) {
			return 0;
		}
	}
	public static void saveStat(String stat, String qualifier, int value) {
		// Stored as encrypted decimal text, the form getStat parses back.
		Matatu.preferences.putString(stat + qualifier, Utils.getEncrypted(Integer.toString(value), 0));
		Matatu.preferences.flush();
	}

	public static boolean canSubscribe() {
		// Compares the stored country code without regard to case; with no stored country the
		// result is false.
		return Matatu.preferences.getString(Constants.USER_COUNTRY, "").equalsIgnoreCase("ug");
	}
	
	public static void setAdType(String adType) {
		Matatu.preferences.putString(Constants.AD_TYPE, adType);
		Matatu.preferences.flush();
	}
	public static String getAdType(String defaultAdType) {
		// The caller's default is returned until setAdType has stored a value.
		return Matatu.preferences.getString(Constants.AD_TYPE, defaultAdType);
	}
}

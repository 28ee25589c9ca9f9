/*
 * Shared values for the whole program: service endpoints, ad unit identifiers, numeric defaults
 * and a long list of string keys whose text mostly mirrors the field name. The final fields are
 * fixed at compile time. The many non-final static fields, including the boolean switches, can be
 * reassigned by any code at runtime, and every later reader then sees the new value. Nothing here
 * is computed; the class only supplies literals to the rest of the program.
 */
package com.zaldania.matatu;

public class Constants {

	public final static String UPDATE_AD_VIEWS_URL = "http://ads.example/api/adverts/hit/";
	public final static String ALL_ADS_URL = "https://ads.example/api/adverts/";
	public final static String ALL_THEMES_URL = "https://game-api.example/api/themes/";
	/**
	 * A final primitive constant, so the compiler copies its value into each class that reads it;
	 * changing it means recompiling those readers too.
	 */
	public final static int VERSION_CODE = 54;
	public static final String HTTP_URL = "https://game-api.example/";
	/**
	 * Uses the same host as HTTP_URL, but with the wss scheme and an explicit port 8083.
	 */
	public static final String WEBSOCKET_URL = "wss://game-api.example:8083";

	/**
	 * These key fields are not final. The stored text, not the field name, is what any lookup
	 * uses, so renaming a field leaves the key unchanged but editing a literal does not.
	 */
	public static  String EMAIL = "email";
	public static  String NICKNAME = "nickname";
	public static  String POINTS = "points";
	public static  String BALANCE = "balance";
	public static  String WEEKLY_POINTS = "weekly_points";
	public static  String GAMES_WON = "games_won";
	public static  String GAMES_LOST = "games_lost";

	/**
	 * This group's values are camelCase while the keys above are snake_case, so each literal has
	 * to be copied exactly as written.
	 */
	public static  String PLAYED_ONLINE = "playedOnline";
	public static  String PLAYED_LOCAL = "playedLocal";
	public static  String PLAYED_JOKER = "playedJoker";
	public static  String USER_COUNTRY = "country";
	public static  String RANK = "rank";
	public static  String WON_ONLINE = "wonOnline";
	public static  String WON_LOCAL = "wonLocal";
	public static  String WON_JOKER = "wonJoker";
	public static  String MATATU_FACEBOOK_PAGE = "https://www.facebook.com/example.page/";
	public static  String GAMES_PLAYED = "games_played";
	public static  String PHONE = "phone";
	public static  String DOWNLOADED_ADS = "downloaded_ads";
	public static  String MAX_AD_VIEW_ID = "max_ad_view_id";
	public static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
	/**
	 * The value carries a prefix that the field name lacks.
	 */
	public static  String INITIAL_SETUP_DONE = "libgdx_initial_setup_done";
	public static  String CACHED_ADVIEWS_COUNT = "cached_adviews_count";
	public static  String ADS_LAST_DOWNLOADED = "ads_last_downloaded";
	public static  String SUBSCRIPTION_EXPIRY = "subscription_expiry";

	// the share content is a link on google play store
	public static  String SHARE_URL = "https://www.facebook.com/dialog/share?app_id=YOUR_FACEBOOK_APP_ID&display=popup&href=https://play.google.com/store/apps/details?id=com.example.game&redirect_url=https://play.google.com/store/apps/details?id=com.example.game";
	public static  String UNPAID_GAMES = "unpaid_games";
	public static  String MAX_UNPAID_GAMES = "max_unpaid_games";
	public static final int DEFAULT_MAX_UNPAID_GAMES = 10;

	// ads
	public static final String TEST_REWARDED_AD_UNIT = "ca-app-pub-3940256099942544/5224354917";
	public static final String REWARDED_AD_UNIT = "YOUR_REWARDED_AD_UNIT_ID";
	public static  String AD_VIEWS = "ad_views";
	public static  String AD_VIEWS_LAST_POSTED = "ad_views_last_posted";
	public static  String AD_TYPE = "ad_type";
	public static  String AD_TYPE_RESET = "ad_type_reset";
	/**
	 * Holds a value rather than a key name, unlike its neighbours.
	 */
	public static  String DEFAULT_AD_TYPE = "rewarded";
	/**
	 * Both switches start false and, being non-final, can be flipped at runtime.
	 */
	public static boolean TEST_ADS = false;
	public static  boolean THEME_TEST_MODE = false;
	/**
	 * A colour literal in #RRGGBB hex form, not a key.
	 */
	public static  String DEFAULT_TEXT_COLOR = "#d60107";
	public static  String ENABLE_IN_GAME_THEME_LINKS = "enable_in_game_theme_links";

	/*ads*/
	public static final String TEST_REWARDED_INTERSTITIAL  = "ca-app-pub-3940256099942544/5354046379";
	public static final String REWARDED_INTERSTITIAL_AD_UNIT = "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID";
	public static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
	public static final String INTERSTITIAL_AD_UNIT = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	/**
	 * Read by Hand.pick: when true, a local hand that can play after drawing gets the turn back
	 * through switchTurn instead of having the table flash.
	 */
	public static  boolean SIMULATION_ENABLED = false;
	public static boolean LOG = false;
	public static  String SHOW_IN_GAME_ADS = "show_ingame_ads";
	public static  String IN_GAME_ADS_TIMEOUT = "in_game_ads_timeout";
	public static  String TIMEOUT_THRESHOLD = "timeout_threshold";
	public static final int DEFAULT_TIMEOUT_THRESHOLD = 30;

	public static  String ONLINE_PLAYERS_REFRESH_INTERVAL = "online_players_refresh_interval";
	public static final int DEFAULT_ONLINE_PLAYERS_REFRESH_INTERVAL = 30;

	public static final String MAIN_MENU_AD_UNIT_ID  = "YOUR_MAIN_MENU_AD_UNIT_ID";  // Ad unit ID for main menu ads.
	public static final String PAUSE_MENU_AD_UNIT_ID = "YOUR_PAUSE_MENU_AD_UNIT_ID"; // Ad unit ID for pause menu ads.
	public static final String GAME_OVER_MENU_AD_UNIT_ID = "YOUR_GAME_OVER_MENU_AD_UNIT_ID"; // Ad unit ID for game over menu ads.
	public static final String IN_GAME_AD_UNIT_ID = "YOUR_IN_GAME_AD_UNIT_ID"; // Ad unit ID for in game ads.
	// messages and requests
	public static String PREFS_DISABLE_IN_GAME_REQUEST_TILL = "disable_in_game_requests_till";
	public static String PREFS_PHONE_PROMPT_LAST_SHOWN = "phone_prompt_last_shown";
	public static String FCM_TOKEN = "fcm_token";
	public static final int NOTIFICATION_ID = 100;
	// popup notification
	public static final String POPUP_NOTIFICATION_MESSAGE  ="popup_notification_message";
	public static final String POPUP_NOTIFICATION_TITLE = "popup_notification_title";
	public static final String POPUP_NOTIFICATION_LINK = "popup_notification_link";
	public static final String POPUP_NOTIFICATION_LABEL = "popup_notification_label";
	public static  String SUBSCRIPTION_LABEL = "subscription_label";
	public static  String SUBSCRIPTION_EXPIRY_MILLIS = "subscription_expiry_millis";
	public static int REQUEST_CODE_EMAIL = 2892;
}

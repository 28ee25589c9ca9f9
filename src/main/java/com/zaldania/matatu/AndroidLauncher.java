/*
 * Hosts the libGDX game on Android. onCreate starts ad and Firebase SDK setup on a background
 * thread, stacks the game view and four banner views from AndroidFunctions in one RelativeLayout,
 * and writes the FCM token, any launch notification fields and the SIM country into game
 * preferences. The static getInstance returns null until onCreate completes. onActivityResult
 * hands account picker outcomes to functions.accountPickerCallback, and onPause calls
 * functions.disconnect.
 */
package com.zaldania.matatu;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.firebase.FirebaseApp;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Map;

public class AndroidLauncher extends AndroidApplication {
	public boolean isActivityVisible = false;
	public RelativeLayout layout;
	public Preferences preferences;
	public AndroidFunctions functions;
	/**
	 * Assigned as the last step of onCreate, so getInstance returns null until then.
	 */
	private static AndroidLauncher instance;

	public static AndroidLauncher getInstance() {
		return instance;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs alongside the layout setup below; nothing waits for it, and the MobileAds callback
		// only logs each adapter's description and latency.
		Thread thread = new Thread(() -> {
			AudienceNetworkAds.initialize(this);
			FirebaseApp.initializeApp(this);
			MobileAds.initialize(this, initializationStatus -> {
				Map<String, AdapterStatus> statuses = initializationStatus.getAdapterStatusMap();
				for (String key : statuses.keySet()) {
					AdapterStatus status = statuses.get(key);
					Log.d("Matatu",
							String.format(
									"Adapter name: %s, Description: %s, Latency: %d",
									key,
									status.getDescription(),
									status.getLatency()
							)
					);
				}
			});
		});
		thread.start();

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// Requests 8 bits per red, green, blue and alpha channel for the GL surface.
		config.useGL30 = false;
		config.r = 8;
		config.g = 8;
		config.b = 8;
		config.a = 8;

		layout = new RelativeLayout(this);
		functions = new AndroidFunctions(this);
		View gameView = initializeForView(new Matatu(functions), config);
		RelativeLayout.LayoutParams bannerParams =
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
		// One params object serves all four banners, so they share the top-centre position and
		// overlap; later views draw above earlier ones.
		bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Added first, so the game view sits beneath every banner.
		layout.addView(gameView);
		layout.addView(functions.mainMenuBanner, bannerParams);
		layout.addView(functions.inGameBanner, bannerParams);
		layout.addView(functions.gamePausedBanner, bannerParams);
		layout.addView(functions.gameOverBanner, bannerParams);
		setContentView(layout);
		useImmersiveMode(true);

		preferences = Utils.getPreferences();
		// Copies the token from Prefs into libGDX preferences, storing an empty string when none
		// is saved.
		preferences.putString(Constants.FCM_TOKEN, Prefs.getString(Constants.FCM_TOKEN, ""));
		Intent launchIntent = getIntent();
		// Defaults to 0 when the launch intent has no action extra, so only notification launches
		// store popup fields.
		int action = launchIntent.getIntExtra("action", 0);
		// Launched from a popup notification
		if (action == ClientAction.NEW_DISPLAY_NOTIFICATION) {
			String title = launchIntent.getStringExtra("title");
			String message = launchIntent.getStringExtra("message");
			String linkText = launchIntent.getStringExtra("label");
			String linkUrl = launchIntent.getStringExtra("link");
			preferences.putString(Constants.POPUP_NOTIFICATION_TITLE, title);
			preferences.putString(Constants.POPUP_NOTIFICATION_MESSAGE, message);
			preferences.putString(Constants.POPUP_NOTIFICATION_LABEL, linkText);
			preferences.putString(Constants.POPUP_NOTIFICATION_LINK, linkUrl);
		}

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// getSimCountryIso returns an empty string when no country is available, such as without a
    	// SIM.
    	preferences.putString(Constants.USER_COUNTRY, telephonyManager.getSimCountryIso());
		// Persists every put above, including the popup fields, in one write.
		preferences.flush();

		instance = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the account picker
		if(requestCode == Constants.REQUEST_CODE_EMAIL){
			AccountResult accountResult = new AccountResult();
			if(resultCode == Activity.RESULT_OK){
				accountResult.email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				accountResult.status = "OK";
			}else{
				accountResult.status = "FAILED";
				accountResult.email = "";
			}
			// With no callback registered the result is built and dropped.
			if(functions.accountPickerCallback != null){
				functions.accountPickerCallback.callback(accountResult);
			}
		}
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Multiplies by screen density and rounds: 50 dp at density 2.75 is 137.5, giving 138 px.
		return Math.round(dp * displayMetrics.density);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible = false;
		// Runs each time the activity leaves the foreground; onResume only restores the visibility
		// flag.
		functions.disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityVisible = true;
	}
}

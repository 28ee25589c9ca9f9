/*
 * Declares the platform services the shared code calls, such as connecting, posting websocket
 * text, ads and rewarded videos, vibration, sign-in, analytics and settings.
 */
package com.zaldania.matatu;

/**
 * Platform-specific services. Shared game code reaches them through Matatu.instance.platformFunctions.
 */
public interface PlatformFunctions {
    void initializeConnection();

    void disconnect();

    /**
     * NetworkFunctions ignores this return value.
     */
    boolean postData(String data);

    void loadAd(ScreenType screenType);

    void showAdView(ScreenType screenType);

    void hideAdView();

    void vibrate(int millis);

    void AppleSignIn();

    void selectAccount(AccountPickerCallback accountPickerCallback);

    void loadRewardedAd();

    void showRewardedAd();

    boolean isRewardedVideoLoaded();

    /**
     * NetworkFunctions is one such handler. Its callbacks handle incoming data, state, errors, ads
     * and rewards.
     */
    void setWebsocketHandler(WebsocketHandler websocketHandler);

    void openInternetSettings();

    void logFirebaseEvent(String event);
}

package com.zaldania.matatu;

/**
 * Receives the game server's socket events and the ad events from the platform side.
 */
public interface WebsocketHandler {
    void onDataReceived(String data);

    void onStateChanged(NetworkState state);

    void onError(String message);

    void onAdLoadedOrFailed(ScreenType screenType, boolean loaded);

    void onRewarded();

    void onRewardedVideoClosed();
}

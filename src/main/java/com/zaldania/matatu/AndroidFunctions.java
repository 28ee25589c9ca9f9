/*
 * Bridges the game's platform-neutral PlatformFunctions calls to Android. It holds one WebSocket
 * to the game server, four hidden banner AdViews (one per screen type) and one slot per
 * full-screen ad kind, and it also runs the consent prompt, account picker, analytics, vibration
 * and settings launch. Socket and ad outcomes flow out through the WebsocketHandler given to
 * setWebsocketHandler. The socket callbacks call that handler without a null check, so it has to
 * be set before initializeConnection. View work is posted to the main thread through the Handler
 * or runOnUiThread. Full-screen ads follow the order loadRewardedAd, then isRewardedVideoLoaded,
 * then showRewardedAd, and all three read the same ad type string from Statistics.
 */
package com.zaldania.matatu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.gms.common.AccountPicker;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AndroidFunctions implements PlatformFunctions {
    /**
     * The launcher activity. It serves as the Context for ads, analytics and system services,
     * starts the picker and settings activities, and provides runOnUiThread for the full-screen ad
     * calls.
     */
    private AndroidLauncher context;
    /**
     * Receives connection states, server messages, errors and ad results. It stays null until
     * setWebsocketHandler is called; the ad callbacks check for that, but the socket callbacks do
     * not.
     */
    private WebsocketHandler websocketHandler;
    /**
     * Built with the no-argument constructor, so posted work runs on the looper of the thread that
     * constructed this object. Banner visibility changes and banner loads go through it.
     */
    private Handler handler;
    /**
     * Stored by selectAccount just before the picker opens; this class never reads it.
     */
    public AccountPickerCallback accountPickerCallback;
    /**
     * The current socket. initializeConnection replaces it unless the existing one is still
     * connecting or already open, and postData and disconnect act on whichever one is stored.
     */
    private WebSocket websocket;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Each banner is created hidden in the constructor. showAdView makes at most one of them
     * visible at a time.
     */
    public AdView mainMenuBanner;
    public AdView gamePausedBanner;
    public AdView gameOverBanner;
    public AdView inGameBanner;

    /**
     * loadRewardedAd resets all three slots to null and then fills only the one matching the
     * current ad type once its load callback succeeds. A non-null slot is what
     * isRewardedVideoLoaded treats as ready.
     */
    public RewardedInterstitialAd mRewardedInterstitialAd;
    public InterstitialAd mInterstitialAd;
    public RewardedAd mRewardedVideoAd;

    /**
     * Consent status from the User Messaging Platform, fetched once in the constructor.
     */
    private final ConsentInformation consentInformation;

    /**
     * Builds analytics, starts the consent check and creates all four banners, but loads none of
     * them; loading waits for loadAd. It should run on a thread with a looper, normally the main
     * thread, because the Handler and the AdViews are created here.
     */
    public AndroidFunctions(AndroidLauncher context) {
        this.context = context;
        this.handler = new Handler();
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);

        // Refreshes consent status asynchronously. On success the form is loaded and shown only if
        // the platform says consent is required. Errors from either the update or the form are
        // swallowed, and the banner setup below runs without waiting for any of it.
        consentInformation.requestConsentInfoUpdate(
                context,
                params,
                () -> {
                    if (consentInformation.isConsentFormAvailable()) {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(context, e -> {

                        });
                    }
                },
                (FormError e) -> {

                });

        // Every banner below is set up the same way: standard banner size, the shared test unit id
        // when Constants.TEST_ADS is true, a listener that reports the result tagged with its own
        // ScreenType, and GONE visibility.
        mainMenuBanner = new AdView(this.context);
        mainMenuBanner.setAdSize(AdSize.BANNER);
        mainMenuBanner.setAdUnitId(Constants.TEST_ADS ? Constants.TEST_AD_UNIT_ID : "YOUR_MAIN_MENU_BANNER_AD_UNIT_ID");
        mainMenuBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                onBannerAdLoaded(ScreenType.MAIN_MENU);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                onBannerAdFailed(ScreenType.MAIN_MENU, loadAdError);
            }
        });
        // Starts hidden so a banner only appears once showAdView picks its screen.
        mainMenuBanner.setVisibility(View.GONE);

        inGameBanner = new AdView(this.context);
        inGameBanner.setAdSize(AdSize.BANNER);
        inGameBanner.setAdUnitId(Constants.TEST_ADS ? Constants.TEST_AD_UNIT_ID : "YOUR_IN_GAME_BANNER_AD_UNIT_ID");
        inGameBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AndroidFunctions.this.onBannerAdLoaded(ScreenType.GAME);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AndroidFunctions.this.onBannerAdFailed(ScreenType.GAME, loadAdError);
            }
        });
        inGameBanner.setVisibility(View.GONE);

        gameOverBanner = new AdView(this.context);
        gameOverBanner.setAdSize(AdSize.BANNER);
        gameOverBanner.setAdUnitId(Constants.TEST_ADS ? Constants.TEST_AD_UNIT_ID : "YOUR_GAME_OVER_BANNER_AD_UNIT_ID");
        gameOverBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AndroidFunctions.this.onBannerAdLoaded(ScreenType.GAME_OVER);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AndroidFunctions.this.onBannerAdFailed(ScreenType.GAME_OVER, loadAdError);
            }
        });
        gameOverBanner.setVisibility(View.GONE);

        gamePausedBanner = new AdView(this.context);
        gamePausedBanner.setAdSize(AdSize.BANNER);
        gamePausedBanner.setAdUnitId(Constants.TEST_ADS ? Constants.TEST_AD_UNIT_ID : "YOUR_GAME_PAUSED_BANNER_AD_UNIT_ID");
        gamePausedBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AndroidFunctions.this.onBannerAdLoaded(ScreenType.PAUSE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AndroidFunctions.this.onBannerAdFailed(ScreenType.PAUSE, loadAdError);
            }
        });
        gamePausedBanner.setVisibility(View.GONE);
    }

    /**
     * Logs the load, records an AD_LOADED event and tells the handler which screen's banner is
     * ready. A banner that loads before a handler is set is only logged.
     */
    private void onBannerAdLoaded(ScreenType screenType) {
        Utils.log("onAddLoaded()");
        logFirebaseEvent("AD_LOADED");
        if (websocketHandler != null) {
            websocketHandler.onAdLoadedOrFailed(screenType, true);
        }
    }

    /**
     * Mirror of onBannerAdLoaded for failures. It passes false for the screen and logs the SDK's
     * error message.
     */
    private void onBannerAdFailed(ScreenType screenType, LoadAdError loadAdError) {
        Utils.loge("onAdFailedToLoad() -> " + loadAdError.getMessage());
        logFirebaseEvent("AD_FAILED_TO_LOAD");
        if (websocketHandler != null) {
            websocketHandler.onAdLoadedOrFailed(screenType, false);
        }
    }

    /**
     * Does nothing on this platform.
     */
    @Override
    public void AppleSignIn() {

    }

    /**
     * Starts a connection unless one is already usable. A missing socket counts as CLOSED, so the
     * first call always creates one. The CONNECTING state returns early to avoid a second parallel
     * attempt. OPEN only re-announces CONNECTED. Every other state builds a new socket and
     * connects it on a background thread.
     */
    @Override
    public void initializeConnection() {
        WebSocketState currentState = WebSocketState.CLOSED;
        if (websocket != null) {
            currentState = websocket.getState();
        }

        if (currentState == WebSocketState.CONNECTING) {
            Utils.log("Already connecting");
            return;
        } else if (currentState == WebSocketState.OPEN) {
            websocketHandler.onStateChanged(NetworkState.CONNECTED);
            return;
        }

        Utils.log("Initializing connection");

        try {
            // The second argument is the connect timeout in milliseconds, so a server that never
            // answers fails after 3 seconds.
            websocket = new WebSocketFactory().createSocket("wss://game-server.example:8083", 3000);
            // Sends a ping frame every 10 seconds while open, which keeps idle connections alive
            // and surfaces dead ones as disconnects.
            websocket.setPingInterval(10000);
            // The listener implements the whole interface. Only connection, state, disconnect and
            // text-message events reach the handler; frame and send problems are only logged, and
            // the rest are empty.
            websocket.addListener(new WebSocketListener() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    websocketHandler.onStateChanged(NetworkState.CONNECTED);
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                    websocketHandler.onError("Failed to connect to server");
                }

                @Override
                public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                    // OPEN is not mapped here because onConnected reports CONNECTED. CREATED is
                    // ignored.
                    switch (newState) {
                        case CONNECTING: {
                            websocketHandler.onStateChanged(NetworkState.CONNECTING);
                            break;
                        }
                        case CLOSING: {
                            websocketHandler.onStateChanged(NetworkState.CLOSING);
                            break;
                        }
                        case CLOSED: {
                            websocketHandler.onStateChanged(NetworkState.CLOSED);
                            break;
                        }
                    }
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    // The handler can see CLOSED twice for one disconnect: once from the CLOSED
                    // state change and once here.
                    websocketHandler.onStateChanged(NetworkState.CLOSED);
                }

                @Override
                public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
                    Utils.log("onFrameUnsent()");
                    Utils.log(frame.getPayloadText());
                }

                @Override
                public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
                    Utils.log("onFrameError() -> " + frame.getPayloadText());
                }

                @Override
                public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
                    Utils.log("onMessageError()");
                }

                @Override
                public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
                    Utils.log("onMessageDecompressionError()");
                }

                @Override
                public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
                    Utils.log("onTextMessageError()");
                }

                @Override
                public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
                    Utils.log("onSendError() -> " + frame.isTextFrame());
                }

                @Override
                public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
                    Utils.log("onUnexpectedError()");
                }

                @Override
                public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
                    Utils.log("handleCallbackError() -> " + cause.getMessage());
                }

                @Override
                public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {

                }

                @Override
                public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {

                }

                @Override
                public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {

                }

                @Override
                public void onError(WebSocket websocket, WebSocketException cause) throws Exception {

                }

                @Override
                public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    // Each complete text message is passed through unparsed. It arrives on a
                    // background thread of the socket library, not the UI thread.
                    websocketHandler.onDataReceived(text);
                }

                // Only the decoded String form of text messages is used; this raw-bytes variant
                // and binary messages are dropped.
                @Override
                public void onTextMessage(WebSocket websocket, byte[] data) throws Exception {

                }

                @Override
                public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {

                }

                @Override
                public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {

                }

                @Override
                public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {

                }
            });

            // connect() blocks through the TCP and handshake steps, so it runs on its own thread.
            // A failed connect can reach the handler twice, once via onConnectError and once from
            // this catch, with different messages.
            new Thread(() -> {
                try {
                    websocket.connect();
                } catch (WebSocketException e) {
                    Utils.log("WebSocketException -> " + e.getMessage());
                    websocketHandler.onError("Error establishing server connection");
                }
            }).start();
        } catch (IOException e) {
            Utils.log("IOException " + e.getMessage());
            websocketHandler.onError("Error establishing server connection");
        }
    }

    /**
     * sendText only queues the frame, so the returned true means the frame was queued, not that it
     * was delivered; unsent frames show up only as onFrameUnsent logs. It needs a socket created
     * by initializeConnection.
     */
    @Override
    public boolean postData(String data) {
        websocket.sendText(data);
        return true;
    }

    @Override
    public void setWebsocketHandler(WebsocketHandler websocketHandler) {
        this.websocketHandler = websocketHandler;
    }

    /**
     * The callback is stored before the picker opens because the choice comes back later as an
     * activity result, not as a return value.
     */
    @Override
    public void selectAccount(AccountPickerCallback accountPickerCallback) {
        this.accountPickerCallback = accountPickerCallback;
        pickPrimaryAccount();
    }

    /**
     * Opens the system account chooser limited to Google-type accounts. The result returns to the
     * launcher activity under Constants.REQUEST_CODE_EMAIL.
     */
    public void pickPrimaryAccount() {
        try {
            Intent intent =
                    AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            false, null, null, null, null);
            context.startActivityForResult(intent, Constants.REQUEST_CODE_EMAIL);
        } catch (ActivityNotFoundException e) {
            Utils.log("Error starting activity for result");
        }
    }

    /**
     * Visibility changes are posted to the Handler so the game can call this from a non-UI thread;
     * all four banners are hidden.
     */
    @Override
    public void hideAdView() {
        Utils.loge("hideAdView()");
        handler.post(() -> {
            mainMenuBanner.setVisibility(View.GONE);
            inGameBanner.setVisibility(View.GONE);
            gamePausedBanner.setVisibility(View.GONE);
            gameOverBanner.setVisibility(View.GONE);
        });
    }

    /**
     * Hides all four banners first, then shows the one for the screen, so at most one is ever
     * visible. For example, showAdView(PAUSE) leaves only gamePausedBanner VISIBLE. Any other
     * screen type leaves all of them hidden. Showing does not load; an unloaded banner just has no
     * content yet.
     */
    @Override
    public void showAdView(ScreenType screenType) {
        Utils.loge("showAdView() -> " + screenType.toString());
        handler.post(() -> {
            mainMenuBanner.setVisibility(View.GONE);
            inGameBanner.setVisibility(View.GONE);
            gamePausedBanner.setVisibility(View.GONE);
            gameOverBanner.setVisibility(View.GONE);
            AdView adView = null;
            switch (screenType) {
                case MAIN_MENU:
                    adView = mainMenuBanner;
                    break;
                case GAME:
                    adView = inGameBanner;
                    break;
                case PAUSE:
                    adView = gamePausedBanner;
                    break;
                case GAME_OVER:
                    adView = gameOverBanner;
                    break;
            }

            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Uses the same screen-to-banner mapping as showAdView and sends a fresh request. The result
     * returns through that banner's listener as onBannerAdLoaded or onBannerAdFailed with the same
     * ScreenType. Screen types outside the four do nothing and log no LOAD_AD event.
     */
    @Override
    public void loadAd(ScreenType screenType) {
        handler.post(() -> {
            AdView adView = null;
            switch (screenType) {
                case MAIN_MENU:
                    adView = mainMenuBanner;
                    break;
                case GAME:
                    adView = inGameBanner;
                    break;
                case PAUSE:
                    adView = gamePausedBanner;
                    break;
                case GAME_OVER:
                    adView = gameOverBanner;
                    break;
            }

            if (adView != null) {
                logFirebaseEvent("LOAD_AD");
                adView.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Logs the event with no parameter bundle, so only the event name is recorded.
     */
    @Override
    public void logFirebaseEvent(String eventName) {
        firebaseAnalytics.logEvent(eventName, null);
    }

    /**
     * The ad type is read fresh on every call. If it changes after loading, the answer follows the
     * new type. For example, an ad loaded as "rewarded" followed by a switch to "interstitial"
     * checks mInterstitialAd, which loadRewardedAd cleared, so this returns false.
     */
    @Override
    public boolean isRewardedVideoLoaded() {
        switch (Statistics.getAdType(Constants.DEFAULT_AD_TYPE)) {
            case "rewarded":
                return mRewardedVideoAd != null;
            case "interstitial":
                return mInterstitialAd != null;
            case "rewarded_interstitial":
                return mRewardedInterstitialAd != null;
            default:
                return false;
        }
    }

    /**
     * Clears every slot first so an earlier ad is never shown again. When
     * Statistics.canPlayGames() is true it stops there, leaving nothing loaded, so
     * isRewardedVideoLoaded returns false. Otherwise it loads one ad of the configured type on the
     * UI thread. A failed load is only logged and leaves the slot null until the next call.
     */
    @Override
    public void loadRewardedAd() {
        mRewardedVideoAd = null;
        mInterstitialAd = null;
        mRewardedInterstitialAd = null;
        if (Statistics.canPlayGames()) {
            return;
        }
        final String adType = Statistics.getAdType(Constants.DEFAULT_AD_TYPE);
        Utils.loge("Loading rewarded ad -> " + adType);
        logFirebaseEvent("LOAD_REWARDED_AD");
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (adType) {
                    // default sits above "rewarded" and has no break, so an unknown ad type falls
                    // through to loading a rewarded ad.
                    default:
                    case "rewarded":
                        RewardedAd.load(AndroidFunctions.this.context,
                                Constants.TEST_ADS ? Constants.TEST_REWARDED_AD_UNIT : Constants.REWARDED_AD_UNIT,
                                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(@NonNull RewardedAd rewardedVideoAd) {
                                        super.onAdLoaded(rewardedVideoAd);
                                        logFirebaseEvent("REWARDED_AD_LOADED");
                                        Utils.log("onRewardedVideoAdLoaded()");
                                        mRewardedVideoAd = rewardedVideoAd;
                                    }

                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        super.onAdFailedToLoad(loadAdError);
                                        Utils.loge("onRewardedVideoAdFailedToLoad()");
                                        logFirebaseEvent("REWARDED_VIDEO_LOAD_FAILED");
                                    }
                                });
                        break;
                    case "interstitial":
                        InterstitialAd.load(AndroidFunctions.this.context, Constants.TEST_ADS ? Constants.TEST_INTERSTITIAL : Constants.INTERSTITIAL_AD_UNIT,
                                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                        super.onAdLoaded(interstitialAd);
                                        logFirebaseEvent("INTERSTITIAL_AD_LOADED");
                                        // Reuses the rewarded log text, and also records which
                                        // mediation adapter supplied the interstitial.
                                        Utils.log("onRewardedVideoAdLoaded() -> " + interstitialAd.getResponseInfo().getMediationAdapterClassName());
                                        AndroidFunctions.this.mInterstitialAd = interstitialAd;
                                    }

                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        super.onAdFailedToLoad(loadAdError);
                                        Utils.loge("onRewardedVideoAdFailedToLoad() -> " + loadAdError.getMessage());
                                        logFirebaseEvent("INTERSTITIAL_AD_LOAD_FAILED");
                                    }
                                });
                        break;
                    case "rewarded_interstitial":
                        RewardedInterstitialAd.load(AndroidFunctions.this.context, Constants.TEST_ADS ? Constants.TEST_REWARDED_INTERSTITIAL : Constants.REWARDED_INTERSTITIAL_AD_UNIT,
                                new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                                        super.onAdLoaded(rewardedInterstitialAd);
                                        logFirebaseEvent("REWARDED_INTERSTITIAL_AD_LOADED");
                                        Utils.log("onRewardedVideoAdLoaded()");
                                        AndroidFunctions.this.mRewardedInterstitialAd = rewardedInterstitialAd;
                                    }

                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        super.onAdFailedToLoad(loadAdError);
                                        Utils.loge("onRewardedVideoAdFailedToLoad()");
                                        logFirebaseEvent("REWARDED_INTERSTITIAL_LOAD_FAILED");
                                    }
                                });
                        break;
                }
            }
        });

    }

    /**
     * Returns quietly unless the slot for the current type is filled. Whichever kind is shown,
     * both a dismissal and a failure to show call onRewardedVideoClosed, so the handler cannot
     * tell the kinds apart. The reward itself comes through onRewarded.
     */
    @Override
    public void showRewardedAd() {
        Utils.log("showRewardedAd()");
        if (!isRewardedVideoLoaded()) {
            return;
        }
        final String adType = Statistics.getAdType(Constants.DEFAULT_AD_TYPE);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (adType) {
                    case "rewarded":
                        Utils.log("Ad loaded");
                        logFirebaseEvent("SHOW_REWARDED_AD");

                        // The full-screen callback is attached before show() so dismissal and
                        // failure events raised during the show are caught.
                        mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                logFirebaseEvent("REWARDED_VIDEO_CLOSED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewardedVideoClosed();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                logFirebaseEvent("REWARDED_VIDEO_CLOSED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewardedVideoClosed();
                                }
                            }
                        });
                        // The reward is reported from the user-earned-reward listener, separately
                        // from the close callback. A user who closes early gets
                        // onRewardedVideoClosed without onRewarded.
                        mRewardedVideoAd.show(AndroidFunctions.this.context, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                Utils.log("onRewarded()");
                                logFirebaseEvent("REWARDED_VIDEO_REWARDED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewarded();
                                }
                            }
                        });
                        break;
                    case "interstitial":
                        Utils.log("Ad loaded");
                        logFirebaseEvent("SHOW_INTERSTITIAL_AD");
                        // Interstitials have no reward listener, so the reward comes from
                        // onAdImpression below, and closing is still reported as
                        // onRewardedVideoClosed.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                logFirebaseEvent("INTERSTITIAL_CLOSED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewardedVideoClosed();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                logFirebaseEvent("INTERSTITIAL_CLOSED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewardedVideoClosed();
                                }
                            }

                            // Interstitials grant the reward as soon as they are shown
                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                if (websocketHandler != null) {
                                    websocketHandler.onRewarded();
                                }
                            }
                        });
                        mInterstitialAd.show(AndroidFunctions.this.context);
                        break;
                    case "rewarded_interstitial":
                        logFirebaseEvent("SHOW_REWARDED_INTERSTITIAL");
                        // Same flow as the rewarded case: close or failure goes to
                        // onRewardedVideoClosed, and the reward comes only from the earned-reward
                        // listener.
                        mRewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                logFirebaseEvent("REWARDED_INTERSTITIAL_CLOSED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewardedVideoClosed();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                logFirebaseEvent("REWARDED_INTERSTITIAL_CLOSED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewardedVideoClosed();
                                }
                            }
                        });
                        mRewardedInterstitialAd.show(AndroidFunctions.this.context, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                Utils.log("onRewarded()");
                                logFirebaseEvent("REWARDED_INTERSTITIAL_REWARDED");
                                if (websocketHandler != null) {
                                    websocketHandler.onRewarded();
                                }
                            }
                        });
                        break;
                    // Only reachable if the ad type changes between the guard and the read above,
                    // since an unknown type already fails isRewardedVideoLoaded.
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Does nothing if no connection was ever started. Otherwise the listener reports CLOSING and
     * CLOSED to the handler as the socket shuts down.
     */
    @Override
    public void disconnect() {
        if (websocket != null) {
            websocket.disconnect();
        }
    }

    /**
     * The int argument is widened to a long duration in milliseconds for a single one-shot
     * vibration.
     */
    @Override
    public void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * Opens the top-level system settings screen rather than a network-specific page. It starts
     * from the activity, so no new-task flag is needed.
     */
    @Override
    public void openInternetSettings() {
        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}

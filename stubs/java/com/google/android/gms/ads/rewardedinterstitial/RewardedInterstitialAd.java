// Stand-in for play-services-ads (not served here): a rewarded-interstitial ad (loads always succeed).
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedInterstitialAd extends StandInFullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback loadCallback) {
        // Ignores the ad unit id and the request; the real SDK's load can fail.
        deliver(new RewardedInterstitialAd(), loadCallback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        showAd(rewardListener);
    }
}

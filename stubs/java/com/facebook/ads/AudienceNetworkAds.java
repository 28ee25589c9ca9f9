// Stand-in for Facebook's audience-network-sdk (not served here): initialize only logs.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
        Log.d("AudienceNetwork", "initialize");
    }
}

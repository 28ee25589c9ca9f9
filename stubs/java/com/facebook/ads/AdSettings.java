// Stand-in for Facebook's audience-network-sdk (not served here): ad settings, only logged.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
        Log.d("AudienceNetwork", "addTestDevice " + deviceIdHash);
    }
}

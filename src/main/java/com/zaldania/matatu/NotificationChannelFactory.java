/*
 * Creates an Android notification channel, a class that exists only from API 26 (Android O) on.
 */
package com.zaldania.matatu;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}

/*
 * Turns push data into notices for the user. A display-notification payload becomes an in-game
 * popup while the activity is visible. Otherwise it becomes a system notification whose tap
 * relaunches AndroidLauncher with the payload in the intent extras. showNotificationMessage wraps
 * that intent, and showSmallNotification ensures the "default" channel exists before posting.
 * Other action codes are ignored.
 */
package com.zaldania.matatu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.badlogic.gdx.Gdx;

import org.json.JSONObject;

public class NotificationUtils {

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * A null or empty message produces no notification.
     */
    public void showNotificationMessage(final String title, final String message, Intent intent, int id) {

        // Check for empty push message
        if (TextUtils.isEmpty(message))
            return;

        // Opening from the notification starts a fresh task and clears any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with request code 0, so its extras
        // are current. Recent Android versions require an explicit mutability flag, here
        // immutable.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showSmallNotification(title, message, resultPendingIntent, id);

    }

    private void showSmallNotification(String title, String message, PendingIntent resultPendingIntent, int id) {

        Utils.log("showSmallNotification() -> " + id);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists updates it rather than duplicating it, so
        // this is repeated on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "default";
            CharSequence channelName = "General Alerts";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = NotificationChannelFactory.create(channelId, channelName, importance);
            notificationChannel.setDescription("Used for showing general game notifications");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The builder's channel id must match the "default" channel created above, or Android O
        // and later will not show it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "default")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        // Issue the notification
        notificationManager.notify(id, builder.build());
    }

    public void processNotification(JSONObject data) {
        Utils.loge("processNotification() -> " + data);
        try {
            // optInt returns 0 when "action" is missing, so such data is ignored. getString throws
            // for a missing title or message, and the catch below logs it.
            int action = data.optInt("action", 0);
            if (action == ClientAction.NEW_DISPLAY_NOTIFICATION) {
                final String title = data.getString("title");
                final String message = data.getString("message");
                String label = data.optString("label", "Close");
                String link = data.optString("link", "");
                Utils.loge(title + " -> " + label + " -> " + link);

                if (AndroidLauncher.getInstance().isActivityVisible) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // The popup is shown on the render thread and receives only the
                            // message, with a null title.
                            CommonGameFunctions.showNotificationPopup(null, message);
                        }
                    });
                } else {
                    Intent resultIntent = new Intent(mContext, AndroidLauncher.class);
                    resultIntent.putExtra("action", ClientAction.NEW_DISPLAY_NOTIFICATION);
                    resultIntent.putExtra("title", title);
                    resultIntent.putExtra("message", message);
                    resultIntent.putExtra("label", label);
                    resultIntent.putExtra("link", link);

                    // Every display notification uses the same id, so only the latest one stays in
                    // the tray.
                    showNotificationMessage(title, message, resultIntent, Constants.NOTIFICATION_ID);
                }
            }
        } catch (Exception ex) {
            Utils.log("Error processing notification -> " + ex.getMessage());
        }
    }
}

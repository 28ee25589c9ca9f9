/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in preferences under the FCM
 * token key. A data message is flattened into a JSONObject and passed to NotificationUtils for
 * processing.
 */
package com.zaldania.matatu;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Map;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Prefs.putString(Constants.FCM_TOKEN, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.log("onMessageReceived()");
        // Messages with an empty data map are ignored as well.
        if (remoteMessage == null)
            return;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Any exception while processing is logged and not rethrown out of the callback.
            try {
                Utils.log(remoteMessage.getData().toString());
                new NotificationUtils(MessagingService.this).processNotification(getJSONData(remoteMessage.getData()));
            } catch (Exception e) {
                Utils.loge("Error processing notification -> " + e.getMessage());
            }
        }
    }

    /**
     * Get data from a notification
     *
     * @param data A map of the notification data
     * @return The data in a JSONObject
     */
    private JSONObject getJSONData(Map<String, String> data) {
        JSONObject jsonObject = new JSONObject();
        // If an entry fails partway, the entries already put stay in the returned object.
        try {
            for (Map.Entry<String, String> entry : data.entrySet())
                jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
        } catch (Exception e) {
            Utils.loge("Error getting json data -> " + e.getMessage());
        }
        return jsonObject;
    }
}

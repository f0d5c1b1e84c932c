/*
 * Receives Firebase Cloud Messaging messages. For each message that has a notification part, it
 * shows a local Android notification titled with the app name string, with the message body as its
 * text.
 */
package de.alvitix.codebase.model;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.alvitix.codebase.R;

public class PushService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    /**
     * Logs the sender for every message, then hands only the notification part to sendNote, so
     * handling of other messages ends after that log line.
     */
    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // data-only messages carry no notification payload
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            sendNote(remoteMessage.getNotification());
        }
    }

    public void sendNote(RemoteMessage.Notification notification) {
        try{
            // The cast is needed because the chained setters are inherited from the v4 support
            // builder and return that type.
            NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.appname))
                    .setContentText(notification.getBody());
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Every notification uses id 1, so a new one replaces any earlier notification from
            // this service that is still shown instead of adding a second.
            notificationManager.notify(1, builder.build());
        }catch (Exception e){
            Log.e(TAG, "notification not shown", e);
        }
    }
}

/*
 * Stand-in for Firebase's FirebaseMessagingService. There is no Google push channel here: a
 * message arrives as a start intent with the string extras "from" and "body" (e.g. from a test
 * or `am startservice`), which is handed to onMessageReceived on the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_BODY = "body";

    /** Called for each received message; subclasses override it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (intent.hasExtra(EXTRA_FROM) || intent.hasExtra(EXTRA_BODY))) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_FROM),
                    intent.getStringExtra(EXTRA_BODY)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

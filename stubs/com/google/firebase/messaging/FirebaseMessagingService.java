/* Stand-in for Firebase's FirebaseMessagingService: a Service that turns each intent it is started
   with (the app's manifest filters com.google.firebase.MESSAGING_EVENT) into a RemoteMessage made of
   the intent's extras and hands it to onMessageReceived, on the main thread. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for the push messaging service (Firebase Cloud Messaging can't be reached from here):
 * the service base class the app's push listener extends. No push network delivers to it here;
 * a message handed to onMessageReceived is processed by the app's listener as a real push would be.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

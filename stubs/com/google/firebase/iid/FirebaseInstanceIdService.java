/*
 * Stand-in for the push instance-id service (Firebase can't be reached from here): the service
 * base class told when the push token changes. The stand-in's token never changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

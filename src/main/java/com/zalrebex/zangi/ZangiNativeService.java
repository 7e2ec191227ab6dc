package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The base of the engine's background service: a started service that nothing binds to.
 */
public abstract class ZangiNativeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

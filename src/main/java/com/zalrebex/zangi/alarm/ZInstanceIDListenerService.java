package com.zalrebex.zangi.alarm;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.utils.PushRegistrar;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ZInstanceIDListenerService extends FirebaseInstanceIdService {
    private static final String TAG = "ZInstanceIDListenerService";

    /**
     * Called when the InstanceID token is refreshed; registers for push again.
     */
    @Override
    public void onTokenRefresh() {
        // Token refresh uses the same PushRegistrar.registerPush call made on each incoming
        // message.
        PushRegistrar.registerPush(MainApplication.Companion.getAppContext());
    }

}

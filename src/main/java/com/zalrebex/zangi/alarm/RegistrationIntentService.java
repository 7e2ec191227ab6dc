/*
 * Stores a push registration token in the engine's configuration store with the app version code,
 * the platform SDK level and an expiry time six days ahead, then sends the token to the contacts
 * API with the engine version URL and the device model string. The intent handler has an empty
 * body.
 */
package com.zalrebex.zangi.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.SettingsStore;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";
    private static final String[] TOPICS = {"global"};

    /**
     * Expiry time for 6 days
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 6;

    public RegistrationIntentService() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Returns application version code
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void saveNewDeviceToken(String regId) {
        SettingsStore acs = (ZangiEngine.getInstance().getConfigurationService());

        int appVersion = getAppVersion(getApplicationContext());
        Logger.info(TAG, "GCM Saving regId= on app version " + appVersion);

        // Save  RegId and AppVersion
        acs.putString(PreferenceKeys.REGISTRATION_ID, regId, true);
        acs.putInt(PreferenceKeys.APP_VERSION, appVersion, true);
        acs.putInt(PreferenceKeys.SDK_VERSION, Build.VERSION.SDK_INT, true);

        // The expiry is absolute wall-clock time, for example now plus 518,400,000 ms, so readers
        // compare it with System.currentTimeMillis().
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        // Only whether the id reads back as non-null is logged, never the id itself.
        Logger.info(TAG, "GCM Saved regId=" + (acs.getString(PreferenceKeys.REGISTRATION_ID, null) != null));
        acs.putLong(PreferenceKeys.REGISTRATION_EXPIRY_TIME, expirationTime, true);

        // A failed network registration is only logged, so the values saved above stay in place.
        try {
            Logger.info(TAG, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            ContactsApi.getInstance().registerPushNotification(regId, ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal()),
                    DeviceManager.INSTANCE.getModelSDKString(), "1.1.1");
        } catch (IOException e) {
            Logger.info(TAG, "Unable register GCM ID to App");
        }
    }
}

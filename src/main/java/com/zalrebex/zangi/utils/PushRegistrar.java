/*
 * Registers the device's FCM push token with the app's server on a background thread and, once the
 * server accepts it, saves the token, app version code, SDK level and a one-day expiration in the
 * settings store. registerPush logs the Play Services status and then starts a thread that fetches
 * a token and loops, calling registerWithServer only while a token exists and the user is logged
 * in. The loop ends on the first accepted registration or after its retry limit, waiting longer
 * after each pass.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.os.Build;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.call.SettingsStore;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.AuthManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class PushRegistrar {
    private static final String logTag = PushRegistrar.class.getSimpleName();

    /**
     * Any exception is logged and swallowed, so callers get null and treat it as "fetch again
     * later"; the debug line runs even on failure and then logs a null ID.
     */
    private static String fetchFcmToken() {
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Logger.error(logTag, "FCM.getToken failed\n" + e.getMessage());
        }
        Logger.debug(logTag, "Device registered, reg ID from FCM=" + token);
        return token;
    }

    /**
     * Returns null if the API call throws IOException. Settings are written only for a non-null,
     * ok result, so a failed attempt leaves previously stored values untouched.
     */
    private static ServiceResult<String> registerWithServer(Context context, String deviceToken) {
        SettingsStore settingsStore = ZangiEngine.getInstance().getConfigurationService();
        int appVersion = getAppVersionCode(context);
        ServiceResult<String> result = null;
        try {
            Logger.debug(logTag, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            String engineVersion = ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal());
            String clientVersion = "1.1.1";
            result = ContactsApi.getInstance().registerPushNotification(deviceToken, engineVersion, DeviceManager.INSTANCE.getModelSDKString(), clientVersion);
        } catch (IOException ex) {
            Logger.debug(logTag, "Unable register GCM ID to App");
        }
        if (result != null && result.isOk()) {
            Logger.debug(logTag, "GCM Saving regId= on app version " + appVersion);
            settingsStore.putString(PreferenceKeys.PUSH_REG_ID, deviceToken, true);
            // -1 is the failure value from getAppVersionCode, so no version is stored when the
            // package lookup failed.
            if (appVersion != -1) {
                settingsStore.putInt(PreferenceKeys.PUSH_APP_VERSION, appVersion, true);
            }
            settingsStore.putInt(PreferenceKeys.PUSH_SDK_VERSION, Build.VERSION.SDK_INT, true);
            // 1000*60*60*24 = 86,400,000 ms, which is 24 hours; it fits in int before being
            // widened and added to the current time.
            final long regVersionExpiration = 1000 * 60 * 60 * 24 + System.currentTimeMillis();
            Logger.debug(logTag, "GCM Saved regId=" + settingsStore.getString(PreferenceKeys.PUSH_REG_ID, null));
            settingsStore.putLong(PreferenceKeys.PUSH_REG_EXPIRATION, regVersionExpiration, true);
        }
        return result;
    }

    /**
     * Any failure, including a missing package, yields -1 instead of propagating.
     */
    private static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            return -1;
        }
    }

    public static void registerPush(final Context context) {
        try {
            // The Play Services check runs only below API level 23, and a failure is only logged;
            // the registration thread starts regardless.
            if (Build.VERSION.SDK_INT < 23) {
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (resultCode != ConnectionResult.SUCCESS) {
                    Logger.error(logTag, "GOOGLE PLAY SERVICES CONNECTION FAILURE");
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "GOOGLE PLAY SERVICES CONNECTION FAILURE " + e.getMessage());
        }
        // Retries registration up to 10 times with a growing delay.
        Thread registrationThread = new Thread("FCM Register Push") {
            // delay and count live on the thread object; count is incremented before each wait, so
            // waits are 10 s, 20 s, up to 100 s on the tenth pass, about 550 s in all.
            long delay = 10000;
            int count = 0;

            @Override
            public void run() {
                String regId = fetchFcmToken();
                int maxRetry = 10;
                int retry = 0;
                // One immediate second attempt before entering the timed loop.
                if (regId == null) {
                    regId = fetchFcmToken();
                }
                Logger.debug(logTag, "FCM Register Push Thread start");
                // Every pass uses up a retry, whether the token is missing, the user is not logged
                // in, or the server rejected it; only an ok result breaks early.
                while (retry < maxRetry) {
                    boolean isRegistered = AuthManager.INSTANCE.isLoggedIn();
                    count++;
                    ServiceResult< String > regResult;
                    if (regId != null) {
                        if (isRegistered == true) {
                            regResult = registerWithServer(context, regId);
                            if(regResult != null && regResult.isOk()) {
                                Logger.debug(logTag, "FCM device ID Successfully registered");
                                break;
                            } else {
                                // After a rejected registration the token is fetched again, so the
                                // next pass may send a different token or find none.
                                regId = PushRegistrar.fetchFcmToken();
                                Logger.debug(logTag, "FCM device ID NOT registered!!!!!");
                            }
                        } else {
                            Logger.debug(logTag, "FCM device ID Client is not yet registered");
                        }
                    } else {
                        regId = PushRegistrar.fetchFcmToken();
                    }
                    // wait needs this object's monitor and acts as a timed pause unless notified;
                    // an interrupt is only printed, and the retry is still counted.
                    synchronized(this) {
                        try {
                            wait(delay*count);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        retry++;
                    }
                }
                Logger.debug(logTag, "FCM Register Push Thread stop");
            }};
        registrationThread.start();
    }

}

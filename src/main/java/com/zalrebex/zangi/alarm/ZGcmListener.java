/*
 * Receives Firebase data messages and, on the main thread, acts on them according to their
 * "status_zangi" value. Before that hand-off it wires the audio player's navigator and the
 * signaling manager and asks for push registration again. Call, Message and Missed pushes only
 * take a wake lock. NewUser pushes look up the joined contact, mark the matching numbers and show
 * a join notification. Unless a guard returns early, every received message ends by waking the
 * signaling service.
 */
package com.zalrebex.zangi.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.managers.AuthManager;
import com.zalrebex.zangi.managers.SignalingManager;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.utils.PushRegistrar;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ZGcmListener extends FirebaseMessagingService {

    static final String TAG = ZGcmListener.class.getCanonicalName();

    /**
     * Set on each onReceive call and used there to load the join text, so it holds whichever
     * context arrived last.
     */
    Context ctx;
    /**
     * Bound to the main looper, so the posted onReceive runs on the UI thread rather than on the
     * thread that delivered the message.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Xiaomi, Huawei and Asus devices get a full wake lock and all other devices get a partial
     * power lock, both requested with 5000. The engine and signaling state is then logged.
     */
    private void acquireLockForDevice() {
        boolean needWakeLock = DeviceManager.INSTANCE.isXiaomi() || DeviceManager.INSTANCE.isHuawei() || DeviceManager.INSTANCE.isAsus();
        if (needWakeLock) {
            SystemServiceManager.INSTANCE.acquireFullWakeLock(5000);
            Logger.info(ZGcmListener.TAG, "BT -> FULL WAKE LOCK REQUESTED");
        } else {
            SystemServiceManager.INSTANCE.acquirePowerLock(5000);
            Logger.info(ZGcmListener.TAG, "BT -> PARTIAL WAKE LOCK REQUESTED");
        }
        Logger.info(TAG, String.format(
                "BT -> Engine started = %b,  Signaling registered =%b",

                NotificationHelper.getInstance(). isStarted(),
                NotificationHelper.getInstance(). getSignallingService().isRegistered()
        ));
    }

    /**
     * Shows a test notification only when signaling is not registered; a registered session skips
     * it silently.
     */
    private static void sendPushTest(Map map) {
        boolean signalingRegistered = NotificationHelper.getInstance().getSignallingService().isRegistered();
        if (!signalingRegistered) {
            Logger.info(ZGcmListener.TAG, "BT -> PUSH TEST " + map);
            NotificationHelper.getInstance().showPostmanNotification("Test", "PushTest");
        }
    }



    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.info(ZGcmListener.TAG, "BT - > onMessageReceived start");
        super.onMessageReceived(message);
        String from = message.getFrom();
        Map map  = message.getData();
        NotificationHelper.getInstance().getAudioPlayer().setNavigator(ChatNavigator.Navigator);
        NotificationHelper.getInstance().getSignallingService().setSignalingManager(SignalingManager.INSTANCE);

        PushRegistrar.registerPush(MainApplication.Companion.getAppContext());

        // The sender and data map are captured before posting, so the handler sees the values of
        // this message after onMessageReceived has returned.
        mainHandler.post(() ->{
            onReceive(getApplicationContext(), map, from);
        });
        Logger.info(TAG, "BT - > onMessageReceived Finish");
    }

    public void onReceive(Context context, Map data, String from) {

        Logger.info(ZGcmListener.TAG, "BT - > FCM/firebase DATA onReceive  intent = " + data);
        ctx = context;
        // A missing stored registration id counts as logged out, and the method returns without
        // waking signaling. A null sender returns the same way.
        String deviceId = NotificationHelper.getInstance().getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID, null);
        if (deviceId == null) {
            Logger.error(ZGcmListener.TAG, "BT -> !!!!!Device ID is NULL logged out");
            return;
        }
        if (from == null) {
            Logger.error(ZGcmListener.TAG, "BT -> !!!!!Invalid Device Token");
            return;
        }

        boolean state = AuthManager.INSTANCE.isLoggedIn();
        // When the user is not logged in, no status is handled, but the method still falls through
        // to wakeFromPush.
        if (state) {

            Logger.info(ZGcmListener.TAG, "BT -> !!!!!GCM message status= " + data.get("status_zangi"));

            // Status strings match case-insensitively, so "call" and "CALL" both take this branch.
            if ("Call".equalsIgnoreCase((String) data.get("status_zangi"))) {
                acquireLockForDevice();

            } else if ("Message".equalsIgnoreCase((String) data.get("status_zangi"))) {
                acquireLockForDevice();

            } else if ("NewUser".equalsIgnoreCase((String) data.get("status_zangi"))) {
                acquireLockForDevice();

                String joinedNumber = (String) data.get("from_zangi");
                Logger.info(ZGcmListener.TAG, "!!!!!Joined number=" + joinedNumber);
                // The first lookup uses the number as sent. The rewritten form is tried only when
                // that lookup finds nothing.
                ZangiContact contact = NotificationHelper.getInstance().getContactService().findContact(joinedNumber);
                if (contact == null) {
                    if (joinedNumber != null) {
                        // Only a leading country code is removed.
                        // With code "44", "447700900123" becomes "07700900123".
                        String countryCode = PhoneUtils.getCountryCode();
                        if (joinedNumber.startsWith(countryCode)) {
                            joinedNumber = joinedNumber.substring(countryCode.length());
                        }
                        // The zero is prepended even when no country-code prefix matched. With
                        // code "44", "7700900123" also becomes "07700900123".
                        joinedNumber = "0" + joinedNumber;
                    }
                    contact = NotificationHelper.getInstance().getContactService().findContact(joinedNumber);
                }

                // The possibly rewritten number is compared with both the E.164 and the plain form
                // of each stored number. The contact is saved once for every match, so two
                // matching entries save it twice.
                if (contact != null && joinedNumber != null) {
                    for (ZangiNumber number : contact.getNumbers()) {
                        if (joinedNumber.equals(number.getE164Number()) || joinedNumber.equals(number.getNumber())) {
                            number.setZangi(true);
                            NotificationHelper.getInstance().getContactService().saveContact(contact, true);
                        }
                    }
                }
                // The avatar refresh and the join notification depend only on a contact being
                // found, even if none of its numbers matched.
                if (contact != null) {
                    ContactUtils.updateAvatar(contact, ContactUtils.getAvatarPath(contact), contact.getPpUriSuffix());
                    String text = contact.getName() + " " + ctx.getString(R.string.just_joined_to);
                    NotificationHelper.getInstance().showContactNotification(R.drawable.join_icon_notification, text, contact, joinedNumber);
                }

            } else if ("Missed".equalsIgnoreCase((String) data.get("status_zangi"))) {
                acquireLockForDevice();

            } else {
                // Any other status value, including a missing one, is only logged.
                Logger.info(ZGcmListener.TAG, "BT -> Unnormal push WAAAARRRRRRRRRNNNNIIIIIIINNNNNNGGGGGGGGGGGGGGGGGG");
            }
        }
        Logger.info(ZGcmListener.TAG, "BT -> PING-PONG onReceive END  intent = " + data);
        // Runs after every status branch and also for logged-out users, as long as neither early
        // return above was taken.
        ZangiEngine.getInstance().getSignallingService().wakeFromPush();
    }

}

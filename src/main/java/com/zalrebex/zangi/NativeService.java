/*
 * Extends the app's native service with broadcast receivers for registration, invite,
 * network-change and missed-push events. onCreate registers the missed-push receiver. Each
 * onStartCommand lazily registers the other three, forwards any invite event carried by the
 * intent, broadcasts a started state and registers for push. onDestroy unregisters all four
 * receivers, and removing the app's task schedules a restart of the service one second later.
 */
package com.zalrebex.zangi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.receivers.InviteReceiver;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangi.receivers.NetworkReceiver;
import com.zalrebex.zangi.receivers.RegistrationReceiver;
import com.zalrebex.zangi.utils.PushRegistrar;

public class NativeService extends ZangiNativeService {

    private static final String TAG = NativeService.class.getCanonicalName();
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    private RegistrationReceiver mRegistrationReceiver;
    private InviteReceiver mInviteReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;
    private NetworkReceiver mNetworkReceiver;

    /**
     * Unregistering a receiver that is null or not registered throws; the exception is swallowed
     * so teardown carries on with the remaining receivers.
     */
    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            this.unregisterReceiver(receiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * The fields are cleared so that a later onStartCommand on this instance registers fresh
     * receivers.
     */
    private void unregisterReceivers() {
        this.safeUnregisterReceiver(mRegistrationReceiver);
        this.mRegistrationReceiver = null;

        this.safeUnregisterReceiver(mInviteReceiver);
        this.mInviteReceiver = null;

        this.safeUnregisterReceiver(mNetworkReceiver);
        this.mNetworkReceiver = null;

        this.safeUnregisterReceiver(mMissedPushNotify);
        this.mMissedPushNotify = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate()");

        mMissedPushNotify = new MissedPushNotificationReceiver();
        this.registerReceiver(mMissedPushNotify, new IntentFilter(AppConstants.missedPushNotifyAction));
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.log(TAG, "onStart()");

        // The null checks keep repeated start commands from registering the same receiver twice.
        if (mRegistrationReceiver == null) {
            Logger.log(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            this.registerReceiver(mRegistrationReceiver, new IntentFilter("com.atomcall.atom.ACTION_REGISTRATION_CHANGED"));
        }

        if (mInviteReceiver == null) {
            Logger.log(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new InviteReceiver(this);
            this.registerReceiver(mInviteReceiver, new IntentFilter("com.atomcall.atom.ACTION_INVITE_EVENT"));
        }
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
            this.registerReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED));
        }

        // The intent is null when the system restarts the sticky service; mInviteReceiver is
        // non-null here because it was created above.
        if (intent != null && intent.getParcelableExtra(EventArgs.EXTRA_ARGS) != null) {
            mInviteReceiver.handleInviteEvent(intent, this.getApplicationContext());
        }
        // Sent on every start command, not only the first.
        Intent resultIntent = new Intent(ACTION_STATE_EVENT);
        resultIntent.putExtra("com.atomcall.atom.started", true);
        this.sendBroadcast(resultIntent);
        PushRegistrar.registerPush(MainApplication.Companion.getMainContext());
        // Asks the system to recreate the service after it is killed, typically with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.trace(TAG,"SVC-Taskremoved");

        // Schedules a restart of the service after the task is removed
        Intent restartServiceIntent = new Intent(getApplicationContext(), NativeService.class);
        // FLAG_ONE_SHOT lets the pending intent be used once; the wakeup alarm fires one second
        // after task removal, even if the device is asleep.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1001, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    }
}

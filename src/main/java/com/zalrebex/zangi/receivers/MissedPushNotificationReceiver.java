package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.utils.AppConstants;

/**
 * Shows the missed-call notification for a missed call reported by push: the caller's number and
 * alias come as extras.
 */
public class MissedPushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(AppConstants.missedCallDisplayNumberAction);
        String label = intent.getStringExtra(AppConstants.missedCallAliasNumberAction);
        ZangiEngine.getInstance().getSignallingService().getSignalingManager().missedPushNotify(number, label, null);
    }
}

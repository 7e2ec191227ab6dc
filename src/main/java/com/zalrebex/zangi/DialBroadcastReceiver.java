/*
 * Logs the phone number carried by outgoing-call broadcasts; for any other action it only logs
 * that a broadcast arrived.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.utils.Logger;

public class DialBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("DileBroadCastReceiver", "In onReceive()");
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            String number =  intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Logger.d("DialBroadcast Receiver", "Number is: " + number);
        }
    }

}

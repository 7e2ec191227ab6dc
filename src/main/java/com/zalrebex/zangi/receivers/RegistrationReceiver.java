/*
 * Receives broadcasts whose EventArgs.EXTRA_ARGS extra holds registration arguments and forwards
 * each one in a single call to the engine's signalling manager, keeping no state.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;

/**
 * Hands a registration change broadcast to the signalling manager.
 */
public class RegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without this extra hands null to the signalling manager.
        RegistrationEventArgs args = (RegistrationEventArgs) intent.getParcelableExtra(EventArgs.EXTRA_ARGS);
        ZangiEngine.getInstance().getSignallingService().getSignalingManager().actionRegistrationEvent(args);
    }
}

/*
 * Receives broadcasts whose EventArgs.EXTRA_ARGS extra holds network-change arguments and forwards
 * each one in a single call to the engine's signalling manager; nothing is kept between
 * broadcasts.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;

/**
 * Hands a network change broadcast to the signalling manager.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is cast and passed on as read; an intent without it passes null on.
        ZangiNetworkChangeEventArgs args = (ZangiNetworkChangeEventArgs) intent.getParcelableExtra(EventArgs.EXTRA_ARGS);
        ZangiEngine.getInstance().getSignallingService().getSignalingManager().actionNetworkChangeEventArgs(args);
    }
}

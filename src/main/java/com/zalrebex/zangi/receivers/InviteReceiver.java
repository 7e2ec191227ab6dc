package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.InviteEventArgs;

/**
 * Hands a call invite, broadcast or given to the native service at its start, to the signalling
 * manager.
 */
public class InviteReceiver extends BroadcastReceiver {

    private final Context context;

    public InviteReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleInviteEvent(intent, context);
    }

    public void handleInviteEvent(Intent intent, Context context) {
        InviteEventArgs args = (InviteEventArgs) intent.getParcelableExtra(EventArgs.EXTRA_ARGS);
        ZangiEngine.getInstance().getSignallingService().getSignalingManager().actionInviteEvent(args, 0);
    }
}

package com.zalrebex.zangi.billing.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards purchases-updated broadcasts to a listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Register the receiver with an IntentFilter for this action.
     */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final PurchasesUpdatedListener mListener;

    public IabBroadcastReceiver(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed and the broadcast is then ignored; the intent's contents are
        // never read.
        if (mListener != null) {
            mListener.onPurchasesUpdated();
        }
    }

    /**
     * Listener interface for purchases updated event
     */
    public interface PurchasesUpdatedListener {

        /**
         * This method is called when a purchases-updated broadcast is received.
         */
        void onPurchasesUpdated();
    }

}

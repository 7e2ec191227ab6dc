/*
 * Shows the call's text while signalling is up and a waiting-for-network string while it is down.
 * Callers report status through connectionStatusChanged, which can hold back the waiting message
 * for 5000 ms, or through connectionStatusChangedWOWaiting, which switches at once. Both share
 * isNetwork and isNetworkProcessing with the callText setter, which uses those flags to decide
 * whether a new call text may replace the screen text.
 */
package com.zalrebex.zangi.screens.phone

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine

class CallTimer(context: Context?, attrs: AttributeSet?) : TextView(context, attrs) {
    private var isNetwork = true
    private var isNetworkProcessing = false

    var callText: CharSequence = ""
        set(value) {
            field = value
            // While offline with no delayed check pending, new call text is still stored in the
            // field but the waiting string stays on screen until
            // connectionStatusChangedWOWaiting(true) restores it.
            if (!isNetwork && !isNetworkProcessing) {
                text = context.getString(R.string.waiting_network)
            } else {
                text = field
            }
        }


    fun connectionStatusChanged(connected: Boolean, withWaiting: Boolean) {
        if (withWaiting) {
            if (connected) {
                if (!isNetwork) {
                    connectionStatusChangedWOWaiting(true)
                    isNetwork = true
                }
            } else {
                if (isNetwork) {
                    isNetwork = false
                    // Marks a delayed check as pending, so callText updates keep showing during
                    // the 5000 ms grace period instead of the waiting string.
                    isNetworkProcessing = true

                    // Only show the waiting message if the connection is still down after the delay
                    postDelayed({
                        val connectionManager = ZangiEngine.getInstance().signallingService
                        // The live signalling state is read again when the delay ends, rather than
                        // trusting the flag set when the drop was first reported.
                        if (connectionManager.isConnected) {
                            isNetwork = true
                            text = callText
                        } else if (!isNetwork) {
                            isNetworkProcessing = false
                            text = context.getString(R.string.waiting_network)
                        }
                    }, 5000)
                }
            }
        } else {
            connectionStatusChangedWOWaiting(connected)
        }
    }

    fun connectionStatusChangedWOWaiting(connected: Boolean) {
        if (connected) {
            if (!isNetwork) {
                isNetwork = true
                text = callText
            }
        } else {
            if (isNetwork) {
                isNetwork = false
                isNetworkProcessing = false
                text = context.getString(R.string.waiting_network)
            }
        }
    }
}

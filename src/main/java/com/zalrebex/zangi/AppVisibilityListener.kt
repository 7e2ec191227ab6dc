/*
 * Relays app visibility changes from ForegroundTracker to the engine: any activity going to the
 * background sets the engine's background flag, and coming back clears it.
 */
package com.zalrebex.zangi

import android.app.Activity
import com.zalrebex.zangi.core.utils.ForegroundTracker
import com.zalrebex.zangi.core.utils.Logger

class AppVisibilityListener : ForegroundTracker.ForegroundListener {
    override fun onBackground(activity: Activity) {
        Logger.log(MainApplication.tag, "onBecameBackground()")
        ZangiEngine.getInstance().setInBackground(true)
    }

    override fun onForeground(activity: Activity) {
        Logger.log(MainApplication.tag, "onBecameForeground()")
        ZangiEngine.getInstance().setInBackground(false)
    }
}

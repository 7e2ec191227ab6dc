package com.zalrebex.zangi.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Asks for the notification permission (Android 13 and later) while the app's notifications are
 * off, so the system prompt can turn them on.
 */
object WindowHelper {

    private const val REQUEST_NOTIFICATIONS = 1012

    @JvmStatic
    fun apply(activity: Activity?) {
        activity ?: return
        if (!ActivityHelper.getInstance().shouldShowEnableNotification() || Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }
}

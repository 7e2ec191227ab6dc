package com.zalrebex.zangi.utils

import android.app.Activity
import android.support.v4.app.NotificationManagerCompat

/**
 * Whether the app should ask the user to turn its notifications on: refresh reads the system
 * setting again.
 */
class ActivityHelper private constructor() {

    private var notificationsEnabled = true

    fun refresh(activity: Activity?) {
        activity ?: return
        notificationsEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
    }

    fun shouldShowEnableNotification(): Boolean = !notificationsEnabled

    companion object {
        private val instance = ActivityHelper()

        @JvmStatic
        fun getInstance(): ActivityHelper = instance
    }
}

package com.zalrebex.zangi.adapter

import android.view.View

/**
 * Shows the group mark over a row's avatar only for group chats.
 */
object AvatarUtils {

    fun showGroupIcon(groupIconView: View?, show: Boolean) {
        groupIconView?.visibility = if (show) View.VISIBLE else View.GONE
    }
}

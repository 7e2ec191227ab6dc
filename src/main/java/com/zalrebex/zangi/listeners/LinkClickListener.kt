package com.zalrebex.zangi.listeners

import android.view.View

/**
 * A tap on a link (url, tel: or mailto:) inside the message row at position.
 */
interface LinkClickListener {
    fun onLinkClick(view: View?, link: String?, position: Int)
}

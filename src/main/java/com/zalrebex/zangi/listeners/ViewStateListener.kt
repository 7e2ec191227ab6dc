package com.zalrebex.zangi.listeners

/**
 * Told when the page that owns it is shown or hidden.
 */
interface ViewStateListener {
    fun onShow()

    fun onHide()
}

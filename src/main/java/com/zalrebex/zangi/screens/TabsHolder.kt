package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.call.AudioRouter

/**
 * The home screen's tabs, as the lists that change their counts reach them.
 */
object TabsHolder {
    /**
     * Has the tabs show their badges again.
     */
    fun refresh() {
        AudioRouter.refresh()
    }
}

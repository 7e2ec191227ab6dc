/*
 * Holds one global flag, which the zoom animator resets to false when its animation ends.
 */
package com.zalrebex.zangi.mediabrowser

object BrowserState {
    var active: Boolean = false
}

/*
 * Callback that hands its implementer a single loading flag.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface LoadingListener {
    fun onLoadingChanged(isLoading: Boolean)
}

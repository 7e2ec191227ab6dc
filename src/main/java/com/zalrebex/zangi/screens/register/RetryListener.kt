package com.zalrebex.zangi.screens.register

import android.content.DialogInterface

/**
 * The "try again" button of the dialog shown when a code request could not reach the server:
 * sends the request again, answered to the same callback.
 */
class RetryListener(private val callback: VerifyCallback) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.fragment.requestCode(callback)
    }
}

package com.zalrebex.zangi.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

/**
 * The one progress dialog on screen at a time; showing another replaces it.
 */
object ProgressDialogHelper {

    private var dialog: ProgressDialog? = null

    @JvmStatic
    @JvmOverloads
    fun show(context: Context?, title: CharSequence?, message: CharSequence?, indeterminate: Boolean,
             cancelable: Boolean = false, cancelListener: DialogInterface.OnCancelListener? = null) {
        if (context == null || (context is Activity && context.isFinishing)) return
        dismiss()
        dialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener)
    }

    @JvmStatic
    fun dismiss() {
        try {
            dialog?.let { if (it.isShowing) it.dismiss() }
        } catch (e: IllegalArgumentException) {
            // the window it belonged to is already gone
        }
        dialog = null
    }
}

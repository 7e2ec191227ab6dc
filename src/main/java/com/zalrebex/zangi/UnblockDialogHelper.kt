/*
 * Builds the dialog through DialogUtils for its builder, width and style; the positive button
 * removes the number from the block list under the phone's default country, and the cancel button
 * only closes the dialog.
 */
package com.zalrebex.zangi

import android.app.Activity
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.utils.DialogUtils

/**
 * Asks whether to unblock a blocked number before something is sent to it.
 */
object UnblockDialogHelper {

    /**
     * onUnblocked runs once the number was unblocked.
     */
    fun showUnblockDialog(activity: Activity?, number: String?, onUnblocked: (() -> Unit)?) {
        // No activity or no number shows no dialog, and the callback never runs.
        if (activity == null || number == null) return
        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.unbloc_button)
        builder.setMessage(R.string.unblock_contact_text)
        builder.setPositiveButton(activity.getString(R.string.unbloc_button).toUpperCase()) { _, _ ->
            ZangiEngine.getInstance().blockService.removeBlockNumbers(listOf(number), PhoneUtils.getDefaultCountry())
            onUnblocked?.invoke()
        }
        builder.setNegativeButton(activity.getString(R.string.cancel).toUpperCase(), null)
        val dialog = builder.create()
        dialog.show()
        // Sized after show(), once the window exists; the height wraps the content.
        dialog.window?.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.styleDialog(dialog)
    }
}

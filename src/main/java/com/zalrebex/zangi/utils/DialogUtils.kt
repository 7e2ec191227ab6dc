package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import com.atomcall.atom.R

/**
 * Builds and shows the app's dialogs: plain alerts, confirmations and the AlertView lists. The
 * last list dialog shown is kept as the current one, so a choice in it can close it.
 */
object DialogUtils {

    private var currentDialog: AlertDialog? = null

    @JvmStatic
    fun getCurrentDialog(): AlertDialog? = currentDialog

    @JvmStatic
    fun createBuilder(context: Context?): AlertDialog.Builder = AlertDialog.Builder(context!!, R.style.CustomAlertDialog)

    /** 90% of the screen's shorter side. */
    @JvmStatic
    fun getDialogWidth(): Int {
        val size = ScreenUtils.getScreenSize(null)
        return Math.min(size[0], size[1]) * 9 / 10
    }

    /** The buttons in the app colour; call after show. */
    @JvmStatic
    fun styleDialog(dialog: AlertDialog?) {
        dialog ?: return
        val color = ContextCompat.getColor(dialog.context, R.color.app_main_color)
        for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
            dialog.getButton(which)?.setTextColor(color)
        }
    }

    private fun show(context: Context?, builder: AlertDialog.Builder): AlertDialog? {
        if (context is Activity && context.isFinishing) return null
        val dialog = builder.create()
        dialog.show()
        dialog.window?.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        styleDialog(dialog)
        return dialog
    }

    @JvmStatic
    fun showAlert(context: Context?, messageRes: Int, cancelable: Boolean) {
        context ?: return
        showAlert(context, context.getString(messageRes), cancelable)
    }

    @JvmStatic
    fun showAlert(context: Context?, message: String?, cancelable: Boolean) {
        context ?: return
        show(context, createBuilder(context).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null))
    }

    @JvmStatic
    fun showAlert(context: Context?, titleRes: Int, messageRes: Int, cancelable: Boolean) {
        context ?: return
        show(context, createBuilder(context).setTitle(titleRes).setMessage(messageRes).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null))
    }

    /** One button; a titleRes of 0 leaves the title out. */
    @JvmStatic
    fun showAlertDialog(context: Context?, titleRes: Int, messageRes: Int, buttonRes: Int, listener: DialogInterface.OnClickListener?, cancelable: Boolean) {
        context ?: return
        val builder = createBuilder(context).setMessage(messageRes).setCancelable(cancelable).setPositiveButton(buttonRes, listener)
        if (titleRes != 0) builder.setTitle(titleRes)
        show(context, builder)
    }

    /**
     * Two buttons: positiveRes with positive, negativeRes with negative. The message is a string
     * resource id or a text. A null listener just closes the dialog.
     */
    @JvmStatic
    fun showConfirmDialog(context: Context?, titleRes: Int, message: Any?, positiveRes: Int, negativeRes: Int,
                          positive: DialogInterface.OnClickListener?, negative: DialogInterface.OnClickListener?, cancelable: Boolean) {
        context ?: return
        val text = if (message is Int) context.getString(message) else message?.toString()
        val builder = createBuilder(context).setMessage(text).setCancelable(cancelable)
                .setPositiveButton(positiveRes, positive).setNegativeButton(negativeRes, negative)
        if (titleRes != 0) builder.setTitle(titleRes)
        show(context, builder)
    }

    /** An AlertView list of the given type; the delegate gets the choice. */
    @JvmStatic
    fun showListDialog(context: Context?, data: Any, type: AlertView.AlertType, delegate: AlertView.AlertListener) {
        context ?: return
        val alertView = AlertView(context, data, delegate, type)
        currentDialog = show(context, createBuilder(context).setView(alertView.container).setCancelable(true))
    }

    /**
     * The media types of a chat with their sizes; the positive button clears the checked ones
     * through the delegate's onListSelected.
     */
    @JvmStatic
    fun showCacheUsageDialog(context: Context?, data: Any, type: AlertView.AlertType, delegate: AlertView.AlertListener) {
        context ?: return
        val alertView = AlertView(context, data, delegate, type)
        val dialog = show(context, createBuilder(context).setView(alertView.container).setCancelable(true)
                .setPositiveButton(R.string.clear_cache) { _, _ -> delegate.onListSelected(alertView.selectedItems ?: ArrayList()) }
                .setNegativeButton(R.string.cancel, null)) ?: return
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.let { alertView.updatePositiveButton(it) }
        currentDialog = dialog
    }

    @JvmStatic
    fun dismissDialog() {
        currentDialog?.let { if (it.isShowing) it.dismiss() }
        currentDialog = null
    }
}

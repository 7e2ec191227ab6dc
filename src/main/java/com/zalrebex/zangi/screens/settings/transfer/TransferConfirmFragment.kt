/*
 * Shows who gets the balance and how much, and sends the transfer on the request executor when the
 * button is tapped. The host fills the public fields before the view is made. The receiving number
 * is the first app number of the contact. On success the amount is remembered for the amount
 * screen, the result is set to OK and the activity finishes; on failure a toast shows and the
 * screen stays.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.ContactsApi
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * Confirms sending the balance to the contact's number; back returns to the contact list.
 */
class TransferConfirmFragment : BaseScreenFragment() {
    /**
     * These fields are set by the host before onCreateView reads them; a null contact or balance
     * leaves the button doing nothing.
     */
    var navigator: TransferNavigator? = null
    var balance: String? = null
    var contact: ZangiContact? = null
    var note: String? = null
    var label: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.transfer_settings_fragment, container, false)
        val number = contact?.getOnlyZangiNumbersList()?.firstOrNull()?.number
        // Name, label and number each go on their own line, skipping any that are missing; an
        // empty label is dropped the same way as a null one.
        view.findViewById<TextView>(R.id.transfer_name).text = listOfNotNull(contact?.name, label.ifEmpty { null }, number).joinToString("\n")
        view.findViewById<TextView>(R.id.transfer_amount).text = getString(R.string.transfer_to_text, balance)
        view.findViewById<TextView>(R.id.transfer_number).text = note ?: ""
        val progress = view.findViewById<View>(R.id.progress_bar_rel)
        view.findViewById<View>(R.id.transfer_button).setOnClickListener {
            // With no number or amount, the tap is ignored.
            if (number == null || balance == null) return@setOnClickListener
            progress.visibility = View.VISIBLE
            // The request runs off the main thread, and its result is applied on the UI thread.
            MainApplication.getRequestExecutor().execute {
                val result = ContactsApi.getInstance().transferBalance(number, balance, false)
                // If the activity is gone by the time the result arrives, nothing is shown or
                // saved.
                activity?.runOnUiThread {
                    progress.visibility = View.GONE
                    if (result != null && result.isOk) {
                        // Saved only on success, so the amount screen is prefilled with the last
                        // amount that went through.
                        getSettingsStore().putString("last_balance_transfer_amount", balance, true)
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    } else {
                        showToastRes(R.string.transfer_faild_text)
                    }
                }
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // On each resume the host is told that back may return to the contact list.
        navigator?.setCanGoContactList(true)
    }
}

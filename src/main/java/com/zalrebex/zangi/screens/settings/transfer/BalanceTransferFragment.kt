/*
 * Takes the amount to transfer, prefilled with the last amount a transfer succeeded with, and
 * hands it to the host's navigator for the contact step. The input must parse as a positive
 * number. What is passed on is the trimmed text, not the parsed value.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * The amount to transfer, in the currency the balance is kept in; next picks the contact.
 */
class BalanceTransferFragment : BaseScreenFragment() {
    var navigator: TransferNavigator? = null

    /**
     * The currency shown beside the amount is always USD.
     */
    fun currencyCode(): String = "USD"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.balance_transfer_fragment, container, false)
        val amount = view.findViewById<EditText>(R.id.transfer_amount_edit)
        // TransferConfirmFragment writes this key after a transfer succeeds.
        amount.setText(getSettingsStore().getString("last_balance_transfer_amount", ""))
        view.findViewById<TextView>(R.id.transfer_currency).text = currencyCode()
        view.findViewById<View>(R.id.transfer_next_button).setOnClickListener {
            val value = amount.text.toString().trim().toDoubleOrNull()
            // Inputs such as "0", "-3" or "abc" are rejected with a toast; " 2.50 " passes and
            // goes on as "2.50".
            if (value == null || value <= 0) {
                showToastRes(R.string.transfer_invalid_amount)
                return@setOnClickListener
            }
            // The host is told before the contact list is shown.
            navigator?.setCanGoBalanceTransfer(false)
            navigator?.show(BalanceTransferActivity.TransferScreen.CONTACT_LIST, amount.text.toString().trim(), null, null, "")
        }
        return view
    }
}

/*
 * Shows a transfer summary built from its arguments, and leaves the sending to the forward screen
 * reached through ChatNavigator's weak reference. The arguments are written only by newInstance
 * and read back in onCreateView under the same keys. The progress view is exposed through
 * getProgressLayout, so the sending screen can show progress on this view.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatNavigator

/**
 * Confirms a balance transfer to the contact picked in the forward screen: who gets it, on which
 * number, and how much. Transferring hands back to that screen, which sends it and tells the chat.
 */
class TransferSettingsFragment : BaseScreenFragment() {
    private var progressLayout: View? = null

    /**
     * Null until the view has been created.
     */
    fun getProgressLayout(): View? = progressLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.transfer_settings_fragment, container, false)
        // Without arguments an empty bundle is used, so every lookup returns null and the texts
        // show empty.
        val args = arguments ?: Bundle()
        view.findViewById<TextView>(R.id.transfer_name).text = args.getString(NAME)
        val label = args.getString(LABEL)
        val number = args.getString(NUMBER)
        // A label prefixes the number: label "mobile" with number "123" shows "mobile: 123", and
        // an empty label shows the number alone.
        view.findViewById<TextView>(R.id.transfer_number).text = if (label.isNullOrEmpty()) number else "$label: $number"
        view.findViewById<TextView>(R.id.transfer_amount).text = getString(R.string.transfer_to_text, args.getString(AMOUNT))
        progressLayout = view.findViewById(R.id.progress_bar_rel)
        view.findViewById<View>(R.id.transfer_button).setOnClickListener {
            // If the forward screen is gone, the reference yields null and the tap does nothing.
            ChatNavigator.forwardFragmentReference?.get()?.sendToNumber()
        }
        return view
    }

    companion object {
        private const val NAME = "name"
        private const val AMOUNT = "amount"
        private const val NUMBER = "number"
        private const val LABEL = "label"
        private const val POSITION = "position"
        private const val MSG_INFO = "msg_info"

        fun newInstance(name: String, amount: String, number: String, numberLabel: String, position: Int?, msgInfo: String): TransferSettingsFragment {
            val fragment = TransferSettingsFragment()
            val args = Bundle()
            args.putString(NAME, name)
            args.putString(AMOUNT, amount)
            args.putString(NUMBER, number)
            args.putString(LABEL, numberLabel)
            // A null position is stored as -1, since a Bundle int cannot hold null.
            args.putInt(POSITION, position ?: -1)
            args.putString(MSG_INFO, msgInfo)
            fragment.arguments = args
            return fragment
        }
    }
}

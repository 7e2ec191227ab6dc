package com.zalrebex.zangi.screens.settings.transfer

import android.widget.ListView
import com.zalrebex.zangi.core.model.contact.ZangiContact

/**
 * What the balance-transfer screens ask of their host: which screen to show next, and where the
 * back key leads.
 */
interface TransferNavigator {
    fun setCanGoBalanceTransfer(value: Boolean)
    fun setCanGoContactList(value: Boolean)
    fun show(stackEnum: BalanceTransferActivity.TransferScreen, balanceForTransfer: String?, contact: ZangiContact?, note: String?, label: String)
    fun getCountryListView(): ListView?
    fun canGoBalanceTransfer(): Boolean
}

/*
 * Hosts a balance-transfer flow that swaps a transfer-form fragment and a confirmation fragment in
 * one container, and hands contact picking to a separate forward-message activity. Each fragment
 * gets this activity as its TransferNavigator and drives navigation by calling show and the two
 * can-go setters. Those flags decide where Back and the toolbar Up button lead: first the contact
 * picker, then the transfer form, otherwise the activity closes. A successful result from the
 * picker, under request code 100, ends this activity with RESULT_OK too.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ListView

import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment

class BalanceTransferActivity : AppModeNotifierActivity(), TransferNavigator {
    private var mActivity: Activity? = null
    /**
     * Set by the fragments through the navigator; Back and Up test canGoContactList before this
     * flag, so when both are true the contact list wins.
     */
    private var canGoBalanceTransfer: Boolean = false
    private var canGoContactList: Boolean = false
    private var transferContactListFragment: ContactsFragment? = null
    private var balanceTransferFragment: BalanceTransferFragment? = null
    private var transferConfirmFragment: TransferConfirmFragment? = null
    /**
     * Last amount passed to show, reused when Back or Up reopens the contact picker; a show call
     * with a null amount clears it.
     */
    private var balanceForTransfer: String? = null

    val TAG = BalanceTransferActivity::class.java.canonicalName

    fun isCanGoContactList(): Boolean {
        return canGoContactList
    }

    /**
     * Request code 100 matches the contact-picker launch in show; any other code or a cancelled
     * pick leaves this activity open on its current screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_transfer)
        mActivity = this

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setShowHideAnimationEnabled(false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowHomeEnabled(true)

        supportActionBar?.setTitle(R.string.rates_title)

        // The flow always starts on the transfer form with no amount, contact or note.
        show(BalanceTransferActivity.TransferScreen.TRANSFER, null, null, null, "")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (canGoContactList) {
                show(BalanceTransferActivity.TransferScreen.CONTACT_LIST, balanceForTransfer, null, null, "")
            } else if (canGoBalanceTransfer) {
                show(BalanceTransferActivity.TransferScreen.TRANSFER, null, null, null, "")
            } else {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Follows the same order as the Up handling and returns true for Back, so the activity's
     * default back behaviour does not run; other keys return false.
     */
    override fun processKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (canGoContactList) {
                show(BalanceTransferActivity.TransferScreen.CONTACT_LIST, balanceForTransfer, null, null, "")
            } else if (canGoBalanceTransfer) {
                show(BalanceTransferActivity.TransferScreen.TRANSFER, null, null, null, "")
            } else {
                finish()
            }

            return true
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    override fun setCanGoBalanceTransfer(value: Boolean) {
        this.canGoBalanceTransfer = value
    }

    override fun setCanGoContactList(value: Boolean) {
        this.canGoContactList = value

    }

    /**
     * The amount is stored before branching, so every call, even one passing null, overwrites
     * balanceForTransfer. Each fragment screen is a new instance that replaces whatever the
     * container held, under the same tag.
     */
    override fun show(stackEnum: BalanceTransferActivity.TransferScreen, balanceForTransfer: String?, contact: ZangiContact?, note: String?, label: String) {
        this.balanceForTransfer = balanceForTransfer
        when (stackEnum) {
            TransferScreen.TRANSFER -> {
                balanceTransferFragment = BalanceTransferFragment()
                balanceTransferFragment?.navigator = this
                supportFragmentManager.beginTransaction().replace(R.id.transfer_fragment_contanier, balanceTransferFragment!!, TAG).commit()
            }
            TransferScreen.CONTACT_LIST -> {
                val intent = Intent(this, ForwardMessageActivity::class.java)
                intent.putExtra("balanceForTransfer", balanceForTransfer)
                intent.putExtra("TYP", ForwardMessageFragment.ForwardMode.TRANSFER.ordinal)
                // The currency code comes from the transfer fragment made by the last TRANSFER
                // call; if none exists yet, the extra is null.
                intent.putExtra("currencyCode", balanceTransferFragment?.currencyCode())
                this@BalanceTransferActivity.startActivityForResult(intent, 100)
            }
            TransferScreen.CONFIRM -> {
                transferConfirmFragment = TransferConfirmFragment()
                transferConfirmFragment?.navigator = this
                // Only non-null values are copied, so the confirm fragment keeps its own values
                // for missing fields, while label is always assigned.
                if (balanceForTransfer != null) {
                    transferConfirmFragment?.balance = balanceForTransfer
                }
                if (contact != null) {
                    transferConfirmFragment?.contact = contact
                }
                if (note != null) {
                    transferConfirmFragment?.note = note
                }
                transferConfirmFragment?.label = label
                supportFragmentManager.beginTransaction().replace(R.id.transfer_fragment_contanier, transferConfirmFragment!!, TAG).commit()
            }
        }
    }

    override fun getCountryListView(): ListView? {
        return null
    }

    override fun canGoBalanceTransfer(): Boolean {
        return canGoBalanceTransfer
    }

    enum class TransferScreen {
        TRANSFER,
        CONTACT_LIST,
        CONFIRM
    }
}

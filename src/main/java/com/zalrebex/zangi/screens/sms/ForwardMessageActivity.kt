package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.atomcall.atom.R
import com.zalrebex.zangi.core.utils.AppConstants

/**
 * Hosts the forward screen: messages picked in a chat or shared from another app go to the chats
 * and contacts chosen there. Started with the TYP extra TRANSFER it picks the contact of a balance
 * transfer instead, whose confirmation replaces the list.
 */
class ForwardMessageActivity : AppModeNotifierActivity(), ForwardMessageFragment.FragmentReplacer {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forward_message_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val title = intent.getSerializableExtra(AppConstants.forwardMessageTitleAction) as? Int
        supportActionBar?.setTitle(title ?: R.string.forward_title)
        if (savedInstanceState != null) return

        val fragment = ForwardMessageFragment()
        val transfer = intent.getIntExtra("TYP", ForwardMessageFragment.ForwardMode.FORWARD.ordinal) == ForwardMessageFragment.ForwardMode.TRANSFER.ordinal
        if (transfer) {
            val balance = intent.getStringExtra("balanceForTransfer") ?: ""
            val currency = intent.getStringExtra("currencyCode")
            fragment.setMode(ForwardMessageFragment.ForwardMode.TRANSFER)
            fragment.setSearchText(balance)
            fragment.setMsgInfo(if (currency.isNullOrEmpty()) balance else "$balance $currency")
            fragment.setReplacer(this)
        } else {
            fragment.setMode(ForwardMessageFragment.ForwardMode.FORWARD)
        }
        supportFragmentManager.beginTransaction().replace(R.id.forward_fragment_container, fragment).commit()
    }

    override fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.forward_fragment_container, fragment).addToBackStack(null).commit()
    }
}

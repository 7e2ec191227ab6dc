/*
 * Inflates contact_info_view and creates a ContactInfoPresenter with this activity as its
 * ContactInfoOpener. openContactInfoFragment places a new ContactInfoFragmentView into the
 * frameLayout container, tagged with the class's canonical name.
 */
package com.zalrebex.zangi.screens

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import com.atomcall.atom.R
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.contracts.ContactInfoOpener
import com.zalrebex.zangi.screens.presenters.ContactInfoPresenter

class ContactInfoView : AppCompatActivity(), ContactInfoOpener {

    private val manager: FragmentManager = supportFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_info_view)
        ContactInfoPresenter(this)
    }

    override fun openContactInfoFragment() {
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.frameLayout, ContactInfoFragmentView(), ContactInfoFragmentView::class.java.canonicalName)
        // A plain commit, unlike commitAllowingStateLoss, throws IllegalStateException if the
        // activity's state has already been saved.
        transaction.commit()
    }

}

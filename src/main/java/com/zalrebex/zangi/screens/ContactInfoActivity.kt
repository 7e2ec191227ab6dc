/*
 * Hosts a contact info fragment in an activity whose content view is built in code. onCreate
 * creates a FrameLayout, gives it the root layout id and replaces its contents with a new
 * ContactInfoFragmentView. A weak reference to the activity is kept in the companion, so other
 * code can reach it and pass a conversation to the fragment through setConversation. Back presses
 * and pause transitions check the fragment's opened sub-view first.
 */
package com.zalrebex.zangi.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import java.lang.ref.WeakReference

class ContactInfoActivity : AppModeNotifierActivity() {

    var withoutAnimator = false

    companion object InstanceAccessor {
        /**
         * Weak, so this static slot does not keep a finished activity in memory.
         */
        private var sInstance: WeakReference<ContactInfoActivity> ?= null
        fun getInstance(): WeakReference<ContactInfoActivity> ?= sInstance
    }

    private var frameLayout: FrameLayout ?= null
    /**
     * Assigned only by openContactInfoFragment, so setConversation and the overrides below throw
     * UninitializedPropertyAccessException if they run before onCreate.
     */
    lateinit var fragment : ContactInfoFragmentView

    fun setConversation(conversation: Conversation?) {
        fragment.setConversation(conversation)
    }

    private fun openContactInfoFragment() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        supportFragmentManager.executePendingTransactions()
        fragment = ContactInfoFragmentView()
        fragmentTransaction.replace(R.id.contact_info_activity_root_layout, fragment, ContactInfoFragmentView::class.java.canonicalName)
        // Allowing state loss lets the commit go through after the state is saved, but the change
        // can then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only successful results with this request code reach the fragment; all others go to
            // the superclass alone.
            if (requestCode == 2445) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = WeakReference(this)
        // When the navigator holds a transition source, the default window animation is turned
        // off.
        if (ChatNavigator.transitionSource != null) {
            overridePendingTransition(0, 0)
        }
        frameLayout = FrameLayout(this)

        setContentView(frameLayout)

        // The id has to be set before openContactInfoFragment, because the transaction targets
        // this container id.
        frameLayout?.id = R.id.contact_info_activity_root_layout

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        openContactInfoFragment()

        // The navigator's reference is replaced only when it already holds one.
        if (ChatNavigator.contactInfoActivity != null) {
            ChatNavigator.contactInfoActivity = WeakReference(this)
        }
    }

    override fun onBackPressed() {
        // Back first closes an open sub-view and finishes the activity only when none is open.
        if(fragment.getOpenedSubView()!= null) {
            fragment.closeOpenedSubView()
        } else {
            super.onBackPressed()
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        if(fragment.getOpenedSubView()!= null || withoutAnimator) {
            overridePendingTransition(0, R.anim.empty_anim)
        }
    }

}

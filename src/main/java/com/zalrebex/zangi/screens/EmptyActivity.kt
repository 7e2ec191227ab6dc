/*
 * Hosts a chat screen in a bare full-screen container and decides where the back button leads when
 * the chat is closed. onCreate picks the chat to open from one of three sources, in this order: a
 * conversation left pending in ChatNavigator, an unread-message notification in the intent extras,
 * or a plain jid string extra. Back either pops the fragment back stack or finishes the activity.
 * When it finishes from a chat-only layout, it first opens the home screen if the user is logged
 * in, or the main screen if not.
 */
package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.managers.AuthManager
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.ChatFragment
import java.lang.ref.WeakReference

class EmptyActivity : AppModeNotifierActivity() {
    companion object {
        /**
         * Holds a weak reference to the newest instance, so the static field does not keep a
         * destroyed activity in memory; only this class can reassign it.
         */
        var sInstance : WeakReference<EmptyActivity>? = null
            private set
    }
    override fun onBackPressed() {
        // The chat is not on the back stack: with any entry (the media browser over it), back pops
        // normally. Otherwise the activity always finishes, first opening a home screen when only
        // the chat is showing.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            // The three branches accept a chat as the only fragment, a chat after a fragment
            // tagged "ImageCache", or a chat followed by one other fragment.
            if (supportFragmentManager.fragments.size == 1) {
                if (supportFragmentManager.fragments[0] is ChatFragment) {
                    if (AuthManager.isLoggedIn) {
                        // Any existing home screen is finished before a new one is started, so the
                        // back target is a fresh instance.
                        if (HomeActivity.getInstance() != null) {
                            HomeActivity.getInstance().finish()
                        }
                        val i = Intent(this, HomeActivity::class.java)
                        startActivity(i)
                    } else {
                        val i = Intent(this, MainActivity::class.java)
                        startActivity(i)
                    }
                }
            } else if ((supportFragmentManager.fragments.size == 2 && supportFragmentManager.fragments[0].tag == "ImageCache") && (supportFragmentManager.fragments[1] is ChatFragment)) {
                if (AuthManager.isLoggedIn) {
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance().finish()
                    }
                    val i = Intent(this, HomeActivity::class.java)
                    startActivity(i)
                } else {
                    val i = Intent(this, MainActivity::class.java)
                    startActivity(i)
                }
            } else if (supportFragmentManager.fragments.size == 2 && (supportFragmentManager.fragments[0] is ChatFragment)) {
                if (AuthManager.isLoggedIn) {
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance().finish()
                    }
                    val i = Intent(this, HomeActivity::class.java)
                    startActivity(i)
                } else {
                    val i = Intent(this, MainActivity::class.java)
                    startActivity(i)
                }
            }
            // Runs in every branch with an empty back stack; for a fragment layout matching none
            // of the branches, the activity closes without starting another screen.
            finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.to_top_short, R.anim.to_out_short)
        super.onCreate(savedInstanceState)
        sInstance = WeakReference(this)
        val frameLayout = FrameLayout(this)
        setContentView(frameLayout)
        // The id is set before any openChat call, because each call is given R.id.drawer_layout as
        // the container id.
        frameLayout.id = R.id.drawer_layout

        if (ChatNavigator.conversation != null) {
            ChatNavigator.openChat(ChatNavigator.conversation, this, R.id.drawer_layout)
            // Cleared after use so the pending conversation is opened only once and a later launch
            // falls back to the intent extras.
            ChatNavigator.conversation = null
        }
        else {
            val extras = intent.extras
            val unreadMsgNtfn = extras?.getParcelable<Parcelable>(AppConstants.unreadMsgAction)
            var jid:String? = null
            var msgN:MsgNotification? = null
            // A parcelable of any other type under this key is ignored.
            if (unreadMsgNtfn is MsgNotification)
                msgN = unreadMsgNtfn

            if (extras != null) {
                jid = extras.getString("com.atomcall.atom.c_jid", null)
            }
            // The notification's jid wins over the string extra when both are present.
            if (msgN != null) {
                jid = msgN.jid
            }

            if (jid != null) {
                if (msgN != null) {
                    ChatNavigator.openChat(jid, this, msgN.isGroup, msgN.displayNumber, msgN.displayName, R.id.drawer_layout)
                } else {
                    // Without a notification, the chat opens as non-group with no display number
                    // or name.
                    ChatNavigator.openChat(jid, this, false, null, null, R.id.drawer_layout)
                }
            } else {
                ChatNavigator.openChat(null, this, R.id.drawer_layout)
            }
        }
    }
}

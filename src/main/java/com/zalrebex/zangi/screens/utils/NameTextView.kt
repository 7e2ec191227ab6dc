/*
 * Shows a display name for a phone number or email and refreshes it when contact or profile events
 * arrive. A caller sets number and email, then calls invalidateName, which tries sources in this
 * order: the current user's own label, a stored contact, a fetched or cached profile name, the
 * email, and finally the number with a plus sign. The view listens for CONTACT_LIST_CHANGED and
 * PROFILE_CHANGED only while attached to a window, and reruns invalidateName on each event.
 */
package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.utils.UserSettings.NetworkStateHolder
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.utils.ScreenUtils

class NameTextView(context: Context) : TextView(context) {

    private var extId: Long? = null
    var number: String? = null
    var email: String? = null
    var profile: String? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
            NotificationCenter.EventBus.addObserver(this, {
                invalidateName()
            }, NotificationCenter.EventType.CONTACT_LIST_CHANGED, NotificationCenter.EventType.PROFILE_CHANGED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.EventBus.removeObserver(this)

    }

    fun invalidateName() {
        this.text = ""
        if (number == null) {
            this.text = ""
        }

        if (number == NetworkStateHolder.getCurrentUserNumber()) {
            this.setText(R.string.you)
            return
        }

        val zangiContactService = ZangiEngine.getInstance().getContactService()
        // The email lookup runs only when the number lookup returns null.
        var mContact: ZangiContact? = zangiContactService.getContactByNumber(number) ?: zangiContactService.getContactByEmail(email)
        if (mContact != null) {
            this.text = mContact.name
            extId = mContact.getExtId()

        }

        // Fall back to the profile display name, then to the email or the number
        if (this.text == null || this.text == "") {

            // Each later stage runs only while the text is still empty, so an earlier match wins:
            // a contact named Ann stays Ann even if a profile exists.
            var p = ZangiEngine.getInstance().getProfileService().getProfile(ScreenUtils.formatNumber(number))

            if (p == null) {
                p = ZangiEngine.getInstance().getProfileService().getCachedProfile(ScreenUtils.formatNumber(number))
            }

            if (p != null && !TextUtils.isEmpty(p.displayName)) {
                this.text = p.displayName
            }
        }

        if (this.text == null || this.text == "") {
            if (!TextUtils.isEmpty(email)) {
                this.text = email
            } else if (number != null) {
                this.text = "+" + number
            }

        }
    }

}

/*
 * Shows the stored e-mail address and acts as the view's delegate, so a tap on its verify row
 * starts the registration activity. That activity is started without asking for a result, so
 * nothing comes back to this screen.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity

/**
 * For an account verified by e-mail: shows the address, and the row that verifies a phone number
 * through registration.
 */
class VerifyPhoneNumberFragment : BaseScreenFragment(), ScreenVerifayPhoneNumberFr.VerifayPhoneNumberDelegate {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = ScreenVerifayPhoneNumberFr(inflater.context)
        // Read once when the view is made; a change while the screen is open does not show.
        view.tvEmailValue.text = UserSettings.NetworkStateHolder.getEmail()
        view.setDelegate(this)
        return view
    }

    override fun onVerifayPhoneNumberClick() {
        startActivity(Intent(activity, RegistrationActivity::class.java))
    }
}

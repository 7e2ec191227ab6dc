package com.zalrebex.zangi.managers

import android.app.Activity
import android.content.Intent
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.cache.SessionInfo
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils

/**
 * The signed-in user: a user is logged in while an identity (number and password) is stored.
 * Registration stores it; signing out wipes the settings but the device id and the last number.
 */
object AuthManager {

    private const val USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
    private const val PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b"
    private const val LAST_USERNAME = "LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b"
    private const val UDID = "PHONE_UDID.com.beint.zangi.core.c.b"
    private const val PHONE_NUMBER = "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b"
    private const val COUNTRY_NAME = "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b"
    private const val COUNTRY_ISO = "CURRENT_COUNTRY_ISO"

    private val settings
        get() = ZangiEngine.getInstance().configurationService

    private var registrationStarted = false

    val isLoggedIn: Boolean
        get() = !settings.getString(USERNAME, "").isNullOrEmpty() && !settings.getString(PASSWORD, "").isNullOrEmpty()

    val isAuthorized: Boolean
        get() = isLoggedIn

    /**
     * True until the server has accepted the stored identity once: signalling records each
     * accepted registration under AppConstants.firstLoginSuccessKey.
     */
    var firstLogin: Boolean
        get() = !settings.getBoolean(AppConstants.firstLoginSuccessKey, false)
        set(value) {
            settings.putBoolean(AppConstants.firstLoginSuccessKey, !value, true)
        }

    fun setRegistrationStarted(started: Boolean) {
        registrationStarted = started
    }

    /**
     * Stores what registration learned (the session, the number and its country, the password and
     * the user's virtual networks) and starts the engine with it.
     */
    fun saveRegistrationData(sessionInfo: SessionInfo, userNumber: String?, countryCode: String?, countryName: String?,
                             countryIso: String?, isNewUser: Boolean, ident: String?, virtualNetworks: List<VirtualNetwork>?) {
        MainApplication.commonStorageService?.saveSessionInfo(sessionInfo)
        if (settings.getString(USERNAME, "").isNullOrEmpty()) {
            settings.putString(USERNAME, sessionInfo.title, true)
        }
        settings.putString(PASSWORD, if (ident.isNullOrEmpty()) sessionInfo.iconUrl else ident, true)
        settings.putString(PHONE_NUMBER, userNumber ?: "", true)
        settings.putString(PhoneUtils.COUNTRY_CODE_KEY, PhoneUtils.normalizeNumber(countryCode), true)
        settings.putString(COUNTRY_NAME, countryName ?: "", true)
        settings.putString(COUNTRY_ISO, countryIso ?: "", true)
        settings.putBoolean("IS_FROM_FIRST_LOGIN", true, true)
        firstLogin = true
        if (virtualNetworks != null) {
            ZangiEngine.getInstance().storageService.saveVirtualNetworks(virtualNetworks)
        }
        ZangiEngine.getInstance().start()
    }

    /**
     * Drops the connection, wipes the settings but the device id and the last number, and starts
     * the app anew, which without a stored identity shows registration.
     */
    fun signOut(activity: Activity) {
        val number = settings.getString(USERNAME, "")
        val udid = settings.getString(UDID, null)
        ZangiEngine.getInstance().unregister()
        settings.clear()
        settings.putString(LAST_USERNAME, number, true)
        settings.putString(UDID, udid, true)
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(launch)
        }
        activity.finish()
    }
}

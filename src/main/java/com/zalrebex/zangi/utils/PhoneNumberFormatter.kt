package com.zalrebex.zangi.utils

import android.content.Context
import android.telephony.TelephonyManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.PhoneUtils
import java.util.Locale

/**
 * Which country's rules a phone number is written by: the device's country for laying it out,
 * and the dial code that completes a local number.
 */
class PhoneNumberFormatter private constructor() {

    /** The ISO code ("AM") of the SIM's or network's country, else the device locale's. */
    fun getCountryIso(number: String?): String {
        val tm = MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val iso = tm?.simCountryIso?.takeIf { it.isNotEmpty() } ?: tm?.networkCountryIso?.takeIf { it.isNotEmpty() }
                ?: Locale.getDefault().country
        return iso.toUpperCase(Locale.ENGLISH)
    }

    /** The dial code to complete the number with: the registered country's, or "-1" when none. */
    fun getCountryCode(number: String?): String {
        if (number.isNullOrBlank()) return "-1"
        val code = PhoneUtils.getCountryCode()
        return if (code.isNullOrEmpty()) "-1" else code
    }

    companion object {
        private val instance = PhoneNumberFormatter()

        @JvmStatic
        fun getInstance(): PhoneNumberFormatter = instance
    }
}

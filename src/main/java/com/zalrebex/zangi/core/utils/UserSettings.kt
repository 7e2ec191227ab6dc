package com.zalrebex.zangi.core.utils

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Looper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.http.VirtualNetwork

/**
 * The signed-in user as the screens and services read it: number, e-mail, language, and the
 * virtual network the user calls through, which the screens observe.
 */
object UserSettings {

    @JvmField
    val networkStateHolder = NetworkStateHolder

    fun getUserNumber(): String? = NetworkStateHolder.getUserNumber()

    fun getUsername(): String? = NetworkStateHolder.getUserNumber()

    fun getUserId(): String? = NetworkStateHolder.getUserNumber()

    fun getCurrentUserJid(): String? = NetworkStateHolder.getUserNumber()

    fun getEmail(): String = NetworkStateHolder.getEmail()

    /** Call rates are not shown while the user calls through a virtual network, which pays them. */
    fun isRatesHidden(): Boolean = NetworkStateHolder.virtualNetwork.value != null

    /** The network that pays the calls, named as its calls are; empty when rates are shown. */
    fun ratesHiddenReason(): LiveData<String> = NetworkStateHolder.getNetworkName()

    object NetworkStateHolder {

        private const val EMAIL_KEY = "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b"

        private val networkName = MutableLiveData<String>()

        /** The virtual network joined; setting it also sets the name its calls go out under. */
        @JvmStatic
        val virtualNetwork: MutableLiveData<VirtualNetwork?> by lazy {
            val liveData = object : MutableLiveData<VirtualNetwork?>() {
                override fun setValue(value: VirtualNetwork?) {
                    super.setValue(value)
                    networkName.value = value?.callName ?: ""
                }
            }
            val stored = ZangiEngine.getInstance().storageService.virtualNetworks?.firstOrNull()
            if (Looper.myLooper() == Looper.getMainLooper()) liveData.value = stored else liveData.postValue(stored)
            liveData
        }

        @JvmStatic
        fun getUserNumber(): String? = PhoneUtils.getCurrentNumber()

        @JvmStatic
        fun getNumber(): String? = getUserNumber()

        @JvmStatic
        fun getCurrentUserNumber(): String? = getUserNumber()

        @JvmStatic
        fun getUserJid(): String? = getUserNumber()

        @JvmStatic
        fun getUserId(): String? = getUserNumber()

        @JvmStatic
        fun getEmail(): String = ZangiEngine.getInstance().configurationService.getString(EMAIL_KEY, "") ?: ""

        @JvmStatic
        fun getLanguage(): String =
                ZangiEngine.getInstance().configurationService.getString(AppConstants.languageCodeAction, "default")

        @JvmStatic
        fun isIdentityPhoneOnly(): Boolean = getEmail().isNullOrEmpty()

        @JvmStatic
        fun isOutCallDisabled(): Boolean = !AppConstants.callOutEnabled

        /** The name calls through the virtual network go out under; empty without a network. */
        @JvmStatic
        fun getNetworkName(): LiveData<String> {
            // Loading the stored network also fills in its name.
            virtualNetwork
            return networkName
        }
    }
}

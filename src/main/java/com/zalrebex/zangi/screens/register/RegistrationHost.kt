package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.http.VirtualNetwork

/**
 * What the registration screens ask of the activity that hosts them (RegistrationActivity): the
 * identity being registered, the flow's flags, the toolbar and the step shown next.
 */
interface RegistrationHost {
    var isPasswordManuallyMode: Boolean
    val isNewUser: Boolean
    val forgotBtnClickToBack: Boolean
    var password: String?
    var userNumber: String?
    var countryCode: String?
    var countryIso: String?
    var countryName: String?

    fun forgotBtnClickToBack(backToForgotPage: Boolean?)
    fun setIsAutoPinSuccessful(autoPinSuccessful: Boolean?)
    fun getIsForgetPassword(): Boolean
    fun setIsForgetPassword(isForgetPassword: Boolean)
    fun setIsGeneratedPassword(isGeneratedPassword: Boolean)
    fun setIsNewUser(newUser: Boolean?)
    fun getSignInWithPassword(): Boolean?
    fun setSignInWithPassword(signInWithPassword: Boolean)
    fun getUserEmail(): String
    fun setUserEmail(userEmail: String?)
    fun setVirtualNetworkList(virtualNetworkList: List<VirtualNetwork>?)
    fun getUserID(): String?
    fun goBackTo(stackEnum: RegistrationActivity.StackEnum): Boolean
    fun setTitle(titleId: Int)
    fun setBackIconVisibility(visibility: Boolean?)
    fun setToolbarVisibility(visible: Boolean)
    fun show(stackEnum: RegistrationActivity.StackEnum)
    fun gettingStartedEnded()
}

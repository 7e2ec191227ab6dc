/*
 * Collects and checks the account password during registration, then passes it to the hosting
 * registration activity for a login step. onCreateView builds the screen UI, binds its widgets to
 * fields, and attaches listeners. From then on the continue button and the keyboard's Done action
 * both go through validateAndSubmitPassword. The forgot-password link and the change-number label
 * both clear the stored registration values, then move the activity to another step. The change
 * label's text records whether the flow came from email or phone, and its click handler reads that
 * text back to choose the return path.
 */
package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ui.EnterPasswordScreenUI
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.ViewUtils

class EnterPasswordFragment : BaseScreenFragment() {
    private var passwordEditText: EditText? = null
    private var continueButton: TextView? = null
    private var forgotPasswordView: View? = null
    private var registrationActivity: RegistrationActivity? = null
    private var changeNumberView: TextView? = null
    private var screenUi: EnterPasswordScreenUI? = null
    private var fadeAnimation: Animation? = null

    /**
     * Writes null under both keys with the flag set to true, so the saved registration progress
     * and kill-timer time are dropped before the flow leaves this screen.
     */
    fun clearStoredRegistration() {
        NotificationHelper.getInstance().getConfigurationService().putString("REGISTRATION_OBJACT", null, true)
        NotificationHelper.getInstance().getConfigurationService().putString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Returns null when the fragment is detached or its activity is finishing, so callers using ?.
     * skip navigation during teardown. The cast requires the host to be a RegistrationActivity.
     */
    fun getRegistrationHost(): RegistrationHost? {
        return if (activity != null && activity!!.isFinishing.not()) activity as RegistrationActivity else null
    }

    /**
     * Reloads the title, hint, button text and change label from resources so they follow the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getRegistrationHost()?.setTitle(R.string.title_enter_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        continueButton?.text = getString(R.string.continue_txt)
        // Must match the rule in onCreateView, because the click listener picks email or phone by
        // comparing this label with the change_email string.
        if((registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL)
                || (registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.ENTER_PIN_FOR_EMAIL)) {
            changeNumberView?.text = getString(R.string.change_email)
        } else {
            changeNumberView?.text = getString(R.string.change_number)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.info(logTag, "onCreateView")
        // Kept separately from getRegistrationHost because the flow-state checks and onEmailSignIn
        // are reached through this reference, which has no finishing check.
        registrationActivity = activity as RegistrationActivity?
        var screenUi: EnterPasswordScreenUI? = null
        val currentDirectionState = LayoutDirectionManager.isRtl()
        // Falls back to the application context when the fragment has none yet. Both branches pass
        // the current RTL state, so the layout is built in the right direction.
        if (context != null) {
            screenUi = EnterPasswordScreenUI(context!!, currentDirectionState)
        } else {
            screenUi = EnterPasswordScreenUI(MainApplication.getMainContext()!!, currentDirectionState)
        }
        this.screenUi = screenUi
        val ui = this.screenUi

        getRegistrationHost()?.setTitle(R.string.title_enter_password)
        getRegistrationHost()?.setToolbarVisibility(true)
        getRegistrationHost()?.setBackIconVisibility(true)
        // Fades from 20% to full opacity over 250 ms. No repeat count is set, so REVERSE has no
        // effect and the fade plays once when the button is first shown.
        fadeAnimation = AlphaAnimation(0.2f, 1f)
        fadeAnimation?.duration = 250
        fadeAnimation?.interpolator = AccelerateInterpolator()
        fadeAnimation?.repeatMode = Animation.REVERSE

        passwordEditText = ui?.passwordEditText
        ViewUtils.prepareEditText(passwordEditText)
        // The field is prepared and reset before listeners are attached, so the text watcher does
        // not fire on that reset.
        ViewUtils.resetEditText(passwordEditText)
        passwordEditText?.setOnEditorActionListener(editorActionListener)
        continueButton = ui?.continueBtn
        changeNumberView = ui?.changeNumber

        if((registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL)
                || (registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.ENTER_PIN_FOR_EMAIL)) {
            changeNumberView?.text = context?.resources?.getString(R.string.change_email)
        } else {
            changeNumberView?.text = context?.resources?.getString(R.string.change_number)
        }

        changeNumberView?.setOnClickListener(changeNumberClickListener)

        ViewUtils.setButtonColors(continueButton, MainApplication.getMainContext(), R.color.app_main_color, R.color.app_main_color_transparent_50)
        // Starts masked. The checkbox then toggles visibility on the same field without clearing
        // its text.
        ViewUtils.setPasswordVisible(passwordEditText, false)
        ui?.showPasswordCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            ViewUtils.setPasswordVisible(passwordEditText, isChecked)
        }
        passwordEditText?.addTextChangedListener(passwordTextWatcher)
        forgotPasswordView = ui?.forgotPassword

        continueButton?.setOnClickListener {
            // toString on a null Editable would give the text "null", but the field is always set
            // from the UI above before the button can be tapped.
            val password = passwordEditText?.text.toString()
            validateAndSubmitPassword(password)
        }
        continueButton?.startAnimation(fadeAnimation)

        forgotPasswordView?.setOnClickListener {
            navigateByPasswordMode()
        }

        return ui
    }

    override fun onResume() {
        super.onResume()
        showKeyboard(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // On every layout pass, sets the view's vertical position to its heightView value. The !!
        // throws if heightView is null.
        screenUi?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            screenUi?.y = screenUi?.heightView!!.toFloat()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /// private
    private val logTag = EnterPasswordFragment::class.java.canonicalName
    private val passwordTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            // Enables continue only from six characters up, so 5 characters leave it disabled and
            // 6 enable it. The Done key bypasses this state, so validateAndSubmitPassword repeats
            // the length check.
            continueButton?.isEnabled = s.length >= 6
        }
    }
    /**
     * Manual mode goes to the reset-password step. A false value marks the forgot action and
     * returns to the PIN code step. A null host or null mode does nothing beyond clearing storage.
     */
    private fun navigateByPasswordMode() {
        clearStoredRegistration()
        if (getRegistrationHost()?.isPasswordManuallyMode == true) {
            getRegistrationHost()?.show(RegistrationActivity.StackEnum.RESET_PASSWORD)
        } else if (getRegistrationHost()?.isPasswordManuallyMode == false) {
            getRegistrationHost()?.forgotBtnClickToBack(true)
            getRegistrationHost()?.show(RegistrationActivity.StackEnum.PIN_CODE)
        }
    }

    private fun validateAndSubmitPassword(password: String) {
        // Contacts are enabled before any check, so a rejected password still leaves them enabled.
        ContactsManager.setEnabled(true)
        // Checks run in order and only the first failure is reported. For example, "ab cd" while
        // offline shows the not-connected dialog, not the spaces toast.
        if (!isNetworkConnected()) {
            showDialogByResId(R.string.not_connected)
            return
        } else if (password.isEmpty()) {
            showDialogByResId(R.string.please_enter_your_password)
        } else if (ScreenUtils.hasNoSpaces(password).not()) {
            showToastRes(R.string.space_in_password)
        } else if (password.length < 6) {
            val positiveButtonOnClickListener = DialogInterface.OnClickListener { dialog, which ->
                navigateByPasswordMode()
            }
            val negativeButtonOnClickListener = DialogInterface.OnClickListener { dialog, which ->
                showKeyboard(passwordEditText)
            }
            if (activity != null && !activity!!.isFinishing) {
                DialogUtils.showConfirmDialog(activity, R.string.invalid_passweord, R.string.password_not_correct, R.string.button_try_again,
                        R.string.forgot_pass_btn, negativeButtonOnClickListener, positiveButtonOnClickListener, false)
            }
            return
        } else {
            hideKeyboard(passwordEditText)
            // The password and the non-generated flag are set on the host before it shows the
            // login step, which runs with these values.
            getRegistrationHost()?.password = password
            getRegistrationHost()?.setIsGeneratedPassword(false)
            getRegistrationHost()?.show(RegistrationActivity.StackEnum.LOGIN_BY_PASSWORD)
        }
    }

    /**
     * Only IME_ACTION_DONE is consumed. Other actions return false so the system handles them as
     * usual.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                val id = v.id
                onEditorActionForId(id)
                true
            }
            else -> false
        }
    }

    /**
     * The parameter is the view id, not the action id. Only the password field submits.
     */
    private fun onEditorActionForId(actionId: Int) {
        when (actionId) {
            R.id.password_edit_text -> {
                val password = passwordEditText?.text.toString()
                validateAndSubmitPassword(password)
            }
        }
    }

    private val changeNumberClickListener = View.OnClickListener {
        clearStoredRegistration()
        // Compares the displayed label with the current locale string. This only works because
        // onConfigurationChanged reloads the label whenever resources change.
        if(changeNumberView?.text == getString(R.string.change_email)) {
            registrationActivity?.onEmailSignIn(RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL)
        } else {
            registrationActivity?.onEmailSignIn(RegistrationActivity.RegistrationFlowState.BACK_TO_PHONE)
        }
    }
}

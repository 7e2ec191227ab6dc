/*
 * Screen where the user sets or changes an account password during registration. onCreateView
 * builds a CreatePasswordScreenUI, picks the title from the stored session, and wires both fields
 * to one text watcher and one editor-action listener. The watcher keeps the continue button
 * enabled only while both fields hold at least six characters. The IME Next action moves focus to
 * the confirmation field, and Done there, like the button, runs savePassword. savePassword checks
 * connectivity and the input in a fixed order, stores the password on the registration host and
 * picks the next screen from the host's forgotten-password and new-user flags.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ui.CreatePasswordScreenUI
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.ViewUtils

class CreatePasswordFragment : BaseScreenFragment() {

    private var titleView: TextView? = null
    private var passwordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null
    private var continueButton: TextView? = null
    private var passwordScreenUi: CreatePasswordScreenUI? = null
    /**
     * Taken from the hosting activity in onCreateView; getRegistrationHost throws while it is
     * still null, so the host must not be used before the view is created.
     */
    private var registrationActivity: RegistrationActivity? = null
    private val logTag = CreatePasswordFragment::class.java.canonicalName

    /**
     * One watcher serves both fields, so a change in either re-checks both: 6 and 5 characters
     * keep the button disabled, 6 and 6 enable it. Only length is checked here; matching and
     * content are checked in savePassword.
     */
    private val passwordWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            val password = passwordEditText!!.text.toString()
            val confirmPassword = confirmPasswordEditText!!.text.toString()
            continueButton!!.isEnabled = password.length >= 6 && confirmPassword.length >= 6
        }
    }


    // A stored session whose count is not 1 means a password already exists.
    private fun updateTitle() {
        // Phone number saved at sign-up, or an empty string when none is stored.
        val number = getSettingsStore().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        val countryPrefix = PhoneUtils.getCountryCode()
        // Sessions are looked up by the bare number when identity is phone-only, and otherwise by
        // the country prefix joined directly to the number.
        val session = if (UserSettings.networkStateHolder.isIdentityPhoneOnly()) {
            MainApplication.commonStorageService?.getSessionInfo(number)
        } else {
            MainApplication.commonStorageService?.getSessionInfo(countryPrefix + number)
        }
        if (session != null && session.count != 1) {
            titleView?.setText(R.string.my_account_change_password_title)

        } else {
            titleView?.setText(R.string.my_account_set_password_title)
        }
    }

    /**
     * Done on the confirmation field submits; Done from any other field is consumed but does
     * nothing.
     */
    private fun onConfirmEditorAction(id: Int) {
        if (id == R.id.password_confirm_edit_text) {
            val password = passwordEditText!!.text.toString()
            val confirmPassword = confirmPasswordEditText!!.text.toString()
            savePassword(password, confirmPassword)
        }
    }

    /**
     * Next on the first field moves focus and the keyboard to the confirmation field; from any
     * other field it is consumed without effect.
     */
    private fun onPasswordEditorAction(id: Int) {
        if (id == R.id.password_edit_text) {
            focusAndShowKeyboard(confirmPasswordEditText)
        }
    }

    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView, i: Int, keyEvent: KeyEvent?): Boolean {
            // Returning true for Next and Done marks the action as handled, so the IME's default
            // behaviour does not also run; any other action returns false and keeps the default.
            return when (i) {
                EditorInfo.IME_ACTION_NEXT -> {
                    onPasswordEditorAction(textView.id)
                    true
                }

                EditorInfo.IME_ACTION_DONE -> {
                    onConfirmEditorAction(textView.id)
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Non-null cast of the activity captured in onCreateView, so calling this earlier throws.
     */
    fun getRegistrationHost(): RegistrationHost {
        return registrationActivity!!
    }

    /**
     * Title, hints and button text are read from resources again, so they follow the new
     * configuration without rebuilding the view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getRegistrationHost().setTitle(R.string.title_create_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        confirmPasswordEditText?.hint = getString(R.string.confirm_password_text_fild)
        continueButton?.text = getString(R.string.continue_txt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.logInfo(logTag, "onCreateView")

        // Falls back to the application context when the fragment has no context yet.
        passwordScreenUi = if (context != null) CreatePasswordScreenUI(context!!) else CreatePasswordScreenUI(MainApplication.appContext!!)
        val ui = passwordScreenUi
        registrationActivity = activity as RegistrationActivity?
        getRegistrationHost().setTitle(R.string.title_create_password)
        getRegistrationHost().setToolbarVisibility(true)
        getRegistrationHost().setBackIconVisibility(true)

        titleView = ui?.titleText
        // Called only after titleView is assigned; before that, there would be no view to set.
        updateTitle()

        passwordEditText = ui?.passwordEditText
        confirmPasswordEditText = ui?.confirmPassword

        ViewUtils.prepareEditText(passwordEditText)
        ViewUtils.prepareEditText(confirmPasswordEditText)
        ViewUtils.resetEditText(passwordEditText)
        ViewUtils.resetEditText(confirmPasswordEditText)

        ViewUtils.setEditTextEnabled(passwordEditText, false)
        ViewUtils.setEditTextEnabled(confirmPasswordEditText, false)
        passwordEditText?.setOnEditorActionListener(editorActionListener)
        confirmPasswordEditText?.setOnEditorActionListener(editorActionListener)
        continueButton = ui?.continueBtn

        ViewUtils.setButtonColors(continueButton, registrationActivity, R.color.app_main_color, R.color.app_main_color_transparent_50)

        // The flow state is reset to NONE only while the activity is alive and not finishing.
        if (registrationActivity != null && !registrationActivity!!.isFinishing) {
            registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.NONE
        }

        continueButton?.setOnClickListener(View.OnClickListener {
            // Reads the fields directly, so a click works from whatever is typed; savePassword
            // does all the checking.
            val password = passwordEditText?.text.toString()
            val confirmPassword = confirmPasswordEditText?.text.toString()
            savePassword(password, confirmPassword)
        })

        // Watchers are attached last. The fields are reset above before continueButton is
        // assigned, and the watcher dereferences continueButton with !!, so attaching earlier
        // could fail on set-up changes.
        passwordEditText!!.addTextChangedListener(passwordWatcher)
        confirmPasswordEditText?.addTextChangedListener(passwordWatcher)
        return ui
    }

    override fun onResume() {
        super.onResume()
        // Focus returns to the first field each time the screen comes back to the foreground.
        focusAndShowKeyboard(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On every layout change, the screen's vertical position is set to its heightView value.
        passwordScreenUi?.addOnLayoutChangeListener(object :View.OnLayoutChangeListener{
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if(passwordScreenUi != null) {
                    passwordScreenUi?.y = passwordScreenUi?.heightView?.toFloat()!!
                }
            }
        })
    }

    /**
     * Checks run in order and only the first failure is reported: no network, empty password,
     * under six characters, empty confirmation, mismatch, then ScreenUtils.isValidPassword. For
     * example, "abc" while offline shows only the not-connected dialog.
     */
    private fun savePassword(password: String, confirmPassword: String) {
        // Runs on every attempt, before validation and even when validation fails.
        ContactsManager.updateContacts(true)
        if (!isNetworkConnected) {
            showDialogByResId(R.string.not_connected)
        } else if (password.isEmpty()) {
            showToastRes(R.string.please_enter_password)
        } else if (password.length < 6) {
            showToastRes(R.string.password_not_correct)
        } else if (confirmPassword.isEmpty()) {
            showToastRes(R.string.confirm_password)
        } else if (password != confirmPassword) {
            showToastRes(R.string.password_do_not_match)
        } else if (!ScreenUtils.isValidPassword(password)) {
            showToastRes(R.string.space_in_password)
        } else {
            // The host keeps the typed password for later screens, and its generated-password flag
            // is cleared.
            getRegistrationHost().password = password
            getRegistrationHost().setIsGeneratedPassword(false)
            // The forgotten-password flag is cleared before moving on, so it applies only once. A
            // new user then goes to REGISTER_USER and an existing one to PIN_CODE; without the
            // flag the next screen is SET_PASSWORD.
            if (getRegistrationHost().getIsForgetPassword()) {
                getRegistrationHost().setIsForgetPassword(false)
                if (getRegistrationHost().isNewUser)
                    getRegistrationHost().show(RegistrationActivity.StackEnum.REGISTER_USER)
                else
                    getRegistrationHost().show(RegistrationActivity.StackEnum.PIN_CODE)
            } else {
                getRegistrationHost().show(RegistrationActivity.StackEnum.SET_PASSWORD)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Runs the first sign-in step of registration, where the user picks email or phone, enters an
 * identifier and a country, and has it checked by the account service. onCreateView builds the
 * EnterUserIdUI, wires its views in bindUi and opens on the email/phone chooser through
 * resetToSignIn. The email and phone buttons switch to showEmailStep or showPhoneStep and record
 * the chosen step in the activity's regCurrentScreenEnum, which later branches read. Country data
 * comes from the location service, the country picker result or a typed dial code, and all three
 * paths end in applyCountry, which sets countryIso, dialCode and countrySelected. Continue leads
 * to checkPhoneNumber, which normalizes and validates the input, calls checkNumberV3 or
 * checkNumber, and then opens the next screen, shows the approve-number dialog or goes through
 * sendEmailCode.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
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
import com.zalrebex.zangi.core.call.AccountService
import com.zalrebex.zangi.core.model.data.CountryRecord
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.ContactsApi
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ui.EnterUserIdUI
import com.zalrebex.zangi.screens.utils.CountryPickerActivity
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.google.gson.Gson

import java.util.regex.Matcher

import org.jsoup.helper.StringUtil

/**
 * The fragment is its own click listener, so one onClick handles the email, phone and continue
 * buttons that bindUi registers.
 */
class EnterUserIdFragment : BaseScreenFragment(), View.OnClickListener {

    /**
     * Set by casting the host activity in onCreateView. Until then it is null, so every comparison
     * of its flow state with EMAIL or BACK_TO_EMAIL is false and the phone branches are taken.
     */
    private var registrationActivity: RegistrationActivity? = null
    /**
     * Both flags are read only in onCreateView, so they must be set before the view is created.
     * Phone is checked first, so if both flags are true the phone step wins.
     */
    private var startOnPhone = false
    private var startOnEmail = false
    /**
     * Copied into the email field only when it is non-empty and not numeric, and into the phone
     * field only when it has no '@'. Both button handlers clear it before switching steps.
     */
    private var prefilledUserId: String? = null

    private var phoneNumberField: EditText? = null
    private var countryCodeField: EditText? = null
    private var countryNameView: TextView? = null
    /**
     * Written only by applyCountry, and only when a country record was found. Continue checks the
     * number at once only when both this and dialCode are non-empty.
     */
    private var countryIso: String? = null
    /**
     * Set only when applyCountry runs with keepCode false, which happens for location results and
     * picker results. A dial code typed by hand never sets it, so continue then goes through
     * fetchLocationAndContinue.
     */
    private var dialCode: String? = null
    private var continueButton: TextView? = null
    /**
     * Recomputed on every applyCountry call. It is also true with no country while the flow state
     * is EMAIL, because the email step does not need a country.
     */
    private var countrySelected = false
    private var phoneValid = false

    private var titleView: TextView? = null
    private var subtitleView: TextView? = null

    private var emailField: EditText? = null
    private var emailButton: TextView? = null
    private var phoneButton: TextView? = null

    /**
     * One shared instance is started on whichever buttons become visible, so the chooser buttons
     * and the continue button fade in the same way.
     */
    private var fadeAnimation: AlphaAnimation? = null
    private var userIdUi: EnterUserIdUI? = null

    private val tag = EnterUserIdFragment::class.java.canonicalName

    /**
     * Opens CountryPickerActivity inside BaseFragmentActivity with COUNTRY_LIST_REQUEST_CODE. The
     * chosen country comes back through onActivityResult, which matches that same request code.
     */
    private val countryClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            startActivityWithFragment(
                    CountryPickerActivity::class.java, BaseFragmentActivity::class.java,
                    Intent(AppConstants.countryItemClickAction)
                            .putExtra(AppConstants.afterCountryItemClickAction, 0),
                    BaseFragmentActivity.COUNTRY_LIST_REQUEST_CODE
            )
        }
    }

    /**
     * Starts true and becomes false once the user edits the code field, picks a country, or a
     * location result has been applied. A slow location response then cannot overwrite a country
     * the user already chose.
     */
    private var shouldFetchLocation = true

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // The phone and email fields share this watcher. The result is true when the edited
            // text or the phone field is non-empty, so text in the email field alone also counts.
            phoneValid = s.length > 0 || phoneNumberField?.text?.length ?: 0 > 0
            updateContinueButton()
        }
    }

    /**
     * Looks up the country for each dial code the user types, on a background executor, and
     * applies it to the name view.
     */
    private val countryCodeWatcher = object : TextWatcher {
        // Holds the previous lookup. cancel(false) lets a running doInBackground finish, but
        // AsyncTask then calls onCancelled instead of onPostExecute, so only the newest typed code
        // updates the UI.
        private var lookupTask: AsyncTask<*, *, *>? = null

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Any edit made while the watcher is attached stops later location results from being
            // applied. applyCountry detaches the watcher before it writes the field, so its own
            // writes do not count.
            shouldFetchLocation = false
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            lookupCountry(s)
        }

        private fun lookupCountry(editable: Editable) {
            if (lookupTask != null && !lookupTask!!.isCancelled) {
                lookupTask!!.cancel(false)
            }
            lookupTask = object : AsyncTask<Editable, Void, CountryRecord>() {
                // True whenever the text parses as a number, even if no country matches it. It is
                // passed to applyCountry as keepCode, so the typed digits are not replaced. For
                // example, "999" with no match clears the name but keeps "999".
                private var hasCountry = false

                override fun doInBackground(vararg params: Editable): CountryRecord? {
                    var country: CountryRecord? = null
                    if (params.isNotEmpty()) {
                        // The -1 fallback marks text that is not a number. Together with the empty
                        // check, this sends empty or non-numeric input to the branch with no
                        // country that clears the code.
                        val index = StringUtils.parseInt(params[0].toString(), -1)
                        if (params[0].isNotEmpty() && index != -1) {
                            val store = MainApplication.commonStorageService
                            val countries = store?.getCountriesByCode(params[0].toString().toInt())
                            if (countries != null && countries.isNotEmpty()) {
                                // Several countries can share one dial code; the first one the
                                // store returns is used.
                                country = countries[0]
                            }
                            hasCountry = true
                        } else {
                            hasCountry = false
                        }
                    } else {
                        hasCountry = false
                    }
                    return country
                }

                override fun onPostExecute(country: CountryRecord?) {
                    super.onPostExecute(country)
                    // The host's countryIso changes only when a country was found. applyCountry
                    // still runs with null so that the name view falls back to the choose-country
                    // text.
                    if (null != country) {
                        getRegistrationHost()?.countryIso = country.getIso()
                    }
                    applyCountry(country, hasCountry)
                }
            }.executeOnExecutor(MainApplication.getExecutor(), editable)
        }
    }

    /**
     * NEXT on the code field moves focus to the phone field, and DONE on the phone field submits.
     * Any other action returns false so the keyboard's default handling still runs.
     */
    private val editorActionListener = TextView.OnEditorActionListener { textView, actionId, _ ->
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> handleCountryCodeFocus(textView.id)
            EditorInfo.IME_ACTION_DONE -> handleEditorAction(textView.id)
            else -> return@OnEditorActionListener false
        }
        true
    }

    fun getRegistrationService(): AccountService {
        return getAccountService()
    }

    private fun applyContinueButtonColor() {
        val activity = activity
        // Skips styling when the fragment is detached or the activity is finishing, because
        // setButtonColors needs a live activity for its colors.
        if (null != activity && !activity.isFinishing) {
            ViewUtils.setButtonColors(continueButton, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)
        }
    }

    /**
     * When the code field is hidden (the email step or the chooser), only phoneValid counts. In
     * the phone step a country must also be selected: a typed number with an unmatched code leaves
     * the button disabled.
     */
    private fun updateContinueButton() {
        if (countryCodeField != null && countryCodeField!!.visibility == View.GONE) {
            continueButton?.isEnabled = phoneValid
        } else {
            continueButton?.isEnabled = countrySelected && phoneValid
        }
    }

    /**
     * Requests the device location. The result is applied only if shouldFetchLocation is still
     * true when the response arrives, and then the flag is cleared so the result is applied at
     * most once.
     */
    private fun getLocation() {
        getRegistrationService().getLocation(object : AsyncCallback {
            override fun onPreExecute(): Any? {
                Logger.info(tag, "REGISTRATION getLocation() onPreExecute")
                return null
            }

            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                Logger.info(tag, "REGISTRATION getLocation() onPostExecute")
                if (shouldFetchLocation) {
                    handleLocationResult(result as ServiceResult<Map<String, String>>?)
                    shouldFetchLocation = false
                }
                return null
            }
        })
    }

    /**
     * Handles DONE from the phone field only. It submits when both the code and the number are
     * non-empty and the fragment is attached, and it skips the network and countryIso checks that
     * the continue button makes.
     */
    private fun handleEditorAction(viewId: Int) {
        if (viewId == R.id.user_id) {
            val countryCodeLength = (countryCodeField?.text?.toString() ?: "null").length
            if (countryCodeLength != 0 && (phoneNumberField?.text?.toString() ?: "null").length != 0) {
                val activity = activity
                if (null != activity) {
                    checkPhoneNumber(
                            countryCodeField?.text?.toString() ?: "null",
                            phoneNumberField?.text?.toString() ?: "null",
                            emailField?.text?.toString() ?: "null",
                            countryNameView?.text?.toString() ?: "null",
                            countryIso)
                }
            }
        }
    }

    /**
     * Returns null when the fragment is detached or the activity is finishing, so every host call
     * through ?. becomes a no-op then. An attached activity that is not a RegistrationActivity
     * makes the cast throw.
     */
    fun getRegistrationHost(): RegistrationHost? {
        var host: RegistrationHost? = null
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            host = activity as RegistrationActivity
        }
        return host
    }

    /**
     * Continue uses this when countryIso or dialCode is still missing. It fills the country from
     * the location only if the code field is empty, then runs the same email/phone check that
     * onClick runs. A response without a body closes the progress dialog and shows a server error.
     */
    fun fetchLocationAndContinue() {
        getRegistrationService().getLocation(object : AsyncCallback {
            override fun onPreExecute(): Any? {
                return null
            }

            override fun onPostExecute(o: ServiceResult<*>?): Any? {
                val result = o as ServiceResult<Map<String, String>>
                if (result.body != null) {
                    if (TextUtils.isEmpty(countryCodeField?.text)) {
                        handleLocationResult(result)
                    }
                    // Both EMAIL and BACK_TO_EMAIL count as the email step here, as they do in
                    // onClick, validateNumber and the checkNumberV3 callback.
                    val inEmailState = registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.EMAIL || registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL
                    if (inEmailState && isValidEmail(emailField?.text?.toString() ?: "null")) {
                        checkPhoneNumber(countryCodeField?.text?.toString() ?: "null", null, emailField?.text?.toString()
                                ?: "null", countryNameView?.text?.toString() ?: "null", countryIso)
                    } else if (inEmailState) {
                        DialogUtils.showAlert(registrationActivity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
                    } else {
                        checkPhoneNumber(countryCodeField?.text?.toString() ?: "null", phoneNumberField?.text?.toString()
                                ?: "null", null, countryNameView?.text?.toString() ?: "null", countryIso)
                    }
                } else {
                    val activity = activity
                    if (activity != null && !activity.isFinishing) {
                        ProgressDialogHelper.dismiss()
                    }
                    showDialogByResId(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    /**
     * Hides the chooser buttons and all phone inputs, shows the email field with its title texts,
     * and fades in continue.
     */
    fun showEmailStep() {
        getRegistrationHost()?.setBackIconVisibility(true)
        emailButton?.visibility = View.GONE
        phoneButton?.visibility = View.GONE
        phoneNumberField?.visibility = View.GONE
        countryCodeField?.visibility = View.GONE
        countryNameView?.visibility = View.GONE

        titleView?.text = context?.resources?.getString(R.string.your_email)
        subtitleView?.text = context?.resources?.getString(R.string.confirm_email)
        emailField?.visibility = View.VISIBLE

        // jsoup's isNumeric is true for text made only of digits, so a prefill such as "5551234"
        // is treated as a phone number and left out of the email field.
        if (!TextUtils.isEmpty(prefilledUserId) && !StringUtil.isNumeric(prefilledUserId)) {
            emailField?.setText(prefilledUserId)
        }

        focusAndShowKeyboard(emailField)
        continueButton?.visibility = View.VISIBLE
        continueButton?.startAnimation(fadeAnimation)
    }

    /**
     * Shows the phone number, code and country name views, hides the email field and the chooser
     * buttons, focuses the phone field and fades in continue.
     */
    fun showPhoneStep() {
        getRegistrationHost()?.setBackIconVisibility(true)
        titleView?.text = context?.resources?.getString(R.string.your_phone)
        subtitleView?.text = context?.resources?.getString(R.string.confirm_country)

        emailButton?.visibility = View.GONE
        phoneButton?.visibility = View.GONE
        phoneNumberField?.visibility = View.VISIBLE
        focusAndShowKeyboard(phoneNumberField)

        val userId = prefilledUserId
        if (!TextUtils.isEmpty(userId) && !userId!!.contains("@")) {
            phoneNumberField?.setText(prefilledUserId)
        }

        countryCodeField?.visibility = View.VISIBLE
        countryNameView?.visibility = View.VISIBLE
        emailField?.visibility = View.GONE

        continueButton?.visibility = View.VISIBLE
        continueButton?.startAnimation(fadeAnimation)
    }

    /**
     * Returns to the chooser: clears and hides both input fields, hides continue, shows the two
     * chooser buttons with the fade, and closes the keyboard.
     */
    fun resetToSignIn() {
        getRegistrationHost()?.setBackIconVisibility(false)

        continueButton?.visibility = View.GONE
        countryNameView?.visibility = View.GONE
        phoneNumberField?.setText("")
        phoneNumberField?.visibility = View.GONE
        countryCodeField?.visibility = View.GONE
        emailField?.setText("")
        emailField?.visibility = View.GONE

        titleView?.text = context?.resources?.getString(R.string.sign_in)
        subtitleView?.text = context?.resources?.getString(R.string.sub_title_email_registration)

        emailButton?.visibility = View.VISIBLE
        phoneButton?.visibility = View.VISIBLE

        phoneButton?.startAnimation(fadeAnimation)
        emailButton?.startAnimation(fadeAnimation)

        hideKeyboardForView(phoneNumberField)
    }

    /**
     * Uses find(), so the input passes if the pattern matches anywhere in it, unless the pattern
     * is anchored.
     */
    fun isValidEmail(emailStr: String): Boolean {
        val matcher: Matcher = AppConstants.emailPattern.matcher(emailStr)
        return matcher.find()
    }

    fun setPrefilledUserId(userId: String?) {
        prefilledUserId = userId
    }

    /**
     * Handles the country picker result. If the intent has no country extra, the country saved
     * under ACTIVE_COUNTRY_ISO in settings is used instead. keepCode is false, so the dial code
     * field is overwritten with the chosen country's code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Logger.debug(tag, "onActivityResult")
        if (requestCode == BaseFragmentActivity.COUNTRY_LIST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Stops a location response that is still pending from replacing the country the user
            // just picked.
            shouldFetchLocation = false
            var country: CountryRecord? = intent?.getSerializableExtra("com.atomcall.atom.active_country_new") as CountryRecord?
            if (null == country) {
                val iso = getSettingsStore().getString("ACTIVE_COUNTRY_ISO", "")
                val store = MainApplication.commonStorageService
                country = store?.getCountry(iso)
            }
            if (null != country) {
                getRegistrationHost()?.countryIso = country.getIso()
            }
            applyCountry(country, false)
        }
    }

    /**
     * The chooser buttons record the flow state before showing their step, because later branches
     * and validateNumber read that state instead of checking which fields are visible.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_email -> {
                setPrefilledUserId(null)
                registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.EMAIL
                showEmailStep()
            }
            R.id.btn_phone -> {
                registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.PHONE
                setPrefilledUserId(null)
                showPhoneStep()
            }
            R.id.continue_btn -> {
                // When there is no network, only a toast is shown and nothing is requested.
                if (isNetworkConnected()) {
                    // Both values come from applyCountry through the location or the picker. A
                    // code typed by hand sets only countryIso, so that case also goes through
                    // fetchLocationAndContinue.
                    if (!TextUtils.isEmpty(countryIso) && !TextUtils.isEmpty(dialCode)) {
                        if (registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.EMAIL || registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL) {
                            if (isValidEmail(emailField?.text?.toString() ?: "null")) {
                                checkPhoneNumber(countryCodeField?.text?.toString() ?: "null", null, emailField?.text?.toString()
                                        ?: "null", countryNameView?.text?.toString() ?: "null", countryIso)
                            } else {
                                DialogUtils.showAlert(registrationActivity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
                            }
                        } else {
                            checkPhoneNumber(countryCodeField?.text?.toString() ?: "null", phoneNumberField?.text?.toString()
                                    ?: "null", null, countryNameView?.text?.toString() ?: "null", countryIso)
                        }
                    } else {
                        fetchLocationAndContinue()
                    }
                } else {
                    showToastRes(R.string.not_connected)
                }
            }
        }
    }

    /**
     * Re-applies the localized texts after a configuration change. It resets the country name to
     * the choose-country placeholder even if a country is already selected, and fetches the
     * location again if none has been applied yet.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        super.onConfigurationChanged(configuration)
        getRegistrationHost()?.setTitle(R.string.title_enter_user_id)
        countryNameView?.setText(R.string.choose_country)
        countryCodeField?.hint = getString(R.string.code)
        phoneNumberField?.hint = getString(R.string.enter_phone_number)
        continueButton?.text = getString(R.string.continue_txt)
        if (shouldFetchLocation) {
            getLocation()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        // Falls back to the application context when the fragment has no context yet.
        userIdUi = if (context != null) EnterUserIdUI(context!!) else EnterUserIdUI(MainApplication.getMainContext())
        getRegistrationHost()?.setTitle(R.string.title_enter_user_id)
        getRegistrationHost()?.setToolbarVisibility(true)
        getRegistrationHost()?.setBackIconVisibility(false)
        // Must be set before resetToSignIn and the start-step branches below, which read and write
        // regCurrentScreenEnum through it.
        registrationActivity = activity as RegistrationActivity?

        fadeAnimation = AlphaAnimation(0.2f, 1f).apply {
            duration = 250L
            interpolator = AccelerateInterpolator()
            // With the default repeat count of zero the fade plays once, from 0.2 to full opacity
            // in 250 ms, so REVERSE has no visible effect.
            repeatMode = Animation.REVERSE
        }

        // bindUi must run before resetToSignIn, because resetToSignIn and the steps after it act
        // on the views that bindUi stores in the fields.
        bindUi(userIdUi!!)
        this.resetToSignIn()

        val settingsStore = getSettingsStore()
        // When this settings flag is set, a stored number is copied into the phone field and then
        // cleared in the same arguments bundle, so it is used only once.
        if (settingsStore.getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
            val userNumber = NotificationHelper.getInstance().audioPlayer.getArguments().getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            if (userNumber != null) {
                phoneNumberField?.setText(userNumber)
                NotificationHelper.getInstance().audioPlayer.getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            }
        }

        if (shouldFetchLocation) {
            getLocation()
        }

        // Marks registration as not complete each time this screen is created.
        settingsStore.putBoolean("isPassedAllRegistrationPages", false, true)

        // Without either start flag, the view stays on the chooser that resetToSignIn set up.
        if (startOnPhone) {
            registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.PHONE
            showPhoneStep()
        } else if (startOnEmail) {
            registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.EMAIL
            showEmailStep()
        }

        // The EnterUserIdUI instance itself is the fragment's root view.
        return userIdUi
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // After every layout pass the UI's y position is set to its own heightView value.
        userIdUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (userIdUi != null) {
                    userIdUi?.y = userIdUi?.heightView!!.toFloat()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Puts focus and the keyboard on the phone field on each resume.
        focusAndShowKeyboard(phoneNumberField)
    }

    fun setStartOnEmail(value: Boolean) {
        startOnEmail = value
    }

    fun setStartOnPhone(value: Boolean) {
        startOnPhone = value
    }

    /**
     * Only the country code field moves focus to the phone number field; NEXT from other views
     * does nothing.
     */
    private fun handleCountryCodeFocus(viewId: Int?) {
        if (viewId != null && viewId == R.id.country_code) {
            focusAndShowKeyboard(phoneNumberField)
        }
    }

    private fun bindUi(ui: EnterUserIdUI) {
        countryNameView = ui.countryName
        ViewUtils.enableMarquee(countryNameView)
        countryNameView?.setOnClickListener(countryClickListener)
        // Restores a country name the host kept from an earlier pass through this screen.
        if (getRegistrationHost()?.countryName != null && getRegistrationHost()?.countryName?.isEmpty() == false && countryNameView != null) {
            countryNameView?.text = getRegistrationHost()?.countryName
        }

        countryCodeField = ui.countryCode
        // The watcher is attached before any text is written, so later writes must go through
        // applyCountry, which detaches it first.
        countryCodeField?.addTextChangedListener(countryCodeWatcher)

        phoneNumberField = ui.userId

        countryCodeField?.setOnEditorActionListener(editorActionListener)
        phoneNumberField?.setOnEditorActionListener(editorActionListener)
        phoneNumberField?.addTextChangedListener(textWatcher)

        // Gives the phone field focus on first display.
        phoneNumberField?.requestFocus()

        titleView = ui.tvTitle
        subtitleView = ui.tvSubTitle

        emailField = ui.enterUserEmail
        // The email field shares the phone field's watcher, so typing an email updates phoneValid
        // and the continue button.
        emailField?.addTextChangedListener(textWatcher)

        emailButton = ui.emailBtn
        phoneButton = ui.phoneNumberBtn

        continueButton = ui.continueBtn

        // The fragment's own onClick serves all three buttons.
        applyContinueButtonColor()
        continueButton?.setOnClickListener(this)
        emailButton?.setOnClickListener(this)
        phoneButton?.setOnClickListener(this)
    }

    /**
     * Reads the ISO code under "countryCode" in the response body. For a body {"countryCode":
     * "AM"} the host's countryIso becomes "AM", and the store's record for it is applied with
     * keepCode false, which writes its dial code. A missing key or a null host leaves everything
     * as it was.
     */
    private fun handleLocationResult(result: ServiceResult<Map<String, String>>?) {
        if (result != null && result.body != null) {
            val countryIso = result.body!!["countryCode"]
            if (countryIso != null && getRegistrationHost() != null) {
                getRegistrationHost()?.countryIso = countryIso
                val store = MainApplication.commonStorageService
                val countryByIso = store?.getCountry(countryIso)
                applyCountry(countryByIso, false)
            }
        }
    }

    /**
     * Applies a looked-up country to the views and fields. keepCode true (from a typed code)
     * leaves the code field and dialCode alone. keepCode false rewrites the code, or clears it
     * when country is null.
     */
    private fun applyCountry(country: CountryRecord?, keepCode: Boolean) {
        // The watcher is detached so that filling in the code does not start another lookup
        countryCodeField?.removeTextChangedListener(countryCodeWatcher)

        if (country != null) {
            countryIso = country.getIso()
            countryNameView?.text = country.getName()
            if (!keepCode) {
                // The country's numeric code is formatted by ScreenUtils and stored as dialCode,
                // which then satisfies the continue button's check.
                dialCode = ScreenUtils.formatCountryCode(country.getCode().toString())
                countryCodeField?.setText(String.format("%s", dialCode))
                focusAndShowKeyboard(phoneNumberField)
            }
        } else {
            countryNameView?.setText(R.string.choose_country)
            if (!keepCode) {
                countryCodeField?.setText("")
            }
        }

        countryCodeField?.addTextChangedListener(countryCodeWatcher)
        // Recomputed after every lookup, so a typed code with no match disables continue in the
        // phone step again.
        countrySelected = country != null || registrationActivity?.regCurrentScreenEnum == RegistrationActivity.RegistrationFlowState.EMAIL
        updateContinueButton()
    }

    /**
     * prefix is the code field text and number is the phone text, or null in the email step.
     * country is the ISO and countryName is the visible name that is passed on to the host on
     * success.
     */
    private fun checkPhoneNumber(prefix: String?, number: String?, email: String?, countryName: String?, country: String?) {
        var phone = number
        var prefix1: String? = prefix
        // Switches ContactsManager into registration mode before any request is made.
        ContactsManager.setRegistrationMode(true)

        // Fragment.getResources throws IllegalStateException when the fragment is detached. The
        // progress text then falls back to empty instead of failing.
        val progressTextString = try {
            resources.getString(R.string.progress_text_check_number)
        } catch (exception: IllegalStateException) {
            Logger.error(tag, exception.message)
            ""
        } catch (e: Resources.NotFoundException) {
            Logger.error(tag, e.message)
            ""
        }

        if (null != registrationActivity) {
            val activity = registrationActivity
            if (activity != null && !activity.isFinishing) {
                ProgressDialogHelper.show(registrationActivity, "", progressTextString, true)
            }
        }

        System.currentTimeMillis()
        try {
            // Long.valueOf drops leading zeros: "0091234" becomes "91234". Non-numeric or empty
            // input throws, and both values become null. In the email step an empty code gives
            // prefix null, which validateNumber still accepts there.
            prefix1 = java.lang.Long.valueOf(prefix1).toString()
            phone = if (phone != null) {
                java.lang.Long.valueOf(phone).toString()
            } else null
        } catch (exception: NumberFormatException) {
            prefix1 = null
            phone = null
        }

        // When validation fails, validateNumber has already shown a toast, so the else branch at
        // the end only closes the progress dialog.
        if (validateNumber(phone, prefix1)) {
            if (isNetworkConnected()) {
                hideKeyboardForView(phoneNumberField)
                if (AppConstants.useCheckNumberV3) {
                    // The V3 check takes the email as well. A body of "INVALID" rejects the
                    // number. A body of "true" sets the host's sign-in-with-password flag, and any
                    // other body clears it.
                    getRegistrationService().checkNumberV3(phone, email, prefix1, object : AsyncCallback {
                        override fun onPreExecute(): Any? {
                            val activity = activity
                            if (activity != null && !activity.isFinishing) {
                                ProgressDialogHelper.show(activity, "", progressTextString, true)
                            }
                            Logger.info(tag, "REGISTRATION onPreExecute")
                            return null
                        }

                        override fun onPostExecute(result: ServiceResult<*>?): Any? {
                            if (result != null) {
                                if (result.isOk) {
                                    if (result.body as String? == "INVALID") {
                                        val activity = activity
                                        if (activity != null && !activity.isFinishing) {
                                            ProgressDialogHelper.dismiss()
                                        }
                                        showToastRes(R.string.invalid_number_new)
                                    } else {
                                        val isNewUser = result.body as String? == "true"
                                        getRegistrationHost()?.countryName = countryName
                                        getRegistrationHost()?.setSignInWithPassword(isNewUser)
                                        // In the phone step the approve-number dialog is shown and
                                        // the method returns early. Only the email step goes on to
                                        // sendEmailCode below.
                                        if (registrationActivity?.regCurrentScreenEnum != RegistrationActivity.RegistrationFlowState.EMAIL && registrationActivity?.regCurrentScreenEnum != RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL) {
                                            val signInWithPassword = getRegistrationHost()?.getSignInWithPassword()
                                            if (signInWithPassword != null) {
                                                showApproveNumberDialog(prefix1, phone, signInWithPassword)
                                            }
                                            val activity = activity
                                            if (activity == null || !activity.isFinishing) {
                                                ProgressDialogHelper.dismiss()
                                            }
                                            Logger.info(tag, "REGISTRATION onPostExecute")
                                            return null
                                        }
                                        val signInWithPassword = getRegistrationHost()?.getSignInWithPassword()
                                        if (signInWithPassword != null) {
                                            // The progress dialog stays open here; sendEmailCode
                                            // closes it when its own work ends.
                                            sendEmailCode(email, countryIso, dialCode, signInWithPassword)
                                        }
                                    }
                                } else {
                                    val activity = activity
                                    if (activity != null && !activity.isFinishing) {
                                        ProgressDialogHelper.dismiss()
                                    }
                                    showToastRes(R.string.not_connected_server_error)
                                }
                            } else if (registrationActivity != null) {
                                val activity = registrationActivity
                                if (activity != null && !activity.isFinishing) {
                                    ProgressDialogHelper.dismiss()
                                }
                            }
                            Logger.info(tag, "REGISTRATION onPostExecute")
                            return null
                        }
                    })
                } else {
                    // In the older check, a body of "NONE" marks a new user. Sign-in with password
                    // is true only when the stored session info for prefix + phone exists and its
                    // count is 0. For "374" and "91234" the key is "37491234".
                    getRegistrationService().checkNumber(phone, prefix1, object : AsyncCallback {
                        override fun onPreExecute(): Any? {
                            val progressText = try {
                                resources.getString(R.string.progress_text_check_number)
                            } catch (exception: IllegalStateException) {
                                Logger.error(tag, exception.message)
                                ""
                            } catch (e: Resources.NotFoundException) {
                                Logger.error(tag, e.message)
                                ""
                            }
                            val activity = activity
                            if (activity != null && !activity.isFinishing) {
                                ProgressDialogHelper.show(activity, "", progressText, true)
                                Logger.info(tag, "REGISTRATION onPreExecute")
                            }
                            return null
                        }

                        override fun onPostExecute(o: ServiceResult<*>): Any? {
                            if (o.isOk) {
                                if (o.body as String? == "INVALID") {
                                    showToastRes(R.string.invalid_number_new)
                                } else {
                                    val isNewUser = o.body as String? == "NONE"
                                    getRegistrationHost()?.setIsNewUser(isNewUser)
                                    getRegistrationHost()?.countryName = countryName
                                    val signInWithPassword = MainApplication.commonStorageService?.getSessionInfo(prefix1 + phone)?.count == 0
                                    getRegistrationHost()?.setSignInWithPassword(signInWithPassword)
                                    // New users confirm their number in the dialog first. Existing
                                    // users go straight to the enter-password or generate-password
                                    // screen.
                                    if (isNewUser) {
                                        showApproveNumberDialog(prefix1, phone, getRegistrationHost()?.getSignInWithPassword()!!)
                                    } else {
                                        openRegistrationScreen(if (getRegistrationHost()?.getSignInWithPassword() == true) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN else RegistrationActivity.StackEnum.GENERATE_PASSWORD, prefix1, phone, "")
                                    }
                                }
                            } else {
                                showToastRes(R.string.not_connected_server_error)
                            }
                            val activity = activity
                            if (activity != null && !activity.isFinishing) {
                                ProgressDialogHelper.dismiss()
                            }
                            Logger.info(tag, "REGISTRATION onPostExecute")
                            return null
                        }
                    })
                }
            } else {
                // The network check is repeated here because the keyboard's DONE path reaches this
                // method without the check that onClick makes.
                val activity = registrationActivity
                if (activity != null && !activity.isFinishing) {
                    ProgressDialogHelper.dismiss()
                }
                showToastRes(R.string.not_connected)
            }
        } else {
            val activity = registrationActivity
            if (activity != null && !activity.isFinishing) {
                ProgressDialogHelper.dismiss()
            }
        }
    }

    /**
     * Returns true without any checks in the email states. In the phone step it needs a non-empty
     * number that ScreenUtils accepts, a non-empty code, and a non-empty PhoneUtils.formatNumber
     * result. Each failure shows its own toast.
     */
    private fun validateNumber(number: String?, userCountryCode: String?): Boolean {
        if (registrationActivity?.regCurrentScreenEnum != RegistrationActivity.RegistrationFlowState.EMAIL) {
            if (registrationActivity?.regCurrentScreenEnum != RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL) {
                if (!TextUtils.isEmpty(number) && ScreenUtils.isValidNumber(number)) {
                    if (TextUtils.isEmpty(userCountryCode)) {
                        showToastRes(R.string.choose_country_to_join)
                        return false
                    } else if (TextUtils.isEmpty(PhoneUtils.formatNumber(number, userCountryCode, false))) {
                        showToastRes(R.string.invalid_number_new)
                        return false
                    }
                } else {
                    showToastRes(R.string.invalid_number_new)
                    return false
                }
            }
        }
        return true
    }

    /**
     * Confirm sets the flow state to BACK_TO_PHONE and opens the password screen for this number.
     * Edit puts focus and the keyboard back on the phone field. Nothing is shown when the fragment
     * is detached or the activity is finishing.
     */
    private fun showApproveNumberDialog(prefix: String?, phone: String?, signInWithPassword: Boolean) {
        // For prefix "374" and number "91234", the message shows "37491234".
        val message = java.lang.String.format(resources.getString(R.string.send_pin_code), prefix + phone)
        val confirmListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.BACK_TO_PHONE
                openRegistrationScreen(
                        if (signInWithPassword) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN else RegistrationActivity.StackEnum.GENERATE_PASSWORD,
                        prefix, phone, "")
            }
        }
        val editListener = DialogInterface.OnClickListener { _, _ -> focusAndShowKeyboard(phoneNumberField) }
        val activity = activity ?: return
        if (!activity.isFinishing) {
            DialogUtils.showConfirmDialog(activity,
                    R.string.approve_number,
                    message,
                    R.string.confirm,
                    R.string.edit_number,
                    confirmListener,
                    editListener,
                    false)
        }
    }

    /**
     * Returns at once, leaving the progress dialog open, when number is null or empty. Without
     * password sign-in it calls checkEmail off the main thread. With password sign-in it opens the
     * enter-password screen directly.
     */
    private fun sendEmailCode(number: String?, userCountryCode: String?, email: String?, signInWithPassword: Boolean) {
        if (number == null || number.isEmpty()) return
        if (!signInWithPassword) {
            object : AsyncTask<Void, Void, ServiceResult<String>>() {
                override fun doInBackground(vararg params: Void): ServiceResult<String> {
                    return ContactsApi.getInstance().checkEmail(number, userCountryCode, false)
                }

                override fun onPostExecute(result: ServiceResult<String>?) {
                    super.onPostExecute(result)
                    ProgressDialogHelper.dismiss()
                    if (result != null && result.isOk) {
                        // On success the flow state becomes BACK_TO_EMAIL and a RegistrationObject
                        // built from the host's fields is saved as JSON with Gson. The stored
                        // timer value is cleared before the next screen opens.
                        registrationActivity?.forgotBtnClickToBack(false)
                        registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL
                        val entity = RegistrationObject(getRegistrationHost()?.userNumber, number, getRegistrationHost()?.getUserID(), email, getRegistrationHost()?.countryIso,
                                getRegistrationHost()?.isNewUser, getRegistrationHost()?.countryName)
                        val data = Gson().toJson(entity)
                        NotificationHelper.getInstance().getConfigurationService().putString("REGISTRATION_OBJACT", data, true)
                        NotificationHelper.getInstance().getConfigurationService().putString("KILL_TIMER_TIME", null, true)
                        // This branch runs only when signInWithPassword is false, so the condition
                        // always selects GENERATE_PASSWORD.
                        openRegistrationScreen(if (signInWithPassword) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN else RegistrationActivity.StackEnum.GENERATE_PASSWORD,
                                email, "", number)
                    } else if (result != null && !result.isOk) {
                        val activity = activity
                        if (null != activity && !activity.isFinishing) {
                            DialogUtils.showAlert(activity, result.message, false)
                        }
                    } else {
                        showDialogByResId(R.string.not_connected_server_error)
                    }
                }
            }.executeOnExecutor(MainApplication.getExecutor())
        } else {
            // The password path makes no request: it sets the flow state and opens the
            // enter-password screen, then closes the progress dialog.
            registrationActivity?.regCurrentScreenEnum = RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL
            openRegistrationScreen(RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN,
                    email, "", number)
            activity.let {
                if (it != null && !it.isFinishing) {
                    ProgressDialogHelper.dismiss()
                }
            }
        }

    }

    /**
     * Does nothing until registrationActivity has been set. The host's countryCode is overwritten
     * only by a non-null value, while userNumber and the email are always replaced before the
     * requested screen is shown.
     */
    private fun openRegistrationScreen(stackEnum: RegistrationActivity.StackEnum, countryCode: String?, userNumber: String?, userEmail: String?) {
        if (null != registrationActivity) {
            if (countryCode != null) {
                getRegistrationHost()?.countryCode = countryCode
            }
            getRegistrationHost()?.userNumber = userNumber
            getRegistrationHost()?.setUserEmail(userEmail)
            getRegistrationHost()?.show(stackEnum)
        }
    }

    /**
     * Only delegates to the base class; the view fields set in bindUi are not cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}

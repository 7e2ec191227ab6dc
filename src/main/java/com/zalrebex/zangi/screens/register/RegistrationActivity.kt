/*
 * Drives the sign-in and registration flow. Each screen or server step is named by a StackEnum
 * value, and show() either swaps a fragment into registration_fragment_container under that name
 * on the back stack, or runs the matching request. Fragments read and write the shared state
 * (number, country, email, password, mode flags) through the RegistrationHost overrides, then call
 * show() to move on. Server calls go through AccountService with an AsyncCallback whose onResult
 * picks the next StackEnum. Successful logins pass through saveInfoAndStartEngine, which stores
 * the session in the background and then leads to the permission, profile or finish step.
 * regCurrentScreenEnum and the stored REGISTRATION_OBJACT JSON steer onBackPressed and where
 * onCreate resumes.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.atomcall.atom.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.actions.ActivityNavigation
import com.zalrebex.zangi.core.call.AccountService
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.LoginResultItem
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.cache.SessionInfo
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.managers.AuthManager
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Arrays
import java.util.Locale
import java.util.UUID

class RegistrationActivity : AbstractZangiActivity(), RegistrationHost {
    /**
     * Log tag used by every Logger call in this activity.
     */
    private val TAG = RegistrationActivity::class.java.canonicalName
    //modes
    override var isPasswordManuallyMode = false
    /**
     * Written by fragments through setIsForgetPassword and read back through getIsForgetPassword;
     * nothing in this activity branches on it.
     */
    private var isForgetPassword = false
    /**
     * Holds the value given to setSignInWithPassword, forced to true when
     * AppConstants.FORCE_SIGN_IN_WITH_PASSWORD is set. RESET_PASSWORD uses it to choose between
     * CREATE_PASSWORD_SCREEN and GENERATE_PASSWORD.
     */
    private var mIsSignInWithPassword = false
    /**
     * Set by GENERATE_PASSWORD. saveInfoAndStartEngine turns it into the session count: 1 for a
     * generated password, 0 otherwise.
     */
    private var mIsGeneratedPassword = false
    /**
     * Read in GENERATE_PASSWORD, where true registers the user through REGISTER_USER and false
     * goes to PIN_CODE. It is also passed on to AuthManager.saveRegistrationData.
     */
    private var mIsNewUser = false
    override val isNewUser: Boolean
        get() = mIsNewUser
    private var mIsAutoPinSuccessful = false
    /**
     * When true while the sub-state is BACK_TO_EMAIL, showing PIN_CODE moves the sub-state to
     * ENTER_PIN_FOR_EMAIL, so back from the PIN screen returns to the email step.
     */
    private var isBackForgotPage = false
    override val forgotBtnClickToBack: Boolean
        get() = isBackForgotPage
    /**
     * Either the password the user typed or the one GENERATE_PASSWORD made. It is sent by
     * loginByPassword and setPasswordV3, and by registerLogin unless
     * AppConstants.USE_IDENTITY_PASSWORD selects the stored identity value instead.
     */
    override var password: String? = null
    /**
     * For phone sign-in this is the number without the country code, which getUserID prepends.
     * After an email login it is replaced with the number returned by the server.
     */
    override var userNumber: String? = null
    override var countryCode: String? = null
    override var countryIso: String? = null
    override var countryName: String? = null

    /**
     * Empty means not yet known, and getUserEmail then falls back to UserSettings. Once it is
     * non-empty, getUserID returns userNumber alone instead of joining it with countryCode.
     */
    private var mUserEmail: String = ""

    /**
     * Sub-state of the user-ID screen, checked by onBackPressed before any back-stack logic. The
     * setter ignores null, so callers can pass an optional value without clearing the current
     * state.
     */
    var regCurrentScreenEnum: RegistrationFlowState? = RegistrationFlowState.NONE
        set(value) {
            if (value != null) {
                field = value
            }
        }
    /**
     * Computed once in init. When true, onCreate opens GETTING_STARTED_SCREEN whatever the intent
     * asked for. After the permission checks, the flow then goes to ADD_PROFILE_SCREEN instead of
     * finishing.
     */
    private var mIsGettingStartedEnable = false
    /**
     * Only the latest save task is kept. A new saveInfoAndStartEngine call cancels the previous
     * one with cancel(false), so it is not interrupted if it is already running.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null
    /**
     * Set by fragments or from a login response, where it is replaced only by a non-empty list. It
     * is stored by AuthManager.saveRegistrationData.
     */
    private var virtualNetworkList: List<VirtualNetwork>? = null

    /**
     * Kept so onBackPressed can switch the EnterUserIdFragment already shown between its email and
     * phone steps instead of recreating it.
     */
    private var enterUserIDFragment: EnterUserIdFragment? = null

    /**
     * Replaced with a new EnterPinFragment each time PIN_CODE is shown.
     */
    private var pinFragment: EnterPinFragment? = null

    /**
     * Runs when the instance is constructed. The GETTING_STARTED_IS_ENDED flag written by
     * gettingStartedEnded therefore only affects activity instances created afterwards.
     */
    init {
        mIsGettingStartedEnable = AppConstants.GETTING_STARTED_ENABLED && !ZangiEngine.getInstance().configurationService.getBoolean("GETTING_STARTED_IS_ENDED", false)
    }

    /**
     * Sub-states of the user-ID screen. EMAIL and PHONE are the entry steps, BACK_TO_EMAIL and
     * BACK_TO_PHONE say which step back should reopen, and ENTER_PIN_FOR_EMAIL marks a PIN screen
     * reached from the email step.
     */
    enum class RegistrationFlowState {
        NONE, EMAIL, PHONE, BACK_TO_EMAIL, BACK_TO_PHONE, ENTER_PIN_FOR_EMAIL
    }

    /**
     * Each value is either a fragment screen, whose name is its fragment tag and back-stack entry
     * name, or a step that show() performs and that chains to another value.
     */
    enum class StackEnum {
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK,
        STORAGE_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        AUTO_PIN_SUCCESS_SCREEN,
        ADD_PROFILE_SCREEN,
        FINISH_ACTIVITY_WITH_RESULT,
        SET_PASSWORD,
        LOGIN_BY_PASSWORD
    }

    /**
     * Parses the REGISTRATION_OBJACT JSON from configurationService on every access. It returns
     * null when the key is absent or empty, or when it holds the text "null", which is the same
     * test onCreate uses to resume at PIN_CODE.
     */
    private val registrationObjact: RegistrationObject?
        get() {
            var res: RegistrationObject? = null
            val json = ZangiEngine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
            if (!TextUtils.isEmpty(json) && json != "null") {
                res = Gson().fromJson(json, RegistrationObject::class.java)
            }
            return res
        }

    /**
     * Looked up from the engine on each access instead of being cached in a field.
     */
    private val registrationService: AccountService
        get() = ZangiEngine.getInstance().accountService

    override fun forgotBtnClickToBack(backToForgotPage: Boolean?) {
        isBackForgotPage = backToForgotPage!!
    }

    fun getIsAutoPinSuccessful(): Boolean? {
        return mIsAutoPinSuccessful
    }

    override fun setIsAutoPinSuccessful(autoPinSuccessful: Boolean?) {
        if (autoPinSuccessful != null) {
            mIsAutoPinSuccessful = autoPinSuccessful
        }
    }

    override fun getIsForgetPassword(): Boolean {
        return isForgetPassword
    }

    override fun setIsForgetPassword(isForgetPassword: Boolean) {
        this.isForgetPassword = isForgetPassword
    }

    fun getIsGeneratedPassword(): Boolean {
        return mIsGeneratedPassword
    }

    override fun setIsGeneratedPassword(isGeneratedPassword: Boolean) {
        mIsGeneratedPassword = isGeneratedPassword
    }

    override fun setIsNewUser(newUser: Boolean?) {
        mIsNewUser = newUser!!
    }

    override fun getSignInWithPassword(): Boolean? {
        return mIsSignInWithPassword
    }

    /**
     * With AppConstants.FORCE_SIGN_IN_WITH_PASSWORD true, the flag ends up true even when false is
     * passed.
     */
    override fun setSignInWithPassword(signInWithPassword: Boolean) {
        mIsSignInWithPassword = signInWithPassword || AppConstants.FORCE_SIGN_IN_WITH_PASSWORD
    }

    /**
     * Loads the saved email lazily. If UserSettings also gives an empty value, the field stays
     * empty and the next call asks again.
     */
    override fun getUserEmail(): String {
        if (TextUtils.isEmpty(mUserEmail)) {
            mUserEmail = UserSettings.getEmail()
        }
        return mUserEmail
    }

    override fun setUserEmail(userEmail: String?) {
        if (userEmail != null) {
            mUserEmail = userEmail
        }
    }

    fun getVirtualNetworkList(): List<VirtualNetwork>? {
        return virtualNetworkList
    }

    override fun setVirtualNetworkList(virtualNetworkList: List<VirtualNetwork>?) {
        this.virtualNetworkList = virtualNetworkList
    }

    /**
     * Phone users get country code and number joined: countryCode "374" and userNumber "91123456"
     * give "37491123456". When an email is known, only userNumber is returned. A null field
     * appears as the text "null" inside the template.
     */
    override fun getUserID(): String? {
        return if (getUserEmail().isEmpty()) "$countryCode$userNumber" else userNumber
    }

    /**
     * Pops the entries above the named one and keeps it (flag 0). popBackStack is asynchronous, so
     * the count returned is taken before the pop has run.
     */
    override fun goBackTo(stackEnum: StackEnum): Boolean {
        supportFragmentManager.popBackStack(stackEnum.name, 0)
        return supportFragmentManager.backStackEntryCount > 1
    }

    /**
     * Overwrites the resume data with null. Because registrationObjact and onCreate treat null as
     * absent, the next start no longer jumps to PIN_CODE.
     */
    private fun deleteKillAppData() {
        ZangiEngine.getInstance().configurationService.putString("REGISTRATION_OBJACT", null, true)
        ZangiEngine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Order matters: the user-ID sub-states are handled before the back stack. EMAIL and PHONE
     * reset the fragment to its sign-in view without popping. ENTER_PIN_FOR_EMAIL pops the PIN
     * screen and reopens the email step. BACK_TO_EMAIL and BACK_TO_PHONE reopen their step,
     * creating the fragment from saved registration data if none is held.
     */
    override fun onBackPressed() {
        if (regCurrentScreenEnum == RegistrationFlowState.EMAIL || regCurrentScreenEnum == RegistrationFlowState.PHONE) {
            enterUserIDFragment?.resetToSignIn()
            regCurrentScreenEnum = RegistrationFlowState.NONE
        } else if (regCurrentScreenEnum == RegistrationFlowState.ENTER_PIN_FOR_EMAIL) {
            super.onBackPressed()
            regCurrentScreenEnum = RegistrationFlowState.BACK_TO_EMAIL
            enterUserIDFragment?.showEmailStep()
        } else if (regCurrentScreenEnum == RegistrationFlowState.BACK_TO_EMAIL) {
            regCurrentScreenEnum = RegistrationFlowState.EMAIL
            if (enterUserIDFragment == null) {
                showEnterUserIDFragment(false, true, registrationObjact?.email)
            } else {
                enterUserIDFragment?.setStartOnPhone(false)
                enterUserIDFragment?.setStartOnEmail(false)
                super.onBackPressed()
                enterUserIDFragment?.showEmailStep()
            }
        } else if (regCurrentScreenEnum == RegistrationFlowState.BACK_TO_PHONE) {
            regCurrentScreenEnum = RegistrationFlowState.PHONE
            if (enterUserIDFragment == null) {
                showEnterUserIDFragment(true, false, registrationObjact?.phoneNumber)
            } else {
                super.onBackPressed()
                enterUserIDFragment?.setStartOnPhone(false)
                enterUserIDFragment?.setStartOnEmail(false)
                enterUserIDFragment?.showPhoneStep()
            }
        } else if (!back()) {
            if (isPasswordManuallyMode) {
                finish()
            } else {
                AbstractZangiActivity.goToBackground()
            }
        } else if (supportFragmentManager.backStackEntryCount > 2) {
            val f = supportFragmentManager.findFragmentByTag("PIN_CODE")
            if (f != null) {
                if (f.isVisible()) {
                    super.onBackPressed()
                } else {
                    AbstractZangiActivity.goToBackground()
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
        // Runs after every branch, so any saved PIN resume data is dropped as soon as the user
        // goes back.
        deleteKillAppData()
    }

    /**
     * True when popping would still leave a screen. Each show() screen adds one entry, so the
     * first screen alone gives a count of 1 and false.
     */
    fun back(): Boolean {
        return supportFragmentManager.backStackEntryCount > 1
    }

    override fun setTitle(titleId: Int) {
        if (supportActionBar != null) {
            getSupportActionBar()!!.setTitle(titleId)
        }
    }

    override fun setBackIconVisibility(visibility: Boolean?) {
        val actionbar = supportActionBar
        if (visibility != null) {
            if (actionbar != null) {
                getSupportActionBar()!!.setDisplayHomeAsUpEnabled(visibility)
            }
        }
    }

    override fun setToolbarVisibility(visible: Boolean) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (visible) {
                actionBar.show()
            } else {
                actionBar.hide()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait; devices that isTablet reports as large or xlarge keep
        // free rotation.
        if (!isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        setContentView(R.layout.registration_activity)

        // On Lollipop and later the separate toolbar shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val shadow = findViewById<View>(R.id.toolbar_shadow)
            shadow?.visibility = View.GONE
        }

        // Below KitKat the window is set to resize when the soft keyboard opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val window = window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        // The layout's toolbar becomes the action bar, with an up arrow that onOptionsItemSelected
        // routes to onBackPressed.
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        if (supportActionBar != null) {
            getSupportActionBar()!!.setShowHideAnimationEnabled(true)
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
            getSupportActionBar()!!.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back))
        }
        // Started before the first show(), so the service is running when the first screen or step
        // issues a request.
        registrationService.start()
        var item: StackEnum? = null
        val intent = intent
        if (intent != null) {
            // The intent may name the first screen; if it names none, ENTER_USER_ID is used below.
            item = intent.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY) as StackEnum?
            val isPasswordManuallyMode = intent.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false)
            // Manual-password mode fills the ID from the stored phone number and the current
            // country code, and forces password sign-in. Back from the first screen then finishes
            // the activity instead of backgrounding the app.
            if (isPasswordManuallyMode) {
                val countryCode = PhoneUtils.getCountryCode()
                val userNumber = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
                this.countryCode = countryCode
                this.userNumber = userNumber
                setSignInWithPassword(true)
            }
            this.isPasswordManuallyMode = isPasswordManuallyMode
        }
        // This must run before the REGISTRATION_OBJACT check below. Otherwise saved resume data
        // would send a reset request to PIN_CODE before show(RESET_PASSWORD) could clear it.
        if (item == StackEnum.RESET_PASSWORD) {
            deleteKillAppData()
        }
        var currentScreenEnum = item ?: StackEnum.ENTER_USER_ID
        // The getting-started screen overrides whatever screen the intent named.
        if (mIsGettingStartedEnable) currentScreenEnum = StackEnum.GETTING_STARTED_SCREEN
        // Saved registration data means the PIN step has to be resumed
        val json = ZangiEngine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        // Saved registration data takes priority over the chosen screen and resumes at PIN_CODE.
        if (!TextUtils.isEmpty(json) && json != "null") {
            show(StackEnum.PIN_CODE)
        } else {
            show(currentScreenEnum)
        }
    }

    /**
     * Fragment cases replace the container and add an entry named after the enum. They commit with
     * commitAllowingStateLoss, so a call from an async callback after state is saved does not
     * throw. Step cases run a request or call show() again with the next value.
     */
    override fun show(stackEnum: StackEnum) {
        when (stackEnum) {
            StackEnum.GETTING_STARTED_SCREEN -> {
                val gettingStartedScreen = GettingStartedFragment()
                // Clears the launcher badge count when the getting-started screen opens.
                ShortcutBadger.applyCount(this, 0)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, gettingStartedScreen, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            StackEnum.ENTER_USER_ID -> {
                enterUserIDFragment = EnterUserIdFragment()
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, enterUserIDFragment!!, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            StackEnum.ENTER_PASSWORD_SCREEN -> {
                val enterPasswordScreen = EnterPasswordFragment()
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, enterPasswordScreen, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            StackEnum.CREATE_PASSWORD_SCREEN -> {
                val createPasswordScreen = CreatePasswordFragment()
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, createPasswordScreen, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            // Generates a password, marks it as generated and continues. New users go to
            // REGISTER_USER, which is registerLogin(false); others go to PIN_CODE.
            StackEnum.GENERATE_PASSWORD -> {
                val password = registrationService.generateCharNumericPassword()
                setIsGeneratedPassword(true)
                this.password = password
                if (isNewUser) {
                    show(StackEnum.REGISTER_USER)
                } else {
                    show(StackEnum.PIN_CODE)
                }
            }
            // CHECK_ID_AND_PASSWORD goes to RESET_PASSWORD on a plain success. LOGIN_USER and
            // REGISTER_USER go to HTTP_REGISTRATION_OK instead.
            StackEnum.CHECK_ID_AND_PASSWORD -> registerLogin(true)
            StackEnum.LOGIN_USER, StackEnum.REGISTER_USER -> registerLogin(false)
            StackEnum.CONFIRM_FORGOTTEN_PASSWORD -> approveNumberForgotPassword()
            // Example: with password sign-in on, the user picks a new password on
            // CREATE_PASSWORD_SCREEN. Otherwise GENERATE_PASSWORD makes one and continues from
            // there.
            StackEnum.RESET_PASSWORD -> {
                deleteKillAppData()
                val nextStackEnum = if (getSignInWithPassword() == true) StackEnum.CREATE_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD
                show(nextStackEnum)
            }
            StackEnum.PIN_CODE -> {
                // Only a PIN screen opened from the email step after forgotBtnClickToBack(true)
                // becomes ENTER_PIN_FOR_EMAIL.
                if (regCurrentScreenEnum == RegistrationFlowState.BACK_TO_EMAIL && forgotBtnClickToBack == true) {
                    regCurrentScreenEnum = RegistrationFlowState.ENTER_PIN_FOR_EMAIL
                }
                pinFragment = EnterPinFragment()
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, pinFragment!!, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            // Shows the permission fragment and starts saving the registration at the same time.
            // navigateNext is false, so the save itself does not choose a next screen.
            StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                val autoPinSuccessScreenOk = getBundle(StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                val registrationPermissionFragment = RegistrationPermissionFragment()
                registrationPermissionFragment.setArguments(autoPinSuccessScreenOk)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, registrationPermissionFragment, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
                saveInfoAndStartEngine(false, false)
            }
            // All three permission screens use RegistrationPermissionFragment and differ only in
            // the StackEnum passed in the arguments by getBundle.
            StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                val contactsBundle = getBundle(StackEnum.CONTACTS_PERMISSION_SCREEN)
                val contactsPermissionFragment = RegistrationPermissionFragment()
                contactsPermissionFragment.setArguments(contactsBundle)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, contactsPermissionFragment, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            StackEnum.STORAGE_PERMISSION_SCREEN -> {
                val mediaBundle = getBundle(StackEnum.STORAGE_PERMISSION_SCREEN)
                val fsFragment = RegistrationPermissionFragment()
                fsFragment.setArguments(mediaBundle)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, fsFragment, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            // ScreenMyAccount is reused here with is_from_registration set to true.
            StackEnum.ADD_PROFILE_SCREEN -> {
                val bundle = Bundle()
                bundle.putBoolean("is_from_registration", true)
                val myAccountFragment = ScreenMyAccount()
                myAccountFragment.setArguments(bundle)
                supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, myAccountFragment, stackEnum.name).addToBackStack(stackEnum.name).commitAllowingStateLoss()
            }
            // Clears the resume data, saves, and once saving ends picks the permission, profile or
            // finish step.
            StackEnum.HTTP_REGISTRATION_OK -> {
                deleteKillAppData()
                saveInfoAndStartEngine(false, true)
            }
            // Sets the home-screen result and requests finish(), then calls
            // CryptManager.addKeysToServer.
            StackEnum.FINISH_ACTIVITY_WITH_RESULT -> {
                finishActivityWithResult(Activity.RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            }
            StackEnum.SET_PASSWORD -> setPasswordV3()
            StackEnum.LOGIN_BY_PASSWORD -> loginByPassword()
        }
    }

    /**
     * Does nothing if the activity is finishing. Otherwise it persists GETTING_STARTED_IS_ENDED,
     * pops the getting-started entry inclusively and opens the ID screen.
     */
    override fun gettingStartedEnded() {
        if (supportFragmentManager == null || isFinishing) {
            return
        }
        ZangiEngine.getInstance().configurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        supportFragmentManager.popBackStack(StackEnum.GETTING_STARTED_SCREEN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        show(StackEnum.ENTER_USER_ID)
    }

    /**
     * Sets the sub-state (null keeps the current one) and reuses onBackPressed to act on it; for
     * example, BACK_TO_PHONE reopens the phone step.
     */
    fun onEmailSignIn(regCurrentScreenEnum: RegistrationFlowState?) {
        if (regCurrentScreenEnum != null) {
            this.regCurrentScreenEnum = regCurrentScreenEnum
        }
        onBackPressed()
    }

    private fun approveNumberForgotPassword() {
        show(StackEnum.RESET_PASSWORD)
    }

    /**
     * Wraps the screen value as the only argument, under "reg_permisison_id".
     */
    private fun getBundle(screen: StackEnum): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("reg_permisison_id", screen)
        return bundle
    }

    override fun onDestroy() {
        super.onDestroy()
        mIsGettingStartedEnable = false
    }

    /**
     * Sends a password login with device details. These are a UDID created and persisted on first
     * use, manufacturer and device name, the Android release, the engine version URL, the
     * URL-encoded language ("en" if encoding fails) and the stored activation key.
     */
    private fun loginByPassword() {
        var udid = configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }
        val deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        val sdkVersion = Build.VERSION.RELEASE
        val version = ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal)
        var localeUtf8 = ""
        try {
            localeUtf8 = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Logger.error(TAG, e.toString())
            localeUtf8 = "en"
        }
        val activation = ZangiEngine.getInstance().configurationService.getString(PreferenceKeys.ACTIVATION_KEY, "")
        registrationService.loginUserByPassword(getUserID(), getUserEmail(), password, udid, deviceName, sdkVersion, "1.1.1", version, localeUtf8, "2", activation, object : AsyncCallback {
            override fun onStart(): Unit? {
                // If the text lookup fails, the progress text is left empty and the request still
                // goes ahead.
                val msg = try {
                    resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                    ""
                }

                ProgressDialogHelper.show(this@RegistrationActivity, "", msg, true)
                return null
            }

            // The progress dialog is dismissed first unless the activity is finishing. A null
            // result shows the server error alert. A failure only reacts to the listed messages;
            // any other failure shows nothing.
            override fun onResult(result: ServiceResult<*>?): Unit? {
                if (!isFinishing) {
                    ProgressDialogHelper.dismiss()
                }
                if (result != null) {
                    if (result.isOk()) {
                        // A result reported as OK whose message contains "Password is wrong" is
                        // handled like a failed login and offers recovery.
                        if (result.getMessage() != null && result.getMessage().contains("Password is wrong")) {
                            // In manual-password mode this listener leads to RESET_PASSWORD; in
                            // other modes it leads to PIN verification.
                            val positiveListener = DialogInterface.OnClickListener { dialog, which ->
                                if (isPasswordManuallyMode) {
                                    show(StackEnum.RESET_PASSWORD)
                                } else {
                                    show(StackEnum.PIN_CODE)
                                }
                            }
                            DialogUtils.showConfirmDialog(this@RegistrationActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, positiveListener, false)
                        } else {
                            val response = result.getBody() as SignInResponse
                            // The access token is stored under the identity password key and the
                            // returned number under the identity username key. registerLogin and
                            // saveInfoAndStartEngine read that password value back later.
                            ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", response.accessToken)
                            ZangiEngine.getInstance().configurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", response.number)
                            // For an email login the ID was not a phone number, so the phone
                            // number is taken from the response.
                            if (!TextUtils.isEmpty(getUserEmail())) {
                                userNumber = response.number
                            }
                            if (response.virtualNetworkList != null && !response.virtualNetworkList!!.isEmpty()) {
                                virtualNetworkList = response.virtualNetworkList
                            }
                            val contactsPermission = PermissionUtils.checkPermission(this@RegistrationActivity, 1006, false, null)
                            val storagePermission = PermissionUtils.checkPermission(this@RegistrationActivity, 1007, false, null)
                            // If both checkPermission results are true, the registration is saved
                            // and the activity finishes at once. Otherwise HTTP_REGISTRATION_OK
                            // saves and then shows the first permission screen whose check failed.
                            if (contactsPermission && storagePermission) {
                                saveInfoAndStartEngine(true, false)
                            } else {
                                show(StackEnum.HTTP_REGISTRATION_OK)
                            }
                        }
                    } else {
                        if (result.getMessage() == "User does not exist." || result.getMessage() == "Invalid ID or password." || result.getMessage()?.contains("Password is wrong") == true) {
                            val positiveListener = DialogInterface.OnClickListener { dialog, which ->
                                if (isPasswordManuallyMode) {
                                    show(StackEnum.RESET_PASSWORD)
                                } else {
                                    show(StackEnum.PIN_CODE)
                                }
                            }
                            DialogUtils.showConfirmDialog(this@RegistrationActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, positiveListener, false)
                        }
                    }
                } else {
                    DialogUtils.showAlert(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                if (result != null) {
                    result.isOk()
                }
                return null
            }
        })
    }

    /**
     * isLogin only changes where a plain success goes: RESET_PASSWORD for true,
     * HTTP_REGISTRATION_OK for false.
     */
    private fun registerLogin(isLogin: Boolean) {
        val ident = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        // Uses the stored access token as the password when AppConstants.USE_IDENTITY_PASSWORD is
        // set; otherwise it uses the password field.
        registrationService.registerLoginUser(getUserID(), if (AppConstants.USE_IDENTITY_PASSWORD) ident else password, object : AsyncCallback {
            override fun onStart(): Unit? {
                val msg = try {
                    resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                    ""
                }

                ProgressDialogHelper.show(this@RegistrationActivity, "", msg, true)
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Unit? {
                if (result != null) {
                    if (!isFinishing) {
                        ProgressDialogHelper.dismiss()
                    }
                    // An OK result that carries a message moves on only for "Please verify user."
                    // (case-insensitive). An OK result without a message checks its body, and a
                    // dummy item also needs PIN verification.
                    if (result.isOk()) {
                        if (result.getMessage() != null) {
                            if (result.getMessage().equals("Please verify user.", ignoreCase = true)) {
                                show(StackEnum.PIN_CODE)
                            }
                        } else {
                            val item = result.getBody() as LoginResultItem
                            if (item.isDummy()) {
                                show(StackEnum.PIN_CODE)
                            } else {
                                show(if (isLogin) StackEnum.RESET_PASSWORD else StackEnum.HTTP_REGISTRATION_OK)
                            }
                        }
                    } else {
                        // Only these two messages are matched exactly. Here the non-manual branch
                        // goes to CONFIRM_FORGOTTEN_PASSWORD, which leads on to RESET_PASSWORD.
                        if (result.getMessage() == "Invalid ID or password." || result.getMessage() == "Password is wrong") {
                            val positiveListener = DialogInterface.OnClickListener { dialog, which ->
                                if (isPasswordManuallyMode) {
                                    show(StackEnum.RESET_PASSWORD)
                                } else {
                                    show(StackEnum.CONFIRM_FORGOTTEN_PASSWORD)
                                }
                            }
                            DialogUtils.showConfirmDialog(this@RegistrationActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, positiveListener, false)
                        }
                    }
                }
                return null
            }
        })
    }

    /**
     * finishWithResult finishes with the home-screen result after saving; navigateNext picks the
     * next step after saving. Example: with navigateNext and the first permission check false,
     * CONTACTS_PERMISSION_SCREEN is shown. With both checks true and getting started enabled,
     * ADD_PROFILE_SCREEN is shown; otherwise FINISH_ACTIVITY_WITH_RESULT.
     */
    private fun saveInfoAndStartEngine(finishWithResult: Boolean, navigateNext: Boolean) {
        if (regOkAsyncTask != null && !regOkAsyncTask!!.isCancelled()) {
            regOkAsyncTask!!.cancel(false)
        }
        regOkAsyncTask = object : AsyncTask<Void, Void, Void>() {
            // Runs on MainApplication's background executor and reads the activity's fields from
            // that thread. The identity value or password goes into the icon URL field, and the
            // generated-password flag into the count.
            override fun doInBackground(vararg voids: Void): Void? {
                val ident = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
                val sessionInfo = SessionInfo()
                sessionInfo.setTitle(getUserID())
                sessionInfo.setSubtitle(getUserEmail())
                sessionInfo.setIconUrl(if (AppConstants.USE_IDENTITY_PASSWORD) ident else password)
                sessionInfo.setCount(if (getIsGeneratedPassword()) 1 else 0)
                AuthManager.saveRegistrationData(sessionInfo, userNumber, countryCode, countryName, countryIso, isNewUser, ident, virtualNetworkList)
                return null
            }

            // Runs on the main thread once saving ends. A task cancelled by a later call goes to
            // onCancelled instead, so only the latest save moves the flow on.
            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                if (finishWithResult) {
                    if (isFinishing) {
                        ProgressDialogHelper.dismiss()
                    }
                    finishActivityWithResult(Activity.RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
                }
                if (navigateNext) {
                    val contactsPermission = PermissionUtils.checkPermission(this@RegistrationActivity, 1006, false, null)
                    val storagePermission = PermissionUtils.checkPermission(this@RegistrationActivity, 1007, false, null)
                    if (!contactsPermission) {
                        show(StackEnum.CONTACTS_PERMISSION_SCREEN)
                    } else if (!storagePermission) {
                        show(StackEnum.STORAGE_PERMISSION_SCREEN)
                    } else if (mIsGettingStartedEnable) {
                        show(StackEnum.ADD_PROFILE_SCREEN)
                    } else {
                        show(StackEnum.FINISH_ACTIVITY_WITH_RESULT)
                    }
                }
            }
        }
        regOkAsyncTask!!.executeOnExecutor(MainApplication.getBackgroundExecutor())
    }

    /**
     * Sends the current password to the server. Success continues at HTTP_REGISTRATION_OK; a
     * failure or a null result dismisses progress and shows the server error alert.
     */
    private fun setPasswordV3() {
        registrationService.setPassword(password, object : AsyncCallback {
            override fun onStart(): Unit? {
                val msg = try {
                    resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                    ""
                }

                ProgressDialogHelper.show(this@RegistrationActivity, "", msg, true)
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Unit? {
                if (result != null) {
                    if (!isFinishing) {
                        ProgressDialogHelper.dismiss()
                    }
                    if (result.isOk()) {
                        show(StackEnum.HTTP_REGISTRATION_OK)
                    } else {
                        DialogUtils.showAlert(this@RegistrationActivity, R.string.not_connected_server_error, true)
                    }
                } else {
                    ProgressDialogHelper.dismiss()
                    DialogUtils.showAlert(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * Starts the engine if it is not running, otherwise restarts signalling. It then returns the
     * navigation value under BUNDLE_REGISTRATION_FINISH_RESULT_KEY, setting the result on the
     * parent activity when this one is embedded.
     */
    fun finishActivityWithResult(resultCode: Int?, finishResult: ActivityNavigation?) {
        val engine = ZangiEngine.getInstance()
        if (engine != null && !engine.isStarted()) {
            Logger.debug(TAG, "Starts the engine from the splash screen")
            engine.start()
        } else {
            ZangiEngine.getInstance().signallingService.stop()
            ZangiEngine.getInstance().signallingService.start()
        }
        val intent = Intent()
        intent.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, finishResult)
        val isParentOk = parent == null
        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? $isParentOk")
        if (parent == null) {
            setResult(resultCode!!, intent)
        } else {
            parent.setResult(resultCode!!, intent)
        }
        finish()
    }

    /**
     * The up arrow goes through onBackPressed, so it follows the same sub-state and back-stack
     * rules as the hardware back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the saved language code. For "default" it takes the device language if that is
     * listed in R.array.language_cod, else "en"; for example, a device language absent from the
     * array gives "en". A saved code other than "default" is returned without that check.
     */
    fun getCurrentLanguage(): String {
        var from = configurationService.getString(AppConstants.languageCodeAction, "default")
        val languageCodes = resources.getStringArray(R.array.language_cod)
        val currentLanguage = ArrayList(Arrays.asList(*languageCodes))
        if (from == "default") {
            from = Locale.getDefault().getLanguage()
            if (!currentLanguage.contains(from)) {
                from = "en"
            }
        }
        return from
    }

    /**
     * Used by onCreate to decide whether to lock the screen to portrait.
     */
    fun isTablet(context: Context): Boolean {
        val xlarge = context.getResources().getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK === 4
        val large = context.getResources().getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK === Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }

    /**
     * Creates a new ID fragment, presets it to the phone or email step, prefills the last ID and
     * adds it under the ENTER_USER_ID name.
     */
    private fun showEnterUserIDFragment(startPhone: Boolean, startEmail: Boolean, lastUserID: String?) {
        enterUserIDFragment = EnterUserIdFragment()
        enterUserIDFragment!!.setStartOnPhone(startPhone)
        enterUserIDFragment!!.setStartOnEmail(startEmail)
        enterUserIDFragment!!.setPrefilledUserId(lastUserID)
        supportFragmentManager.beginTransaction().replace(R.id.registration_fragment_container, enterUserIDFragment!!, StackEnum.ENTER_USER_ID.name).addToBackStack(StackEnum.ENTER_USER_ID.name).commitAllowingStateLoss()
    }

    companion object {
        /**
         * Intent extra keys read in onCreate to choose the first screen and the manual-password
         * mode.
         */
        const val BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY"
        const val BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE"
        const val HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854
        /**
         * Result extra key under which finishActivityWithResult puts the ActivityNavigation value.
         */
        const val BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY"
    }
}

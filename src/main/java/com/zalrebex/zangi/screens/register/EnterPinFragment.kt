/*
 * Verification-code step of registration: EnterPinFragment drives the screen, and VerifyCallback
 * handles the server's reply to each code request. onCreateView restores the host's details from
 * the saved registration when needed, then either resumes the countdown of a code sent earlier or
 * calls requestCode. On a good reply VerifyCallback saves the registration and calls
 * startPinStage, whose CountDownTimer updates the stage through updatePinStageUi once a second.
 * Typing the fourth digit calls verifyPin. Its callback passes a successful reply to onSignedIn,
 * which stores the token and number, starts the account service and shows the next screen.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Resources
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.atomcall.atom.R
import com.google.gson.Gson
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.EnterPinFragment.PinStep
import com.zalrebex.zangi.screens.ui.EnterPinUI
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper

/**
 * Reports one code request back to its fragment. showProgress decides whether a progress dialog
 * wraps the request, and pinStep is the stage started, or shown again, after the reply.
 */
class VerifyCallback(val fragment: EnterPinFragment, private val showProgress: Boolean, private val pinStep: PinStep) : AsyncCallback {
    override fun onPreExecute(): Any? {
        var waitMsg = ""
        // Reading resources throws IllegalStateException while the fragment is detached; the
        // dialog then shows an empty message.
        try {
            waitMsg = fragment.resources.getString(R.string.progress_text_get_verify)
        } catch (e: IllegalStateException) {
            Logger.logError(fragment.logTag, e.message)
        } catch (e: Resources.NotFoundException) {
            Logger.logError(fragment.logTag, e.message)
        }

        if (showProgress && fragment.activity != null && !fragment.activity!!.isFinishing) {
            ProgressDialogHelper.show(fragment.activity, "", waitMsg, true)
        }
        // Any running countdown stops while a new code is requested.
        fragment.cancelVerifyTimer()
        Logger.logInfo(fragment.logTag, "REGISTRATION getVerify() onPreExecute")
        return null
    }

    override fun onPostExecute(res: ServiceResult<*>?): Any? {
        Logger.logInfo(fragment.logTag, "REGISTRATION getVerify() onPostExecute")
        if (showProgress) {
            ProgressDialogHelper.dismiss()
        }

        if (res != null) {
            if (res.isOk) {
                // An OK reply whose body is the string INVALID means the number was refused, so
                // nothing is saved and the stage does not start.
                if ("INVALID" == res.body) {
                    if (fragment.activity != null && !fragment.activity!!.isFinishing) {
                        fragment.showInvalidNumber()
                    }
                } else {
                    // The registration is saved before the stage starts, so it sits next to the
                    // send time that startPinStage writes, and a restart finds both.
                    fragment.setSavedState(RegistrationObject(fragment.host?.userNumber, fragment.host?.getUserEmail(), fragment.host?.getUserID(), fragment.host?.countryCode, fragment.host?.countryIso, fragment.host?.isNewUser, fragment.host?.countryName))
                    fragment.startPinStage(pinStep)
                }
            } else if (res.message.equals("daily limit reached", ignoreCase = true) || res.message.equals("Attempt limit reached", ignoreCase = true)) {
                fragment.updatePinStageUi(PinStep.PIN_LIMIT_REACHED, 0L)
                fragment.tooManyAttemptsView!!.visibility = View.VISIBLE
            } else {
                if (fragment.activity != null && !fragment.activity!!.isFinishing) {
                    DialogUtils.showAlert(fragment.activity, res.message, true)
                }
                // Other failures show the server's message and bring back the retry button at
                // once, with zero time left.
                fragment.updatePinStageUi(pinStep, 0L)
            }
        } else {
            // With no result at all, this same callback goes to RetryListener for the try-again
            // button.
            val listener = RetryListener(this)
            if (fragment.activity != null) {
                DialogUtils.showAlertDialog(fragment.activity, R.string.titel_zangi, R.string.not_connected, R.string.button_try_again, listener, true)
            }
        }
        return null
    }
}

/**
 * The verification code step: asks the server to send a code to the number (or e-mail address)
 * being registered, then signs in with the code the user types. The step is saved under
 * REGISTRATION_OBJACT once the code is on its way, and the time it was sent under
 * KILL_TIMER_TIME, so a restart comes back here without asking for another code.
 */
class EnterPinFragment : BaseScreenFragment() {

    enum class PinStep {
        SMS_PIN, AUDIO_PIN, PIN_LIMIT_REACHED
    }

    /**
     * Public so VerifyCallback can log under this fragment's tag; falls back to a literal name
     * when canonicalName is null.
     */
    val logTag: String = EnterPinFragment::class.java.canonicalName ?: "EnterPinFragment"
    /**
     * Taken from the activity in onCreateView; the methods below that need it return early while
     * it is null.
     */
    var host: RegistrationHost? = null
    /**
     * Shown by VerifyCallback when a limit is reached.
     */
    var tooManyAttemptsView: View? = null
    private var pinUi: EnterPinUI? = null
    /**
     * At most one countdown runs, because every start cancels the previous one first.
     */
    private var verifyTimer: CountDownTimer? = null

    /**
     * Store for the saved registration, the send time and the activation key.
     */
    private val settings
        get() = ZangiEngine.getInstance().configurationService

    /**
     * When both an e-mail address and a phone number are known, the phone path is used.
     */
    private val isEmailSignIn: Boolean
        get() = !TextUtils.isEmpty(host?.getUserEmail()) && TextUtils.isEmpty(host?.userNumber)

    private val pinWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // The field takes four digits at most; the fourth one sends the code.
            if (s.length == PIN_LENGTH) {
                verifyPin(s.toString())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the main application context when the fragment has no context yet.
        val ui = EnterPinUI(context ?: MainApplication.getMainContext())
        pinUi = ui
        host = activity as RegistrationHost?
        host?.setTitle(R.string.title_enter_pin)
        host?.setToolbarVisibility(true)
        host?.setBackIconVisibility(true)
        tooManyAttemptsView = ui.manyAtters

        val saved = savedState()
        // After a restart the host knows nothing yet: the saved registration tells who it is.
        if (saved != null && TextUtils.isEmpty(host?.userNumber) && TextUtils.isEmpty(host?.getUserEmail())) {
            host?.userNumber = saved.phoneNumber
            host?.setUserEmail(saved.email)
            host?.countryCode = saved.countryCode
            host?.countryIso = saved.countryIso
            host?.countryName = saved.countryName
            host?.setIsNewUser(saved.isNewUser ?: false)
        }
        // Shows the e-mail address for an e-mail sign-in, otherwise a plus sign followed by the
        // user ID.
        ui.infoText?.text = getString(R.string.pin_code_sent_to, if (isEmailSignIn) host?.getUserEmail() else "+" + host?.getUserID())
        ui.changeNumber?.setText(if (isEmailSignIn) R.string.change_email else R.string.change_number)
        ui.changeNumber?.setOnClickListener {
            (activity as RegistrationActivity?)?.onEmailSignIn(if (isEmailSignIn) RegistrationActivity.RegistrationFlowState.BACK_TO_EMAIL else RegistrationActivity.RegistrationFlowState.BACK_TO_PHONE)
        }
        // Asking again through the audio button always shows progress and moves to the AUDIO_PIN
        // stage.
        ui.audioPinBtn?.setOnClickListener { requestCode(VerifyCallback(this, true, PinStep.AUDIO_PIN)) }
        ui.enterPinCode?.addTextChangedListener(pinWatcher)

        // Resuming needs both the saved number and the saved e-mail to match the host's, with
        // nulls counted as empty. If the user changed the number, they differ and a fresh code is
        // requested.
        if (saved != null && TextUtils.equals(saved.phoneNumber ?: "", host?.userNumber ?: "") && TextUtils.equals(saved.email ?: "", host?.getUserEmail() ?: "")) {
            // The code was sent before the restart: the countdown goes on from when it was sent.
            val sentAt = settings.getString(KILL_TIMER_TIME, null)?.toLongOrNull()
            // With no stored send time, the full minute starts from now.
            startPinStage(PinStep.SMS_PIN, if (sentAt == null) System.currentTimeMillis() else sentAt)
        } else {
            requestCode(VerifyCallback(this, true, PinStep.SMS_PIN))
        }
        return ui
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On every layout change, the screen's vertical position is set to its heightView value.
        pinUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            pinUi?.y = pinUi?.heightView!!.toFloat()
        }
    }

    override fun onResume() {
        super.onResume()
        showKeyboard(pinUi?.enterPinCode)
    }

    override fun onDestroyView() {
        // Stops the countdown together with the view, so no tick runs for a screen that is gone.
        cancelVerifyTimer()
        super.onDestroyView()
    }

    /**
     * Asks the server to send a code: by e-mail for an e-mail sign-in, else to the number.
     */
    fun requestCode(callback: AsyncCallback) {
        // Returns without calling the server while no host is set.
        val host = host ?: return
        val accountService = ZangiEngine.getInstance().accountService
        if (isEmailSignIn) {
            accountService.requestSignInByEmail(host.getUserEmail(), null, null, host.countryIso, language(), null, null, null, null, null, callback)
        } else {
            // The phone path sends the stored activation key, or an empty string when none is
            // stored.
            accountService.getVerify(host.countryCode, host.userNumber, settings.getString(PreferenceKeys.ACTIVATION_KEY, ""), "", isNetworkConnected(), callback)
        }
    }

    fun setSavedState(registrationObject: RegistrationObject) {
        // Serialized with Gson, so savedState can read it back into a RegistrationObject.
        settings.putString(REGISTRATION_OBJACT, Gson().toJson(registrationObject), true)
    }

    private fun savedState(): RegistrationObject? {
        val json = settings.getString(REGISTRATION_OBJACT, null)
        // Gson writes the literal text null for a null object, so that text counts as no saved
        // state.
        return if (TextUtils.isEmpty(json) || json == "null") null else Gson().fromJson(json, RegistrationObject::class.java)
    }

    /**
     * Used for a code just sent; resuming calls the private overload with the earlier send time.
     */
    fun startPinStage(pinStep: PinStep) {
        startPinStage(pinStep, System.currentTimeMillis())
    }

    /**
     * The code is awaited for a minute from sentAt; then it can be asked for again.
     */
    private fun startPinStage(pinStep: PinStep, sentAt: Long) {
        cancelVerifyTimer()
        // The send time is written again even when resuming, so every restart still measures from
        // the first send.
        settings.putString(KILL_TIMER_TIME, sentAt.toString(), true)
        pinUi?.enterPinCode?.isEnabled = true
        // Time left of the one-minute wait. Sent 45,000 ms ago leaves 15,000 ms; sent 70,000 ms
        // ago gives -10,000, so no timer starts and the retry button shows at once.
        val left = WAIT_MILLIS - (System.currentTimeMillis() - sentAt)
        if (left <= 0) {
            updatePinStageUi(pinStep, 0L)
            return
        }
        updatePinStageUi(pinStep, left)
        // Ticks once a second; onFinish reports zero time left, which brings back the retry
        // button.
        verifyTimer = object : CountDownTimer(left, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                updatePinStageUi(pinStep, millisUntilFinished)
            }

            override fun onFinish() {
                updatePinStageUi(pinStep, 0L)
            }
        }.start()
    }

    /**
     * While time is left the countdown shows; after it the code can be asked for again. At the
     * limit neither shows and no code can be typed.
     */
    fun updatePinStageUi(pinStep: PinStep, millisLeft: Long) {
        val ui = pinUi ?: return
        if (pinStep == PinStep.PIN_LIMIT_REACHED) {
            cancelVerifyTimer()
            ui.timerText?.visibility = View.GONE
            ui.audioPinBtn?.visibility = View.GONE
            ui.enterPinCode?.isEnabled = false
        } else if (millisLeft > 0) {
            // Rounds up to whole seconds: 14,001 ms shows 15, and 1 ms still shows 1 rather than
            // 0.
            ui.timerText?.text = ((millisLeft + 999) / 1000).toString()
            ui.timerText?.visibility = View.VISIBLE
            ui.audioPinBtn?.visibility = View.GONE
        } else {
            ui.timerText?.visibility = View.GONE
            ui.audioPinBtn?.visibility = View.VISIBLE
        }
        // Asks for a new layout after the visibility changes above.
        ui.requestLayout()
    }

    fun cancelVerifyTimer() {
        verifyTimer?.cancel()
        verifyTimer = null
    }

    fun showInvalidNumber() {
        DialogUtils.showAlert(activity, R.string.invalid_number_new, false)
    }

    /**
     * Falls back to "en" when the activity is gone or reports no language.
     */
    private fun language(): String = (activity as RegistrationActivity?)?.getCurrentLanguage() ?: "en"

    /**
     * Signs in with the code. A refused code is told and cleared, so another can be typed.
     */
    private fun verifyPin(pin: String) {
        val host = host ?: return
        // Nothing is sent while offline, and the typed code stays in the field.
        if (!isNetworkConnected()) {
            showDialogByResId(R.string.not_connected)
            return
        }
        // The keyboard is hidden while the request runs; a refused code brings it back.
        hideKeyboard(pinUi?.enterPinCode)
        val callback = object : AsyncCallback {
            override fun onStart(): Any? {
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogHelper.show(activity, "", getString(R.string.progress_text_set_verify), true)
                }
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Any? {
                ProgressDialogHelper.dismiss()
                // Returns once the dialog is dismissed if the screen is gone, so no alert opens on
                // a finishing activity.
                if (activity == null || activity!!.isFinishing) {
                    return null
                }
                if (result == null) {
                    DialogUtils.showAlert(activity, R.string.not_connected_server_error, true)
                } else if (!result.isOk || result.body == null) {
                    pinUi?.enterPinCode?.setText("")
                    DialogUtils.showAlert(activity, result.message, true)
                    showKeyboard(pinUi?.enterPinCode)
                } else {
                    onSignedIn(result.body)
                }
                return null
            }
        }
        val accountService = ZangiEngine.getInstance().accountService
        if (isEmailSignIn) {
            // The e-mail path signs in through the same request that asked for the code, now with
            // the activation key and the pin added.
            accountService.requestSignInByEmail(host.getUserEmail(), null, null, host.countryIso, language(),
                    settings.getString(PreferenceKeys.ACTIVATION_KEY, ""), null, pin, null, null, callback)
        } else {
            // The phone path checks the pin against the number, country code and country ISO,
            // along with the stored activation key.
            accountService.checkPinCode(language(), host.userNumber, pin, "", host.getUserEmail(), settings.getString(PreferenceKeys.ACTIVATION_KEY, ""),
                    null, null, null, null, null, null, host.countryCode, null, host.countryIso, false, callback)
        }
    }

    /**
     * Keeps the access token and the number the server signed in, as a sign-in by password does,
     * then goes on: a forgotten password is set anew, anything else finishes the registration.
     */
    private fun onSignedIn(body: Any?) {
        val host = host ?: return
        cancelVerifyTimer()
        val token: String?
        val number: String?
        if (body is SignInResponse) {
            token = body.accessToken
            number = body.number
            host.setVirtualNetworkList(body.virtualNetworkList)
        } else {
            token = (body as EmailRegistrationResponse).accessToken
            number = body.number
        }
        // The token is kept under the password key and the number under the username key.
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token, true)
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true)
        // An e-mail sign-in started with no number, so the host takes the one the server returned.
        if (isEmailSignIn) {
            host.userNumber = number
        }
        // Requests from now on are made as the signed-in user.
        ZangiEngine.getInstance().accountService.start()
        if (host.forgotBtnClickToBack) {
            // The flag is cleared before moving on, so a later sign-in goes to
            // HTTP_REGISTRATION_OK.
            host.forgotBtnClickToBack(false)
            host.show(RegistrationActivity.StackEnum.RESET_PASSWORD)
        } else {
            host.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
        }
    }

    companion object {
        /**
         * Keys are used exactly as spelled; renaming one would lose state saved under the old
         * name.
         */
        private const val REGISTRATION_OBJACT = "REGISTRATION_OBJACT"
        private const val KILL_TIMER_TIME = "KILL_TIMER_TIME"
        /**
         * Length at which the watcher sends the code.
         */
        private const val PIN_LENGTH = 4
        /**
         * One minute must pass before a code can be asked for again.
         */
        private const val WAIT_MILLIS = 60000L
    }
}

package com.zalrebex.zangi.screens.register

import android.content.res.Resources
import android.view.View
import com.atomcall.atom.R
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.register.EnterPinFragment.PinStep
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper

class VerifyCallback(private val fragment: EnterPinFragment, private val showProgress: Boolean, private val pinStep: PinStep) : AsyncCallback {
    override fun onPreExecute(): Any? {
        var waitMsg = ""
        try {
            waitMsg = fragment.resources.getString(R.string.progress_text_get_verify)
        } catch (e: IllegalStateException) {
            Logger.logError(fragment.logTag, e.message)
        } catch (e: Resources.NotFoundException) {
            Logger.logError(fragment.logTag, e.message)
        }

        // The progress dialog is shown only while the host activity is alive and not finishing;
        // without text if the string could not be loaded above.
        if (showProgress && fragment.activity != null && !fragment.activity!!.isFinishing) {
            ProgressDialogHelper.show(fragment.activity, "", waitMsg, true)
        }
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
                // An OK response whose body is "INVALID" means the number was rejected, so the PIN
                // stage is not entered.
                if ("INVALID" == res.body) {
                    if (fragment.activity != null && !fragment.activity!!.isFinishing) {
                        fragment.showInvalidNumber()
                    }
                } else {
                    // The registration state is saved before the PIN stage starts.
                    fragment.setSavedState(RegistrationObject(fragment.host?.userNumber, fragment.host?.userEmail, fragment.host?.userID, fragment.host?.countryCode, fragment.host?.countryIso, fragment.host?.isNewUser, fragment.host?.countryName))
                    fragment.startPinStage(pinStep)
                }
            } else if (res.message.equals("daily limit reached", ignoreCase = true) || res.message.equals("Attempt limit reached", ignoreCase = true)) {
                fragment.updatePinStageUi(PinStep.PIN_LIMIT_REACHED, 0L)
                fragment.tooManyAttemptsView!!.visibility = View.VISIBLE
            }
        } else {
            val listener = RetryListener(this)
            if (fragment.activity != null) {
                DialogUtils.showAlertDialog(fragment.activity, R.string.titel_zangi, R.string.not_connected, R.string.button_try_again, listener, true)
            }
        }
        return null
    }
}

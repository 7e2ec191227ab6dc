/*
 * Routes signalling callbacks from the call and registration layer into app behaviour: call
 * events, network changes, registration results and missed-call pushes. Call events go through a
 * single `when` that first resolves a session, then drives the sound service, the power lock and a
 * foreground service, and finally posts a `ZangiUIEventArgs` on `NotificationCenter.EventBus`.
 * Registration events are passed to the messaging service and the contact info view, posted on the
 * bus, and then handled. Success opens the main screen; failure either shows a toast or wipes most
 * configuration and returns to the registration screen. The one piece of mutable state is
 * `foregroundServiceStarted`, which pairs each start of the foreground service with a later stop.
 */
package com.zalrebex.zangi.managers

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.widget.Toast
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.call.AudioRouter
import com.zalrebex.zangi.core.events.CallEvent
import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.RegistrationEvent
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.UiEventType
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.media.MediaObject
import com.zalrebex.zangi.core.model.recent.RecentInfo
import com.zalrebex.zangi.core.services.impl.ContactsApi
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.signal.BaseCallSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.EventType
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.services.call_service_forground.ForegroundService
import com.zalrebex.zangi.services.ScreenService
import com.zalrebex.zangi.utils.PushRegistrar
import org.jetbrains.anko.runOnUiThread

/**
 * Declared as a Kotlin `object`, so every caller shares this one instance, including its
 * foreground-service flag.
 */
object SignalingManager : ISignalingManager {

    /**
     * Log tag used by most log calls here; a few calls pass their own literal tags instead.
     */
    private val TAG: String = SignalingManager::class.java.canonicalName

    /**
     * Moves the work onto the main thread, so every sound, screen and service call in
     * `handleInviteEvent` starts from there. The voice recorder is updated after every call event,
     * including one with null args, because `handleInviteEvent` only logs and returns in that
     * case.
     */
    override fun actionInviteEvent(args: InviteEventArgs?, requestId: Int) {

        MainApplication.getMainContext().runOnUiThread {
            handleInviteEvent(args)
            val voiceRecorder = NotificationHelper.getInstance().voiceRecorder
            voiceRecorder.update()
        }
    }

    /**
     * Null args are logged and dropped. For non-null args the fields are never read: any network
     * change simply resets the signal state.
     */
    override fun actionNetworkChangeEventArgs(args: ZangiNetworkChangeEventArgs?) {
        if (args == null) {
            Logger.warn(TAG, "Invalid event args")
            return
        }
        NotificationHelper.getInstance().resetSignalState()
    }

    /**
     * Null args return at once, so nothing is posted on the bus. The UI-thread block runs at once
     * when called on the main thread. From another thread it is queued, so the messaging service
     * and the contact view may receive the event after the bus post and after
     * `handleRegistrationResult` below.
     */
    override fun actionRegistrationEvent(args: RegistrationEventArgs?) {
        if (args == null) {
            return
        }
        MainApplication.getMainContext().runOnUiThread {
            val zangiEngine = NotificationHelper.getInstance()
            val zangiMetadata = zangiEngine.messagingService
            zangiMetadata.onRegistrationEvent(args)

            // The call is skipped when `instanceRef` yields no view.
            ContactInfoFragmentView.instanceRef.get()?.onRegistrationEvent(args)
        }
        NotificationCenter.EventBus.post(EventType.REGISTRATION_EVENT, args)
        // For `REGISTRATION_OK` this runs `onLoginSuccess` first; the `when` below then adds
        // `onRegistrationSuccess` and, if no call is active, resenders and push registration.
        handleRegistrationResult(args)

        val event = args.eventType
        // A null event type was already ignored by `handleRegistrationResult`, whose `when` falls
        // through to its empty `else`.
        if (event == null) {
            return
        }

        when (event) {
            RegistrationEvent.REGISTRATION_OK -> {
                NotificationHelper.getInstance().onRegistrationSuccess()
                // Resenders and push registration run only when no call session is active. During
                // a call, this event skips both.
                if (!AvSession.hasActiveSession()) {
                    NotificationHelper.getInstance().messagingService.resumeResenders()
                    PushRegistrar.registerPush(MainApplication.getMainContext())
                }
            }
            else -> {
            }
        }
    }

    /**
     * Builds the missed-call notification from the global missed count rather than from this push
     * alone. For example, a count of 3 and number "374xx" give the name "Missed calls (3)" and the
     * number "+374xx", with no contact lookup.
     */
    override fun missedPushNotify(number: String?, label: String?, email: String?) {
        // The missed count and the contact lookup happen inside the UI-thread block, so they
        // reflect state at the time the block runs, not at the time of the push.
        val context: Context = MainApplication.getMainContext()
        context.runOnUiThread {
            val calls = AudioRouter.missedCallsCount
            var name: String
            var num: String
            val result = RecentInfo()
            // Counts of 0 and 1 both take the single-call branch below.
            if (calls > 1) {
                name = "Missed calls (" + calls + ")"
                // A null number gives just "+".
                num = "+" + (number ?: "")
                result.name = name
                result.number = num
                // No one caller's name: the notification shows the number.
                result.email = ""
            } else {
                val zangiEngine = NotificationHelper.getInstance()
                val contactTable = zangiEngine.contactService
                // The lookup uses the number as received, without the "+" that is added for
                // display.
                val contact = contactTable.getContactByNumber(number)
                // `phone` is the empty string when `number` is null, so the display number becomes
                // "+".
                val phone = number ?: ""
                if (contact != null) {
                    name = "Missed call"
                    num = "+$phone"
                    result.name = name
                    result.number = num
                    // The `email` field carries the text shown for the caller; here that is the
                    // contact's name.
                    result.email = contact.name
                    result.label = label
                } else {
                    name = "Missed call"
                    num = "+$phone"
                    result.name = name
                    result.number = num
                    // With no contact, a non-empty `email` is shown as given. Otherwise the number
                    // is shown twice. For example, email null and number "12345" give number
                    // "+12345" and email "+12345".
                    result.email = if (TextUtils.isEmpty(email)) "+$phone" else email
                    result.label = label
                }
            }
            NotificationHelper.getInstance().showMissedCallNotification(R.drawable.missed_icn_notification, result)
        }
    }

    /**
     * Null args give a null event type and fall into the empty `else`, so nothing happens.
     */
    private fun handleRegistrationResult(args: RegistrationEventArgs?) {
        when (args?.eventType) {
            RegistrationEvent.REGISTRATION_OK -> onLoginSuccess()
            RegistrationEvent.REGISTRATION_NOK -> {
                Logger.info("AVO_REG", "!!!!!!!!!!!! firstLogin ===================== " + AuthManager.firstLogin)
                // While `firstLogin` is set, a failed registration only shows the login-failed
                // toast and the registration screen. Otherwise the full reset below runs.
                if (AuthManager.firstLogin) {
                    MainApplication.getMainContext().runOnUiThread(ConnectionFailedHandler)
                } else {
                    val number = PhoneUtils.getUsername("")
                    val zangiEngine = NotificationHelper.getInstance()
                    val preference = zangiEngine.configurationService
                    // The UDID is read before `clear()` wipes the configuration. It is then
                    // written back with the last username, so these two values outlive the reset.
                    val udid = preference.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
                    preference.clear()
                    preference.putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true)
                    preference.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)

                    NotificationHelper.getInstance().unregister()
                    ContactsApi.getInstance().stop()
                    val isEnd = "GETTING_STARTED_IS_ENDED"
                    // Written after `clear()`, so this flag is not wiped by it.
                    preference.putBoolean(isEnd, true, true)
                    // Setting this flag means a later `REGISTRATION_NOK` takes the short
                    // `ConnectionFailedHandler` path instead of repeating the reset.
                    AuthManager.firstLogin = true
                    val player: ScreenService = NotificationHelper.getInstance().audioPlayer
                    // Runs on the calling thread. The invalid-credentials toast and the switch to
                    // the registration screen are posted to the main thread and so follow it.
                    player.startMainScreen(false)
                    Logger.debug("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK")
                    MainApplication.getMainContext().runOnUiThread(InvalidCredentialsHandler)
                }
            }
            // Only these three event types act here; all others are ignored.
            RegistrationEvent.CONNECTION_NOK -> onConnectionFailed()

            else -> {
            }
        }
    }

    /**
     * Does nothing while the app is in the background or while a `HomeActivity` instance exists. A
     * logged-in user goes home only if `isPassedAllRegistrationPages` is true, and otherwise only
     * gets a log line. A user who is not logged in is sent to the registration screen at
     * `ENTER_USER_ID`.
     */
    private fun onConnectionFailed() {
        Logger.error(TAG, "Connection failed!!!!!" + HomeActivity.getInstance())
        if (SystemServiceManager.isAppInBackground() || HomeActivity.getInstance() != null) {
            return
        }
        if (AuthManager.isLoggedIn) {
            val zangiEngine = NotificationHelper.getInstance()
            val preference = zangiEngine.configurationService
            if (preference.getBoolean("isPassedAllRegistrationPages", false)) {
                NotificationHelper.getInstance().audioPlayer.showHomeScreen()
            }
            Logger.debug(TAG, "SHOW HOME CONNECTION FAILED!!!!!")
        } else {
            NotificationHelper.getInstance().audioPlayer.showRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }
    }

    /**
     * A named function object, so it can be handed to Anko's `runOnUiThread`. A `(Context) ->
     * Unit` also serves where `Context.() -> Unit` is expected. The context argument is not used.
     */
    private object ConnectionFailedHandler : (Context) -> Unit {
        override fun invoke(context: Context) {
            onLoginFailed()
        }
    }

    /**
     * Called on the main thread from `ConnectionFailedHandler`. `Handler()` binds to that thread's
     * looper, so the toast and navigation run on a later message, after `unregister()` and the
     * current block have finished.
     */
    private fun onLoginFailed() {
        NotificationHelper.getInstance().unregister()
        Handler().post(NotificationRunnable())
    }

    /**
     * Shows a short login-failed toast, then opens the registration screen at `ENTER_USER_ID`
     * through the `ScreenService` held as `audioPlayer`.
     */
    private class NotificationRunnable : Runnable {
        override fun run() {
            Toast.makeText(MainApplication.getMainContext(), R.string.login_failed, Toast.LENGTH_SHORT).show()
            Logger.error(TAG, "Login failed!!!!!")
            val zangiEngine = NotificationHelper.getInstance()
            val contactManager = zangiEngine.audioPlayer
            contactManager.showRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }
    }

    /**
     * Like `NotificationRunnable`, but with the invalid-credentials text and a long toast. It runs
     * after `startMainScreen(false)` and the reset in `handleRegistrationResult`.
     */
    private object InvalidCredentialsHandler : (Context) -> Unit {
        override fun invoke(context: Context) {
            Toast.makeText(MainApplication.getMainContext(), R.string.number_or_password_invalid, Toast.LENGTH_LONG).show()
            val zangiEngine = NotificationHelper.getInstance()
            val contactManager = zangiEngine.audioPlayer
            contactManager.showRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }
    }

    /**
     * Skipped in the background. Otherwise the main screen starts only if it is not already shown.
     * The `fromLogin` flag is put into the shared arguments bundle before `startMainScreen(true)`,
     * so the bundle already holds it when that call runs.
     */
    private fun onLoginSuccess() {
        Logger.info(TAG, "!!!!!loginSuccess")
        if (SystemServiceManager.isAppInBackground()) {
            return
        }
        val audioPlayer = NotificationHelper.getInstance().audioPlayer
        if (!audioPlayer.isMainScreenShown()) {
            val bundle = audioPlayer.arguments
            val key = "com.atomcall.atom.fromLogin"
            bundle.putBoolean(key, true)
            audioPlayer.startMainScreen(true)
        }
    }

    /**
     * Public entry for call events, reached through `actionInviteEvent` on the main thread. A
     * session is resolved first; without one, all call audio, the power lock and the foreground
     * notification are torn down. Otherwise each event type chooses its own sound, power and
     * notification steps. All handled types except `EARLY_MEDIA` end by posting a UI event.
     */
    fun handleInviteEvent(args: InviteEventArgs?) {
        if (args == null) {
            Logger.warn(TAG, "!!!!!Invalid event args")
            return
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.sessionId)

        // Fall back to the current or the secondary session when the event's session is unknown
        var session = AvSession.findSession(args.sessionId)
        // Example: event id 7 is unknown, current id is 5 and secondary id is 6. Session 5 is used
        // if found, else 6. A fallback id equal to the event id is not looked up again. With no
        // secondary id, no fallback is tried.
        if (session == null && AvSession.secondarySessionId != null) {
            if (AvSession.currentSessionId != args.sessionId) {
                session = AvSession.findSession(AvSession.currentSessionId)
            }
            if (session == null && AvSession.secondarySessionId != args.sessionId) {
                session = AvSession.findSession(AvSession.secondarySessionId)
            }
        }
        // No session at all: every tone, vibration, the power lock and the foreground notification
        // are stopped. The drop tone is played unless the event is `VIDEO_ON`.
        if (session == null) {
            Logger.info(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL")
            val zangiEngine = NotificationHelper.getInstance()
            zangiEngine.soundService.stopRingtone()
            zangiEngine.soundService.stopRingback()
            zangiEngine.soundService.resetAudioMode()

            zangiEngine.soundService.setEndTone(R.raw.call_drop)
            if (args.eventType != CallEvent.VIDEO_ON) {
                zangiEngine.soundService.playEndTone()
            }
            zangiEngine.soundService.stopHoldTone()
            zangiEngine.soundService.stopVibration()
            SystemServiceManager.releasePowerLock()
            stopForegroundNotification()
            return
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + session)
        // Several branches act on audio, power and notifications only when
        // `MediaObject.isAudioVideo` is true for this media type.
        val mo = args.mediaType

        Logger.warn(TAG, "!!!!!Native invite: " + args.eventType)
        when (args.eventType) {
            CallEvent.INFO -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.sessionId)
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.INFO, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            CallEvent.INPROGRESS, CallEvent.OUTGOING -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.sessionId)
                // When the media is not audio/video, or `isFakeCallCompleted` is set, nothing
                // happens for this event, not even a UI post.
                if (MediaObject.isAudioVideo(mo) && !session.isFakeCallCompleted) {
                    NotificationHelper.getInstance().soundService.stopRingtone()
                    NotificationHelper.getInstance().soundService.startRingback()
                    NotificationHelper.getInstance().soundService.setInCallMode()
                    SystemServiceManager.acquirePowerLock()
                    val notifText = MainApplication.getMainContext().getString(R.string.string_call_outgoing)
                    // A no-op if the foreground service is already started. `EARLY_MEDIA` and
                    // `CONNECTED` stop it first so that their start, with the in-call text, is not
                    // ignored.
                    startForegroundNotification(19833892, R.drawable.call_notification_icon, notifText ?: "")
                    Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.sessionId)
                    broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.OUTGOING, session.remoteNumber, args.info, session.buildSessionUI()))
                }
            }
            CallEvent.RINGING -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.sessionId)
                Logger.info(TAG, "!!!!!Ringing start " + System.currentTimeMillis())
                Logger.info(TAG, "!!!!!Ringing stop" + System.currentTimeMillis())
                // Ringing only logs two timestamps and posts the UI event; it touches no sound.
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.RINGING, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // The only handled event that posts no UI event. The stop clears the started flag, so
            // the next start replaces the outgoing text with the in-call text.
            CallEvent.EARLY_MEDIA -> if (MediaObject.isAudioVideo(mo)) {
                stopForegroundNotification()
                val notifText = MainApplication.getMainContext().getString(R.string.string_incall)
                startForegroundNotification(19833898, R.drawable.call_notification_icon, notifText ?: "")
            }
            CallEvent.CONNECTED -> {
                // While ringing, only the ringback is stopped. Otherwise the audio mode is reset
                // instead.
                if (session.isRinging) {
                    NotificationHelper.getInstance().soundService.stopRingback()
                } else {
                    NotificationHelper.getInstance().soundService.resetAudioMode()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.CONNECTED, session.remoteNumber, args.info, session.buildSessionUI()))
                if (MediaObject.isAudioVideo(mo)) {
                    stopForegroundNotification()
                    val notifText = MainApplication.getMainContext().getString(R.string.string_incall)
                    startForegroundNotification(19833898, R.drawable.call_notification_icon, notifText)
                }
            }
            CallEvent.MEDIA_UPDATED -> {
                // Looks up the event's own session id, not the fallback. When `session` came from
                // the fallback, `updatedCp` is null and nothing is posted.
                val updatedCp: BaseCallSession? = AvSession.findSession(args.sessionId)
                if (updatedCp != null) {
                    Logger.info(TAG, "MEDIA_UPDATED !!!!!!!!!!" + updatedCp)
                    Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.sessionId)
                    if (!updatedCp.isLocalHeld) {
                        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.sessionId)
                        broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.MEDIA_UPDATED, session.remoteNumber, args.info, session.buildSessionUI()))
                    }
                }
            }
            CallEvent.POOR_CONNECTION -> {
                // The hold check uses the event's own session when it exists, else the resolved
                // one. The UI event always uses the resolved `session`.
                val poorCp: BaseCallSession = AvSession.findSession(args.sessionId) ?: session
                if (!poorCp.isLocalHeld) {
                    broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.POOR_CONNECTION, session.remoteNumber, args.info, session.buildSessionUI()))
                }
            }
            CallEvent.TERMINATED, CallEvent.TERMWAIT -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.sessionId)
                // The session is closed before the sound cleanup, but the `session` object is
                // still read afterwards for `isInFakeCall` and `buildSessionUI()`.
                AvSession.closeAndRelease(session)
                val notificationHelper = NotificationHelper.getInstance()
                notificationHelper.soundService.stopRingtone()
                notificationHelper.soundService.stopRingback()
                notificationHelper.soundService.resetAudioMode()
                notificationHelper.soundService.stopHoldTone()
                if (!session.isInFakeCall) {
                    // A normal hang-up plays `hang_up`. Most of the other terminal branches play
                    // `call_drop`.
                    notificationHelper.soundService.setEndTone(R.raw.hang_up)
                    notificationHelper.soundService.playEndTone()
                }
                notificationHelper.soundService.stopVibration()
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.TERMINATED, session.remoteNumber, args.info, session.buildSessionUI()))

            }
            // Same teardown as `TERMINATED`, but with the drop tone.
            CallEvent.INCOMPLETEADDRESS -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.sessionId)
                AvSession.closeAndRelease(session)
                val notificationHelper = NotificationHelper.getInstance()
                notificationHelper.soundService.stopRingtone()
                notificationHelper.soundService.stopRingback()
                notificationHelper.soundService.resetAudioMode()
                notificationHelper.soundService.stopHoldTone()
                if (!session.isInFakeCall) {
                    notificationHelper.soundService.setEndTone(R.raw.call_drop)
                    notificationHelper.soundService.playEndTone()
                }
                notificationHelper.soundService.stopVibration()
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.INCOMPLETEADDRESS, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // The session is closed and the power lock and notification are released for every
            // media type. Only audio/video calls reset audio, stop the ringback and play the busy
            // tone.
            CallEvent.BUSY -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.sessionId)
                AvSession.closeAndRelease(session)
                if (MediaObject.isAudioVideo(mo)) {
                    NotificationHelper.getInstance().soundService.resetAudioMode()
                    NotificationHelper.getInstance().soundService.stopRingback()
                    NotificationHelper.getInstance().soundService.playBusyTone()
                }
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.BUSY, session.remoteNumber, args.info, session.buildSessionUI()))

            }
            // For audio/video media the session is closed and torn down, and the main activity, if
            // present, has a window flag cleared. For other media only the UI event is posted and
            // the session stays open.
            CallEvent.UNAVAILABLE -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.sessionId)
                if (MediaObject.isAudioVideo(mo)) {
                    AvSession.closeAndRelease(session)
                    NotificationHelper.getInstance().soundService.resetAudioMode()
                    NotificationHelper.getInstance().soundService.stopRingback()
                    NotificationHelper.getInstance().soundService.stopHoldTone()
                    NotificationHelper.getInstance().soundService.setEndTone(R.raw.call_drop)
                    NotificationHelper.getInstance().soundService.playEndTone()
                    NotificationHelper.getInstance().soundService.stopVibration()
                    if ((NotificationHelper.getInstance().mainActivity) != null) {
                        NotificationHelper.getInstance().mainActivity.window.clearFlags(2 * 2 * 1048576)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundNotification()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.UNAVAILABLE, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // Teardown runs for every media type here, with no `isAudioVideo` check.
            CallEvent.NO_AUDIO -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.sessionId)
                AvSession.closeAndRelease(session)
                NotificationHelper.getInstance().soundService.stopRingtone()
                NotificationHelper.getInstance().soundService.stopRingback()
                NotificationHelper.getInstance().soundService.resetAudioMode()
                NotificationHelper.getInstance().soundService.setEndTone(R.raw.call_drop)
                NotificationHelper.getInstance().soundService.playEndTone()
                NotificationHelper.getInstance().soundService.stopHoldTone()
                NotificationHelper.getInstance().soundService.stopVibration()
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.NO_AUDIO, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // Stops the ringtone and resets the audio mode but keeps the session open.
            CallEvent.AUDIO -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.sessionId)
                NotificationHelper.getInstance().soundService.stopRingtone()
                NotificationHelper.getInstance().soundService.resetAudioMode()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.AUDIO, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            CallEvent.RESULT_CALL -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.sessionId)
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.RESULT_CALL, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // `onNoCredit()` is called first and the audio mode is reset before the session
            // closes. Ringtone and ringback are not touched in this branch.
            CallEvent.NOCREDIT -> {
                NotificationHelper.getInstance().onNoCredit()
                NotificationHelper.getInstance().soundService.resetAudioMode()
                AvSession.closeAndRelease(session)
                NotificationHelper.getInstance().soundService.setEndTone(R.raw.call_drop)
                NotificationHelper.getInstance().soundService.playEndTone()
                NotificationHelper.getInstance().soundService.stopHoldTone()
                NotificationHelper.getInstance().soundService.stopVibration()
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.NOCREDIT, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // Events with non-audio/video media are ignored. The current session id, the
            // call-screen action 0 and the call screen are set right away on this thread. The
            // power lock, notification and ringtone are started on the executor, and the UI event
            // is posted without waiting for them.
            CallEvent.INCOMING -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.sessionId)
                if (MediaObject.isAudioVideo(mo)) {
                    Logger.info(TAG, "Native Incoming !!!!!!!!!!" + session)

                    AvSession.currentSessionId = args.sessionId
                    val bundle = NotificationHelper.getInstance().audioPlayer.arguments
                    val key = AppConstants.callScreenAction
                    bundle.putInt(key, 0)
                    NotificationHelper.getInstance().audioPlayer.showCallScreen()

                    MainApplication.getExecutor().submit(Runnable {
                        // The task runs later on another thread, so the session may be gone by
                        // then. In that case it starts no power lock, no notification and no
                        // ringtone for a call that has already ended.
                        if (AvSession.findSession(session.sessionId) == null) {
                            return@Runnable
                        }
                        SystemServiceManager.acquirePowerLock()
                        val notifText = if (session.isVideoCall) MainApplication.getMainContext().getString(R.string.string_video_call_incoming) else MainApplication.getMainContext().getString(R.string.string_call_incoming)
                        startForegroundNotification(19833892, R.drawable.call_notification_icon, notifText ?: "")
                        val zangiEngine = NotificationHelper.getInstance()
                        // Any ringtone already playing is stopped before vibration starts and the
                        // incoming ringtone is set and started.
                        zangiEngine.soundService.stopRingtone()
                        zangiEngine.soundService.startVibration()
                        zangiEngine.soundService.setRingtone(R.raw.rington)
                        zangiEngine.soundService.startRingtone()
                    })
                    broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.INCOMING, session.remoteNumber, args.info, session.buildSessionUI()))
                }
            }
            CallEvent.REMOTE_HOLD -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.sessionId)
                // The hold tone is skipped when the local side also holds.
                if (!session.isLocalHeld) {
                    NotificationHelper.getInstance().soundService.setHoldTone(R.raw.hold)
                    NotificationHelper.getInstance().soundService.startHoldTone()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.REMOTE_HOLD, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            CallEvent.REMOTE_RESUME -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.sessionId)
                // The hold tone stops when the remote side resumes.
                NotificationHelper.getInstance().soundService.stopHoldTone()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.REMOTE_RESUME, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            CallEvent.LOCAL_HOLD_OK -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.sessionId)
                // The hold tone stops once the local hold is confirmed.
                NotificationHelper.getInstance().soundService.stopHoldTone()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.LOCAL_HOLD_OK, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            CallEvent.LOCAL_RESUME_OK -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.sessionId)
                // The hold tone starts again when the local side resumes while the remote side
                // still holds.
                if (session.isRemoteHeld) {
                    NotificationHelper.getInstance().soundService.setHoldTone(R.raw.hold)
                    NotificationHelper.getInstance().soundService.startHoldTone()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.LOCAL_RESUME_OK, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            CallEvent.VIDEO_ON -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.info)
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.VIDEO_ON, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // Same teardown shape as `FAILED`, except that the ringtone is not stopped.
            CallEvent.CLOSE_CALL_RESULT -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.sessionId)
                AvSession.closeAndRelease(session)
                NotificationHelper.getInstance().soundService.stopRingback()
                NotificationHelper.getInstance().soundService.resetAudioMode()

                NotificationHelper.getInstance().soundService.setEndTone(R.raw.call_drop)
                NotificationHelper.getInstance().soundService.playEndTone()
                NotificationHelper.getInstance().soundService.stopHoldTone()
                NotificationHelper.getInstance().soundService.stopVibration()
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.CLOSE_CALL_RESULT, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // Same pattern as `UNAVAILABLE`: teardown only for audio/video media, while the UI
            // event is posted for every media type.
            CallEvent.NOT_FOUND -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + session.sessionId)
                if (MediaObject.isAudioVideo(mo)) {
                    AvSession.closeAndRelease(session)
                    val zangiEngine = NotificationHelper.getInstance()
                    zangiEngine.soundService.resetAudioMode()
                    zangiEngine.soundService.stopRingback()
                    zangiEngine.soundService.stopHoldTone()

                    zangiEngine.soundService.setEndTone(R.raw.call_drop)
                    zangiEngine.soundService.playEndTone()
                    zangiEngine.soundService.stopVibration()
                    if ((NotificationHelper.getInstance().mainActivity) != null) {
                        NotificationHelper.getInstance().mainActivity.window.clearFlags(2 * 2 * 1048576)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundNotification()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.NOT_FOUND, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // Same pattern as `NOT_FOUND` and `UNAVAILABLE`, with its own UI event type.
            CallEvent.REQUEST_TIME_OUT -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.sessionId)
                if (MediaObject.isAudioVideo(mo)) {
                    AvSession.closeAndRelease(session)
                    val zangiEngine = NotificationHelper.getInstance()
                    zangiEngine.soundService.resetAudioMode()
                    zangiEngine.soundService.stopRingback()
                    zangiEngine.soundService.stopHoldTone()

                    zangiEngine.soundService.setEndTone(R.raw.call_drop)
                    zangiEngine.soundService.playEndTone()
                    zangiEngine.soundService.stopVibration()
                    if ((NotificationHelper.getInstance().mainActivity) != null) {
                        val activity = NotificationHelper.getInstance().mainActivity
                        activity.window.clearFlags(2 * 2 * 1048576)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundNotification()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.REQUEST_TIME_OUT, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            // After the shared teardown, the call's direction picks the UI event:
            // `CLOSE_ANSWERING_OUTGOING` or `CLOSE_ANSWERING_INCOMING`.
            CallEvent.CLOSE_ANSWERING -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.sessionId)
                AvSession.closeAndRelease(session)

                val zangiEngine = NotificationHelper.getInstance()
                zangiEngine.soundService.stopRingback()
                zangiEngine.soundService.resetAudioMode()

                zangiEngine.soundService.setEndTone(R.raw.call_drop)
                zangiEngine.soundService.playEndTone()
                zangiEngine.soundService.stopHoldTone()
                zangiEngine.soundService.stopVibration()
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()

                if (session.isOutgoing) {
                    broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.CLOSE_ANSWERING_OUTGOING, session.remoteNumber, args.info, session.buildSessionUI()))
                } else {
                    broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.CLOSE_ANSWERING_INCOMING, session.remoteNumber, args.info, session.buildSessionUI()))
                }
            }
            // Full teardown: ringtone, ringback, hold tone and vibration are stopped, and the
            // audio mode, power lock and notification are released.
            CallEvent.FAILED -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.sessionId)
                AvSession.closeAndRelease(session)
                val zangiEngine = NotificationHelper.getInstance()
                zangiEngine.soundService.stopRingtone()
                zangiEngine.soundService.stopRingback()
                zangiEngine.soundService.resetAudioMode()

                zangiEngine.soundService.setEndTone(R.raw.call_drop)
                zangiEngine.soundService.playEndTone()
                zangiEngine.soundService.stopHoldTone()
                zangiEngine.soundService.stopVibration()
                SystemServiceManager.releasePowerLock()
                stopForegroundNotification()
                broadcastUiEvent(ZangiUIEventArgs(args.sessionId, UiEventType.FAILED, session.remoteNumber, args.info, session.buildSessionUI()))
            }
            else -> {
            }
        }
    }

    /**
     * Wraps the args in an `Intent` extra under `EXTRA_NAME` and posts it as `ACTION_UI_EVENT`.
     * `putExtra` accepts only `Parcelable` or `Serializable` values, so `ZangiUIEventArgs` must be
     * one of them.
     */
    private fun broadcastUiEvent(args: ZangiUIEventArgs) {
        val data = Intent()
        data.putExtra(ZangiUIEventArgs.EXTRA_NAME, args)
        NotificationCenter.EventBus.post(EventType.ACTION_UI_EVENT, data)
    }

    private var foregroundServiceStarted = false

    /**
     * The lock is the `SignalingManager` object. The main thread and the `INCOMING` executor task
     * can both call this method, and the lock makes the check-and-set atomic. Only the first call
     * after a stop sends an intent; the id, icon and text of later calls are ignored until the
     * next stop.
     */
    @Synchronized
    fun startForegroundNotification(notificationId: Int, drawableId: Int, notoficationText: String) {
        if (!foregroundServiceStarted) {
            Logger.info(TAG, "startOnForegroundService OK")
            foregroundServiceStarted = true
            val startIntent = Intent(MainApplication.getMainContext(), ForegroundService::class.java)
            startIntent.action = "STARTFOREGROUND_ACTION"
            // The service receives the notification id, icon and text under these three extra
            // keys.
            startIntent.putExtra("STOPFOREGROUND_NOTIFICATION_ID", notificationId)
            startIntent.putExtra("STOPFOREGROUND_DRAWABLE_ID", drawableId)
            startIntent.putExtra("STOPFOREGROUND_NOTIFICATION_TEXT", notoficationText)
            MainApplication.getMainContext().startService(startIntent)
        }
    }

    /**
     * Acts only after a start, so repeated stops, or a stop with no start, do nothing. It cancels
     * the call notifications and sends no stop intent to the service. In the terminal branches the
     * session is closed before this runs, so `CALL_FORGROUND_NOTIFICATION` is posted only if no
     * other session is active.
     */
    @Synchronized
    fun stopForegroundNotification() {
        if (foregroundServiceStarted) {
            Logger.info(TAG, "stopOnForegroundService OK")
            foregroundServiceStarted = false
            val notificationHelper = NotificationHelper.getInstance()
            notificationHelper.cancelCallNotifications()

            if (!AvSession.hasActiveSession()) {
                NotificationCenter.EventBus.post(EventType.CALL_FORGROUND_NOTIFICATION, null)
            }
        }
    }
}

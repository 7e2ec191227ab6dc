/*
 * Connects the signalling engine's callback stream to the app's call sessions, registration state
 * and recent-call list, and controls the start/stop lifecycle and a 7-second "check phase" window.
 * The engine delivers each RtmpEvent to RtmpEventListener.onRtmpEvent. That method checks the
 * event, then queues it on a single high-priority thread. There, each event runs under
 * AvSession.callLock and is dispatched by type to RegistrationService, AvSession, the signalling
 * manager or the recent service. The lifecycle methods toggle the started/starting/stopping flags
 * under the same callLock, so those flags and event handling are serialized. setSignalingManager
 * must run before any event or start() notifies, because every notification dereferences the
 * manager with !!.
 */
package com.zalrebex.zangi.core.services.impl

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.RtmpEvent
import com.zalrebex.zangi.core.RtmpEventType
import com.zalrebex.zangi.core.RtmpEventType.*
import com.zalrebex.zangi.core.call.SignallingServiceContract
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.events.CallEvent
import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.RegistrationEvent
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.signal.BaseCallSession
import com.zalrebex.zangi.core.signal.CallInterface
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.CallLog2
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.Predicate
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.wrapper.CallMediaType
import com.zalrebex.zangi.core.wrapper.CallSessionId
import com.zalrebex.zangi.core.wrapper.RtmpCallback
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A singleton object, so its state (flags, handler, check-phase timestamp) is shared by every
 * caller and by the nested listener, which reads it directly.
 */
@SuppressLint("StaticFieldLeak")
object SignallingService : ZangiServiceBase(), SignallingServiceContract {
    /**
     * Also read by the nested classes, so all log lines share this tag.
     */
    private val TAG: String = SignallingService::class.java.simpleName

    /**
     * Created by start() on the main looper and cleared by stop(); a null value means the next
     * start() builds a new one.
     */
    private var handler: Handler? = null

    /**
     * Volatile because onRtmpEvent reads it on the engine's callback thread without taking
     * callLock; writes happen under callLock in start()/stop().
     */
    @Volatile private var started: Boolean = false
    /**
     * Only read and written inside synchronized(AvSession.callLock), so it needs no volatile; it
     * keeps a second start() from running while the first one is still in progress.
     */
    private var starting: Boolean = false
    /**
     * Read lock-free by onRtmpEvent like started; while true, all events except incoming calls are
     * rejected.
     */
    @Volatile private var stopping: Boolean = false
    /**
     * Guards session termination in closeSessionWithEvent; it is always taken while
     * AvSession.callLock is already held, so the lock order is callLock then lock.
     */
    private val lock: Any = Any()

    /**
     * Receives every registration and invite notification; it is dereferenced with !!, so it must
     * be set before start() or any event arrives.
     */
    private var signallingManager: ISignalingManager? = null
    /**
     * Wall-clock start of the check-phase window; getCheckPhaseDuration and isInCheckPhase both
     * measure 7000 ms from this value.
     */
    private var lastCheckTimeMillis: Long = System.currentTimeMillis()

    /**
     * Registers the listener when the object is first initialized, so engine callbacks can arrive
     * before start(); until start() completes, onRtmpEvent drops every event except incoming
     * calls.
     */
    init {
        ZangiWrapper.setRtmpCallBack(RtmpEventListener(this))
    }

    /**
     * Sends "active" as the inverse of the background flag, e.g. inBackground = true sends false.
     * It is called after a successful registration so the server learns the current state.
     */
    fun syncAppState() {
        val state = !RegistrationService.inBackground
        setAppState(state)
    }

    /**
     * Must be called before start(), because start() and every event handler notify through this
     * manager with !!.
     */
    override fun setSignalingManager(mng: ISignalingManager) {
        signallingManager = mng
    }


    /**
     * On return to the foreground, starts a contact sync unless the syncing flag says one is
     * already running, then records the new mode and broadcasts it.
     */
    override fun onBackgroundModeChanged(inBackground: Boolean) {
        if (!inBackground) {
            val syncing = configurationService.getBoolean(AppConstants.syncingKey, false)
            if (!syncing) {
                val contactsService = contactService
                contactsService.scheduleSync()
            }
        }

        // Set before the notification below, so observers reading RegistrationService.inBackground
        // during BACKGROUND_MODE_CHANGED see the new value.
        RegistrationService.inBackground = inBackground

        NotificationCenter.postNotification(NotificationCenter.EventType.BACKGROUND_MODE_CHANGED, inBackground)
        // The storage-permission reset happens only on the foreground transition, after observers
        // have been notified.
        if (!inBackground) {
            CryptManager.ressetIsStoragePermission()
        }
    }

    override fun isActive(): Boolean {
        return networkService.isActive()
    }

    /**
     * Reports the same flag as isConnected(); both methods read RegistrationService.isConnected.
     */
    override fun isRegistered(): Boolean {
        return RegistrationService.isConnected
    }

    override fun isConnected(): Boolean {
        return RegistrationService.isConnected
    }

    /**
     * Restarts the 7-second check-phase window only when the service is not registered and the app
     * is coming to the foreground; every other combination leaves the timestamp unchanged.
     */
    override fun setBackgroundMode(background: Boolean) {
        if (!isRegistered()) {
            if (!background) {
                lastCheckTimeMillis = System.currentTimeMillis()
                Logger.i(TAG, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = $lastCheckTimeMillis")
            }
        }
    }

    /**
     * Hands the work to the application executor so the caller never blocks on the engine;
     * AppStateRunnable then forwards the state only if the engine reports a connection.
     */
    override fun setAppState(active: Boolean) {
        MainApplication.getExecutor().submit(com.zalrebex.zangi.core.services.impl.SignallingService.AppStateRunnable(active))
    }

    /**
     * Delegates entirely to RegistrationService, which decides whether to reconnect.
     */
    fun handleNetworkChange() {
        Logger.i(TAG, "networkChange()")
        RegistrationService.onNetworkChange()
    }

    /**
     * Called when a push message wakes the app; RegistrationService decides how to reconnect.
     */
    override fun wakeFromPush() {
        Logger.i(TAG, "wakeFromPush()")
        RegistrationService.onPushWakeUp()
    }

    /**
     * Idempotent. If the service is already started, or another thread is mid-start, the call
     * returns true at once without waiting. Otherwise it posts REGISTRATION_INPROGRESS, opens a
     * new check-phase window, ensures the handler exists and starts RegistrationService. The
     * method always returns true.
     */
    override fun start(): Boolean {
        Logger.i(TAG, "start()")
        // The check and the set of starting happen in one critical section, so two concurrent
        // callers cannot both pass this point.
        synchronized(AvSession.callLock) {
            if (started || starting) {
                return true
            }
            starting = true
        }

        Logger.i(TAG, "starting...")
        notifyRegistrationEvent(RegistrationEventArgs(RegistrationEvent.REGISTRATION_INPROGRESS, 1, "Trying to login"))
        // Start of the 7-second window used by getCheckPhaseDuration and isInCheckPhase.
        lastCheckTimeMillis = System.currentTimeMillis()
        Logger.i(TAG, "CHECK_PHASE start() lastCheckTimeMillis = $lastCheckTimeMillis")

        if (handler == null) {
            initHandler()
        }
        // Fall back to a looper on the calling thread
        if (handler == null) {
            // Looper.loop() does not return until this thread's looper quits, so startService and
            // the flag update below run only after that.
            Looper.prepare()
            initHandler()
            Looper.loop()
        }

        // started becomes true only after this returns, so events arriving during startup other
        // than incoming calls are still dropped.
        RegistrationService.startService()

        synchronized(AvSession.callLock) {
            starting = false
            started = true
        }

        return true
    }

    /**
     * Idempotent like start(). It does nothing if the service never started or a stop is already
     * in progress. Otherwise it stops registration, discards pending handler messages and drops
     * the handler. The flags are then reset so a later start() can run again.
     */
    override fun stop(): Boolean {
        Logger.i(TAG, "stop()")
        synchronized(AvSession.callLock) {
            if (!started || stopping) {
                return true
            }
            stopping = true
        }

        Logger.d(TAG, "stopping...")
        RegistrationService.stopService()
        // Passing null removes every pending message and callback, so no queued registration
        // notice fires after stop.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        synchronized(AvSession.callLock) {
            stopping = false
            started = false
        }

        return true
    }


    /**
     * The check-phase duration plus a fixed 5000 ms margin. Example: with 5000 ms of the window
     * left, the timeout is 10000 ms.
     */
    override fun getCheckPhaseTimeout(): Long {
        return getCheckPhaseDuration()+5000
    }

    /**
     * Throws NullPointerException via !! if setSignalingManager has not been called.
     */
    override fun getSignalingManager(): ISignalingManager {
       return signallingManager!!
    }


    /**
     * Returns the milliseconds left in the 7-second window that began at lastCheckTimeMillis,
     * clamped to 1 when out of range. Example: started at 10000 and now 12000 gives 5000. Now
     * 18000 gives -1000, which becomes 1. A clock moved backward past the start would give more
     * than 7000, which also becomes 1.
     */
    override fun getCheckPhaseDuration(): Long {
        val nowMillis = Date().time
        val actualDuration = lastCheckTimeMillis + 7000 - nowMillis
        Logger.i(TAG, "CHECK_PHASE actualDuration = $actualDuration")
        return if (1 > actualDuration || TimeUnit.SECONDS.toMillis(7) < actualDuration) 1 else actualDuration
    }

    /**
     * True while less than 7000 ms have passed since lastCheckTimeMillis. Example: 6999 ms gives
     * true and 7000 ms gives false; a clock set backward gives a negative duration and therefore
     * true.
     */
    override fun isInCheckPhase(): Boolean {
        val nowMillis = Date().time
        val duration = nowMillis - lastCheckTimeMillis
        return duration < 7_000
    }

    /**
     * Uses the main looper, so handleMessage always runs on the UI thread whatever thread called
     * start().
     */
    private fun initHandler() {
        handler = RegistrationHandler(Looper.getMainLooper())
    }

    /**
     * The second argument is always 0 for invites sent from this class.
     */
    private fun notifyInviteEvent(args: InviteEventArgs) {
        signallingManager!!.actionInviteEvent(args, 0)
    }

    private fun notifyRegistrationEvent(args: RegistrationEventArgs) {
        signallingManager!!.actionRegistrationEvent(args)
    }

    /**
     * Turns message codes into registration notifications: what == 1 posts "Trying to login" (in
     * progress), and any other code posts "Connection lost". Being nested in the object, it calls
     * the object's private notifyRegistrationEvent directly.
     */
    class RegistrationHandler internal constructor(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                notifyRegistrationEvent(RegistrationEventArgs(RegistrationEvent.REGISTRATION_INPROGRESS, 1, "Trying to login"))
            } else {
                notifyRegistrationEvent(RegistrationEventArgs(RegistrationEvent.CONNECTION_NOK, 1, "Connection lost"))
            }
        }
    }

    /**
     * Forwards the app state only when ZangiWrapper.isConnected() returns a positive value;
     * otherwise the state is dropped, and syncAppState re-sends it after the next successful
     * registration.
     */
    internal class AppStateRunnable(private val appState: Boolean) : Runnable {
        override fun run() {
            if (ZangiWrapper.isConnected() > 0) {
                Logger.i(TAG, "!!!!!SET APP STATE $appState")
                ZangiWrapper.setAppState(appState)
            }
        }
    }

    /**
     * Receives engine callbacks on the caller's thread and re-dispatches each event onto its own
     * single worker thread, where all session and registration changes for that event happen under
     * AvSession.callLock.
     */
    class RtmpEventListener(private val signallingService: SignallingService) : RtmpCallback {
        private val executor: ThreadPoolExecutor

        init {
            val MIN_THREAD_NUM = 4
            val MAX_THREAD_NUM = Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1)
            val AUVAILABLE_TIME = 500

            // A single thread runs the tasks one at a time, in the order they were submitted.
            executor = ThreadPoolExecutor(1, 1, AUVAILABLE_TIME.toLong(), TimeUnit.MILLISECONDS, LinkedBlockingQueue(), PriorityThreadFactory)
        }

        /**
         * Gives worker threads maximum priority so queued signalling events are not starved by
         * ordinary app threads.
         */
        private object PriorityThreadFactory : ThreadFactory {
            override fun newThread(r: Runnable): Thread {
                val thread = Thread(r)
                thread.priority = Thread.MAX_PRIORITY
                return thread
            }
        }

        /**
         * Matches the outgoing session that neither side has put on hold; the OUTGOINGCALL branch
         * uses it to pick the session that gets the OUTGOING notice.
         */
        private object ActiveSessionFilter : Predicate<AvSession> {
            override fun test(session: AvSession?): Boolean {
                return session != null && session.isOutgoing()
                        && !session.isLocalHeld() && !session.isRemoteHeld()
            }
        }

        /**
         * Returns -1 when the event is rejected (unknown type, or service not running and the
         * event is not an incoming call) and 0 once it is queued. The caller learns nothing about
         * how the queued work turns out. Caller fields are read here, before queuing, and captured
         * by the task. The task holds AvSession.callLock for the whole dispatch and ends by
         * refreshing the recent-call type for the session.
         */
        @SuppressLint("LongLogTag")
        override fun onRtmpEvent(event: RtmpEvent): Int {
            val type = event.getEventType()
            if (type == null) {
                val msg = "ERROR: Received unsopported Event type"
                Logger.e(TAG, msg)
                Logger.e(TAG, msg)
                Logger.e(TAG, msg)
                return -1
            }
            // Incoming calls pass even when stopped or stopping, so a call that wakes the app can
            // still be shown; every other type is dropped.
            if (!started || stopping) {
                if (type !== RtmpEventType.RTMP_CALL_EVENT_TYPE_INCOMING) {
                    Logger.i(TAG, String.format("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! SIGNALLING IS STOPPED BUT RECEIVING EVENTS type=%s", type))
                    return -1
                }
            }
            val avatarHash: String? = event.getAvatarHash()
            val firstName: String? = event.getFirstName()
            val lastName: String? = event.getLastName()
            // A missing call id becomes the empty string, so every lookup below works with a
            // non-null key.
            val sessionId = event.getCallId() ?: ""

            val data = event.isbData()
            var number: String? = event.getCallNumber()
            var displayName = event.getDisplayName()
            // A display name equal to the number is blanked, so later code sees "" rather than a
            // repeat of the number.
            if (number != null && displayName != null && number == displayName) {
                displayName = ""
            }
            val callTime = event.getCallTime()
            executor.submit(Runnable {
                // Serializes event handling with start()/stop() flag changes and with other code
                // that locks callLock to touch sessions.
                synchronized(AvSession.callLock) {
                    Logger.i(TAG, String.format("!!!!! OnRtmpEvent (%s,%s, %s)", "Register", sessionId, type))
                    Logger.i(TAG, "PING-PONG OnRtmpEvent sessionId= $sessionId")
                    when (type) {
                        RTMP_STATUS_EVENT_TCPCONNECTED -> {
                            Logger.i(TAG, "TCP CONNECTED!!!")
                            // Lets RegistrationService continue its connect sequence once the
                            // socket is up.
                            RegistrationService.onTcpConnected()
                        }
                        RTMP_STATUS_EVENT_VIDEO_ON -> {
                            Logger.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + type.toString())
                            Logger.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ $data")
                            // Most call branches below share this pattern: look up the session by
                            // id and act only if it exists and is not TERMINATED, so late events
                            // for ended calls are ignored.
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.VIDEO_ON, session.getMediaType(), data.toString()))
                            }
                        }
                        RTMP_STATUS_EVENT_TCPDISCONNECTED -> {
                            Logger.i(TAG, "TCP DISCONNECTED!!!")
                            // Re-registration is started here only while at least one call session
                            // is active; with no calls the disconnect is only logged.
                            if (AvSession.getActiveSessionCount() > 0) {
                                RegistrationService.startRegistration()
                            }
                        }
                        RTMP_REG_EVENT_TYPE_REGISTRATION_FAILURE -> {
                            // REGISTRATION_NOK is sent only when the message contains "401
                            // Unauthorized", compared case-insensitively; a null message counts as
                            // no match. RegistrationService.onRegistrationFailed runs in every
                            // case.
                            if (event.getMessageType()?.toLowerCase()?.contains("401 Unauthorized".toLowerCase()) ?: false)
                                signallingService.notifyRegistrationEvent(RegistrationEventArgs(RegistrationEvent.REGISTRATION_NOK, 1, event.getMessageType()))
                            RegistrationService.onRegistrationFailed()
                        }
                        RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS -> {
                            Logger.i(TAG, "KY -> registrationSucess")
                            // The order matters: keys, register time, registration state, rooms
                            // and app state are updated before settings are read and before
                            // REGISTRATION_OK is posted, so listeners of that notice see a fully
                            // connected state.
                            CryptManager.addKeysToServer()
                            val registerTime: Long = event.getRegisterTime()
                            ZangiEngine.setRegisterTime(registerTime)
                            ZangiEngine.onRegisterTimeSet()
                            RegistrationService.onRegistrationConnected()

                            RoomManager.connected()
                            signallingService.syncAppState()
                            // For this event the data flag carries the socket's background mode;
                            // false only produces an error log.
                            val backgroundMode = data
                            if (!backgroundMode) {
                                Logger.e(TAG, "!!!!!!!!!!!!!!!!!!!!  SOCKET IN BG MODE FALSE from SERVER")
                            }
                            // Reports the current network type to the engine right after
                            // connecting.
                            val type = NetUtils.getNetworkType()
                            ZangiWrapper.onNetChange(type.getValue())
                            try {
                                // Missing keys raise JSONException and absent settings are caught
                                // as NullPointerException, and the remaining steps still run.
                                // Example: if "stInvite" is missing, stShare is already stored but
                                // stInvite and abc are skipped.
                                val json = JSONObject(event.getSettings())
                                ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stShareKey, json.getInt("stShare"))
                                ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stInviteKey, json.getInt("stInvite"))
                                ZangiWrapper.setAudioBlockCountry(json.getInt("abc"))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            // Set after every successful registration, even when the settings
                            // could not be parsed.
                            ZangiEngine.getInstance().getConfigurationService().putBoolean(AppConstants.firstLoginSuccessKey, true)
                            // REGISTRATION_OK goes out only with a non-empty message; an empty one
                            // still completes every other success step.
                            if (!StringUtils.isEmpty(event.getMessageType())) {
                                signallingService.notifyRegistrationEvent(RegistrationEventArgs(RegistrationEvent.REGISTRATION_OK, 1, event.getMessageType()))
                            }
                            ZangiEngine.getInstance().getProfileService().saveProfile()
                        }
                        RTMP_REG_EVENT_TYPE_UNREGISTRATION_SUCCESS -> signallingService.notifyRegistrationEvent(RegistrationEventArgs(RegistrationEvent.UNREGISTRATION_OK, 1, "Register"))
                        RTMP_CALL_EVENT_TYPE_OUTGOINGCALL -> {
                            val syncNumber = event.getSyncNumber()
                            // A sync number, when present, is stored with an empty second value
                            // before the outgoing notice.
                            if (syncNumber != null) {
                                ZangiEngine.getInstance().getStorageService().updateSyncNumber(syncNumber, "")
                            }
                            // The session is chosen by the filter, not by sessionId, but the
                            // notice carries the event's sessionId. With no outgoing, unheld
                            // session, no notice is sent.
                            val session = AvSession.findSessionWhere(com.zalrebex.zangi.core.services.impl.SignallingService.RtmpEventListener.ActiveSessionFilter)
                            if (session != null) {
                                signallingService.notifyInviteEvent(InviteEventArgs(sessionId, CallEvent.OUTGOING, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_EVENT_RESULT_CALL -> {
                            Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=$sessionId")
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                signallingService.notifyInviteEvent(InviteEventArgs(sessionId, CallEvent.RESULT_CALL, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_STATUS_EVENT_AUDIO -> {
                            // Marks video as requested whenever audio arrives for a live session.
                            // Accepted sessions get an AUDIO notice, and outgoing ones first pass
                            // through onCallAccepted. For sessions not yet accepted, the sound
                            // service is told only when the session is active and in early media.
                            val session2 = AvSession.findSession(sessionId)
                            if (session2 != null && session2.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=$sessionId")
                                session2.setVideoRequested(true)
                                if (session2.isAccepted()) {
                                    if (!session2.isIncoming()) {
                                        onCallAccepted(sessionId)
                                    }
                                    signallingService.notifyInviteEvent(InviteEventArgs(sessionId, CallEvent.AUDIO, session2.getMediaType(), "Register"))
                                } else if (session2.isActive() && session2.isEarlyMedia()) {
                                    ZangiEngine.getInstance().getSoundService().onAudioReceived()
                                    ZangiEngine.getInstance().getSoundService().onAudioReceived()
                                }
                            }
                        }
                        // The same acceptance logic is reached from RTMP_STATUS_EVENT_AUDIO and
                        // from linked incoming calls.
                        RTMP_CALL_EVENT_TYPE_ACCEPTED -> onCallAccepted(sessionId)
                        RTMP_CALL_EVENT_TYPE_REMOTE_HOLD -> {
                            Logger.i(TAG, "PING-PONG REMOTE_HOLD sessionId = $sessionId")
                            val session = AvSession.findSession(sessionId)
                            // The !isRemoteHeld() check makes duplicate hold events harmless: a
                            // session already held by the remote side gets no second state change
                            // or notice.
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED && !session.isRemoteHeld()) {
                                Logger.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = $sessionId")
                                session.remoteHold()
                                signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.REMOTE_HOLD, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_CALL_EVENT_TYPE_REMOTE_UNHOLD -> {
                            Logger.i(TAG, "PING-PONG REMOTE_RESUME sessionId = $sessionId")
                            val session = AvSession.findSession(sessionId)
                            // Mirror of the hold branch: the session resumes and is announced only
                            // if it is currently remotely held.
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED && session.isRemoteHeld()) {
                                Logger.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = $sessionId")
                                session.remoteResume()
                                signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.REMOTE_RESUME, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK -> {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = $sessionId")
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = $sessionId")
                                signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.LOCAL_HOLD_OK, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK -> {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = $sessionId")
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = $sessionId")
                                signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.LOCAL_RESUME_OK, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_CALL_EVENT_TYPE_INCOMING -> {
                            Logger.i(TAG, "PING-PONG OnRtmpEvent INCOMING sessionId = $sessionId")
                            // The incoming-call path asserts the number with !!, so an incoming
                            // event without a number throws inside the worker task.
                            handleIncomingCall(event, number!!, sessionId, displayName, "Register", firstName, lastName, avatarHash)
                        }
                        RTMP_CALL_EVENT_TYPE_RINGING_WM -> {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM sessionId = $sessionId")
                            // The session is looked up once and used for both checks. An active
                            // session is first initialized and moved to IN_CALL, then the same
                            // RINGING notice as the plain ringing event is sent.
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM broadcastInviteEvent sessionId = $sessionId")
                                if (session.isActive()) {
                                    session.initialize()
                                    session.setState(BaseCallSession.State.IN_CALL)
                                }
                            }
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $sessionId")
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $sessionId")
                                signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.RINGING, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_CALL_EVENT_TYPE_RINGING -> {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $sessionId")
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $sessionId")
                                signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.RINGING, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_CALL_EVENT_TYPE_MISSEDCALL -> {
                            Logger.i(TAG, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=$sessionId")
                            // A missed call is recorded only when no session exists for the id;
                            // see handleMissedCall.
                            handleMissedCall(event, sessionId, number, displayName, callTime, avatarHash, firstName, lastName)
                        }
                        RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 -> {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $sessionId")
                            val session = AvSession.findSession(sessionId)
                            // Ends the current call and hands its role to the incoming call id.
                            // The old session records the new id as linkedSessionId. The new id
                            // becomes the current session and the old id the secondary one.
                            // REPLACE_CALL_ID then tells listeners about the new id.
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "onIncoming -> PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $sessionId")
                                session.endCall()
                                session.linkedSessionId = event.getIncomingCallId()
                                AvSession.replaceSession(sessionId, event.getIncomingCallId())
                                AvSession.currentSessionId = event.getIncomingCallId()
                                AvSession.secondarySessionId = sessionId
                                NotificationCenter.postNotification(NotificationCenter.EventType.REPLACE_CALL_ID, event.getIncomingCallId())
                            }
                        }
                        // For busy, decline and the plain close events, the event's local flag
                        // becomes the session's fake-call flag. The remaining close events below
                        // always pass false.
                        RTMP_CALL_EVENT_TYPE_BUSY_HERE, RTMP_CALL_EVENT_TYPE_DECLINE -> closeSessionWithEvent(sessionId, CallEvent.BUSY, event.isLocal())
                        RTMP_CALL_EVENT_TYPE_CLOSED, RTMP_CALL_EVENT_TYPE_NOSUCHCALL, RTMP_CALL_EVENT_TYPE_CANCELED -> closeSessionWithEvent(sessionId, CallEvent.TERMINATED, event.isLocal())
                        RTMP_CALL_EVENT_TYPE_STATUS -> {
                            Logger.i(TAG, "PING-PONG OnRtmpEvent INFO sessionId=$sessionId")
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                Logger.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session" + session.toString())
                                Logger.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session Id" + session.getSessionId())
                                // Stores the status text on the session before the INFO notice, so
                                // listeners can read it from the session.
                                session.setCallInfo(event.getMessageType())
                                Logger.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS INFO" + event.getMessageType())
                                signallingService.notifyInviteEvent(InviteEventArgs(sessionId, CallEvent.INFO, session.getMediaType(), "Register"))
                            }
                        }
                        RTMP_STATUS_EVENT_INITMEDIA -> {
                            Logger.i(TAG, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = $sessionId")
                            val session = AvSession.findSession(sessionId)
                            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                                session.initialize()
                            }
                        }
                        RTMP_STATUS_EVENT_NOAUDIO -> closeSessionWithEvent(sessionId, CallEvent.NO_AUDIO, false)
                        RTMP_CALL_EVENT_TYPE_FAILED -> closeSessionWithEvent(sessionId, CallEvent.FAILED, false)
                        RTMP_CALL_EVENT_TYPE_TEMPORARILY_UNAVAILABLE, RTMP_CALL_EVENT_TYPE_NOT_ACCEPTABLE_HERE -> closeSessionWithEvent(sessionId, CallEvent.UNAVAILABLE, false)
                        RTMP_CALL_EVENT_TYPE_REQUESTTIMEOUT -> closeSessionWithEvent(sessionId, CallEvent.REQUEST_TIME_OUT, false)
                        RTMP_CALL_EVENT_TYPE_NOT_FOUND -> closeSessionWithEvent(sessionId, CallEvent.NOT_FOUND, false)
                        RTMP_STATUS_CLOSE_ANSWERING -> closeSessionWithEvent(sessionId, CallEvent.CLOSE_ANSWERING, false)
                        RTMP_STATUS_CLOSE_CALL_RESULT -> closeSessionWithEvent(sessionId, CallEvent.CLOSE_CALL_RESULT, false)
                        RTMP_CALL_EVENT_TYPE_INCOMPLETEADDRESS -> closeSessionWithEvent(sessionId, CallEvent.INCOMPLETEADDRESS, event.isLocal())
                        RTMP_CALL_EVENT_TYPE_NOTENOUGHCREDIT -> closeSessionWithEvent(sessionId, CallEvent.NOCREDIT, event.isLocal())
                        else -> {
                        }
                    }

                    // Runs after every event type, including ignored ones, so an active session's
                    // recent entry always reflects its current direction.
                    updateRecentType(sessionId)
                }
            })
            return 0
        }

        /**
         * Always clears secondarySessionId, even when no session is found. For a live session, it
         * marks it TERMINATED and stores the last call traffic byte count as the recent entry's
         * sequence. It then saves the entry, records the fake-call flag and sends the given event.
         * The session is returned even when it was already terminated or is null.
         */
        @SuppressLint("LongLogTag")
        private fun closeSessionWithEvent(sessionId: String, tag: CallEvent, callWasCancelled: Boolean): AvSession? {
            AvSession.secondarySessionId = null
            Logger.i(TAG, "PING-PONG InviteEventTypes $tag sessionId = $sessionId")
            val session = AvSession.findSession(sessionId)
            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                // Taken while callLock is already held by the caller task, so this nesting order
                // must be kept anywhere both locks are used.
                synchronized(lock) {
                    session.setState(BaseCallSession.State.TERMINATED)
                    val recent = session.getZangiRecent()
                    recent.setSequence(ZangiWrapper.getLastCallTrafficBytes())
                    updateRecentCall(session.getZangiRecent(), sessionId)
                    session.setInFakeCall(callWasCancelled)
                    Logger.i(TAG, "PING-PONG OnRtmpEvent CloseCall broadcastInviteEvent sessionId=$sessionId")
                    signallingService.notifyInviteEvent(InviteEventArgs(sessionId, tag, session.getMediaType(), "Call Ending..."))
                }
            }
            return session
        }

        /**
         * Picks one of four paths. An id already in CallLog2 is a repeat: a finished call gets a
         * hang-up, a running one a fresh "trying". An unlinked existing session is unmuted and
         * hung up if already terminated. A linked session, as left by BUSY_HERE_2, is accepted
         * directly. A new id becomes either a rejected busy call or a new incoming session.
         */
        @SuppressLint("LongLogTag")
        private fun handleIncomingCall(event: RtmpEvent, number: String, sessionId: String, displayName: String?, regId: String?,
                                       firstName: String?, lastName: String?, avatarHas: String?) {
            var callerNumber = number

            // For numbers beginning with "87", the event's number is used as the caller number
            // only if it is a known contact, a stored number, or has at least one message;
            // otherwise the original number stays.
            val isSyncNumber = number.startsWith("87")
            if (isSyncNumber && "" != event.getCallNumber()) {
                val contact = ZangiEngine.getInstance().getContactService().getContactByNumber(event.getCallNumber())
                val dataManager = ZangiEngine.getInstance().getStorageService()
                if (contact == null && dataManager.getZangiNumber(event.getCallNumber()!!) == null && dataManager.getMessages(event.getCallNumber(), 1, 0).size <= 0) {
                } else {
                    callerNumber = event.getCallNumber()
                }

                contact?.let {
                    Logger.e(TAG, "Local contact $it")
                }
            }
            var session = AvSession.findSession(sessionId)
            // CallLog2 is checked before the session so a repeated invite for a known call id
            // never creates a second session.
            if (CallLog2.contains(sessionId)) {
                if (CallLog2.hasState(sessionId, CallLog2.State.CALL_FINISHED)) {
                    Logger.i(TAG, "Call with callId $sessionId already finished sending hungup")
                    CallSessionId.sendHangUp(sessionId)
                } else {
                    Logger.i(TAG, "Call with callId " + sessionId + "already in progress sending reTrying")
                    session = AvSession.findSession(sessionId)
                    if (session != null) {
                        session.sendTrying()
                    } else {
                        Logger.i(TAG, "Call with callId " + sessionId + "already in progress sending reTrying my session is null")
                    }
                }
            } else if (session != null && session.linkedSessionId == null) {
                session.muted = false
                val state = session.getState()
                if (state == BaseCallSession.State.TERMINATED) {
                    Logger.e(TAG, "Terminated call from push")
                    Logger.i(TAG, "PING-PONG Terminated call from push sessionId = $sessionId")
                    session.hangUp()
                }
                updateRecentType(sessionId)
            } else if (session != null && session.linkedSessionId != null) {
                // A linked session skips the INCOMING notice: it is marked in-call, answered with
                // "trying" and accepted at once.
                CallLog2.setState(sessionId, CallLog2.State.IN_CALL)
                session.sendTrying()
                onCallAccepted(sessionId)
            } else {
                val tm = MainApplication.getMainContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val viewState = ZangiEngine.getInstance().getSoundService()
                // The device counts as busy if any session is active, the phone's call state is
                // not idle, or the sound service reports busy. Any one of these rejects the new
                // call.
                if (AvSession.getActiveSessionCount() > 0 || tm.getCallState() != TelephonyManager.CALL_STATE_IDLE || viewState.isBusy()) {
                    // The session is created only to be removed and hung up; the call is then
                    // recorded as missed.
                    session = AvSession.createSession(CallSessionId(sessionId), CallMediaType.rtmp_media_audiovideo, callerNumber, displayName, event.getIsVoip(), false)
                    Logger.i(TAG, "PING-PONG releaseSession sessionId = $sessionId")
                    AvSession.removeSession(session)
                    session!!.hangUp()
                    createMissedCall(sessionId, number, displayName, event.getCallTime(), event.getIsVoip())
                } else {
                    CallLog2.setState(sessionId, CallLog2.State.IN_CALL)
                    val callSessionId = CallSessionId(sessionId)
                    val info = event.getCallType()
                    Logger.i("morgan", "--->                         $info")
                    // Only a call type of exactly "video" marks the session as video; any other
                    // value, or null, creates an audio session.
                    val video = event.getCallType() == "video"
                    session = AvSession.createSession(callSessionId, CallMediaType.rtmp_media_audiovideo, callerNumber, displayName, event.getIsVoip(), video)
                    Logger.e(TAG, "!!!!! Incoming session ${session!!}")
                    Logger.i(TAG, "PING-PONG Broadcast INCOMING sessionId = $sessionId")
                    // INCOMING is sent before "trying", so listeners see the session before the
                    // remote side is told it is ringing.
                    signallingService.notifyInviteEvent(InviteEventArgs(session.getSessionId(), CallEvent.INCOMING, session.getMediaType(), regId))
                    session.sendTrying()
                }
                updateRecentType(sessionId)
            }

            // The caller's profile is updated on every path once any of avatar, first name or last
            // name is present, using the possibly replaced caller number.
            if (avatarHas != null || firstName != null || lastName != null) {
                ZangiEngine.getInstance().getProfileService().updateUserProfile(firstName, lastName, avatarHas, callerNumber)
            }
        }

        /**
         * Ignores events with neither a number nor a display name. A missed call is recorded only
         * if no session exists for the id; otherwise only an error is logged. Profile data is
         * applied only when a number exists.
         */
        @SuppressLint("LongLogTag")
        private fun handleMissedCall(event: RtmpEvent, sessionId: String, number: String?, displayName: String?,
                                     callTime: Long, avatarHash: String?, firstName: String?, lastName: String?) {
            if (number == null && displayName == null) {
                return
            }
            val session = AvSession.findSession(sessionId)
            if (session == null) {
                createMissedCall(sessionId, number, displayName, callTime, event.getIsVoip())
            } else {
                Logger.i(TAG, "PING-PONG OnRtmpEvent MISCALL: ERROR active session already exist with sessionId=$sessionId")
            }

            if (number != null && (avatarHash != null || firstName != null || lastName != null)) {
                assert(number != null)
                var number = number!!
                // Strips one leading plus so the profile key matches the stored form. Example:
                // "+15551234" becomes "15551234".
                if (number.startsWith("+")) {
                    number = number.substring(1, number.length)
                }
                ZangiEngine.getInstance().getProfileService().updateUserProfile(firstName, lastName, avatarHash, number)
            }
        }

        /**
         * Builds a short-lived session only to get the normalized remote number and display name.
         * If there is no remote number, the session is removed and nothing is recorded. Otherwise
         * a MISSED recent entry is filled in and saved, and the session is terminated and removed.
         */
        @SuppressLint("LongLogTag")
        private fun createMissedCall(sessionId: String, number: String?, displayName: String?, callTime: Long, isVoip: Int) {
            val recent = RecentCall()
            var session = AvSession.createSession(CallSessionId(sessionId), CallMediaType.rtmp_media_audiovideo, number, displayName, isVoip, false)
            val note = session!!.getRemoteNumber()
            if (note == null) {
                AvSession.removeSession(session)
                return
            }
            recent.setTitle(session.getRemoteNumber())
            recent.setNote(note!!)
            // The session id goes into the comment field, and updateRecentCall also passes it to
            // addRecent.
            recent.setComment(sessionId)
            recent.setMessage(session.getDisplayName())
            // A non-positive callTime falls back to the session's creation time. Example: callTime
            // 0 uses the creation time, and 1700 uses 1700.
            recent.setTimestamp(if (callTime > 0) callTime else session.getCreationTime())
            recent.setType(CallType.MISSED)
            updateRecentCall(recent, sessionId)
            session.setState(BaseCallSession.State.TERMINATED)
            AvSession.removeSession(session)
            // Wakes any thread waiting on this session's monitor after the session has been
            // removed.
            synchronized(session) { (session as Object).notifyAll() }
        }

        // Sets the recent entry's call direction for an active session
        private fun updateRecentType(sessionId: String) {
            // Non-active or missing sessions keep their current type.
            val recentCall = AvSession.findSession(sessionId) ?: return
            if (!recentCall.isActive()) {
                return
            }
            val session = AvSession.findSession(sessionId)!!
            val recent = recentCall.getZangiRecent()
            // A remote number that normalizes with the local country code counts as a phone number
            // and gets INCOMING or OUTGOING by direction; anything that fails normalization is
            // typed CALL_OUT.
            val isNumber = PhoneUtils.normalizeNumber(session.getRemoteNumber(), PhoneUtils.getCountryCode(), false) != null
            val callType = if (isNumber) if (recentCall.isIncoming()) CallType.INCOMING else CallType.OUTGOING else CallType.CALL_OUT
            recent.setType(callType)
        }

        /**
         * Null entries are ignored. When addRecent returns true, an in-app UPDATE_RECENT_ITEM
         * notice and two app broadcasts tell the recent-list screen and its badge to refresh.
         */
        @SuppressLint("LongLogTag")
        private fun updateRecentCall(recent: RecentCall?, sessionId: String) {
            if (recent != null) {
                val dm = ZangiEngine.getInstance().getRecentService()
                val b = dm.addRecent(recent, true, sessionId)
                if (b) {
                    NotificationCenter.postNotification(NotificationCenter.EventType.UPDATE_RECENT_ITEM, null)
                    MainApplication.getMainContext().sendBroadcast(Intent("com.atomcall.atom.UPDATE_RECENT_LIST_UI_KEY"))
                    MainApplication.getMainContext().sendBroadcast(Intent("com.atomcall.atom.ScreenRecent.badge"))
                }
            }

        }

        /**
         * Idempotent: a missing or terminated session is returned unchanged, and an already
         * accepted one returns before anything changes. Otherwise the session is marked CONNECTED,
         * CONNECTED is announced, timers are set and the session is initialized. Its state becomes
         * ANSWERING or IN_CALL depending on isAnswering.
         */
        @SuppressLint("LongLogTag")
        private fun onCallAccepted(sessionId: String): AvSession? {
            Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = $sessionId")
            val session = AvSession.findSession(sessionId)
            if (session != null && session.getConnectionState() != CallInterface.ConnectionState.TERMINATED) {
                if (session.isAccepted()) return session
                Logger.i(TAG, "Connection State = " + session.getConnectionState())
                session.setConnectionState(CallInterface.ConnectionState.CONNECTED)
                session.setHoldRequested(true)
                Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED broadcastInviteEvent sessionId = $sessionId")
                signallingService.notifyInviteEvent(InviteEventArgs(sessionId, CallEvent.CONNECTED, session.getMediaType(), "Register"))
                // The call duration uses the monotonic elapsedRealtime clock, while the recent
                // entry gets wall-clock time for display; changing the device clock does not
                // affect the measured duration.
                session.setStartTime(SystemClock.elapsedRealtime())
                val call = session.getZangiRecent()
                call.setTimestamp(System.currentTimeMillis())
                session.initialize()
                if (session.isAnswering()) {
                    session.setState(BaseCallSession.State.ANSWERING)
                } else {
                    session.setState(BaseCallSession.State.IN_CALL)
                }
            }
            return session
        }
    }
}

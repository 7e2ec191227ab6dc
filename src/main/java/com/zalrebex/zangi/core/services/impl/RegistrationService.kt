/*
 * Keeps the client registered with the signalling server using two threads. A RegistrationThread
 * monitor polls once a second, checks isConnected and calls startRegistration. After more than 90
 * seconds in background with no active call, it calls unregister(false) and its loop ends.
 * startRegistration sets registering and starts RegistrationRunnable, which connects or reconnects
 * and then waits on this object's monitor until the next retry time. onTcpConnected,
 * onRegistrationConnected, onRegistrationFailed and unregister change the shared registering,
 * connectStartTime, nextRetryTime and registered state, then notify that monitor so the loop wakes
 * early.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.EventType as NotificationType
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.core.wrapper.ZangiClient
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object RegistrationService {
    private val TAG: String = RegistrationService::class.java.canonicalName

    /**
     * Ports tried in turn by nextPort when the fixed port is not enabled.
     */
    private val ports = listOf(5223, 443)

    private var abcPortEnabled: Boolean? = false
    /**
     * Starts at 1 so the first nextPort call wraps to index 0: 1 becomes 2, which is not below
     * ports.size, so 5223 comes first, then 443, then 5223 again.
     */
    private var portIndex = 1

    /**
     * True while a RegistrationRunnable loop should keep trying. startRegistration sets it; losing
     * the network, unregister and the connected and failed callbacks clear it. canRegister refuses
     * a new start while it is true.
     */
    val registering = AtomicBoolean(false)

    /**
     * Time of the first attempt in the current round. Zero means no round is open, and
     * onTcpConnected ignores events while it is zero.
     */
    var connectStartTime: Long = 0
    /**
     * Earliest time for the next connect attempt; zero lets the loop try at once.
     */
    var nextRetryTime: Long = 0

    /**
     * Result of the last client.connect. When true, the loop calls reconnect instead of a full
     * connectWithConfig; only unregister(true) clears it.
     */
    private var registered: Boolean = false
    private val currentTime: Long
        get() = System.currentTimeMillis()

    /**
     * Start of the current background period, which the 90 second background limit is measured
     * from; it is set to 0 on foreground.
     */
    val backgroundTime: AtomicLong = AtomicLong(currentTime)

    private val lastPacketTime: Long
        get() = ZangiWrapper.getLastPacketTime()

    /**
     * Only a real change acts, so setting the same value again posts nothing and does not restart
     * registration.
     */
    var inBackground: Boolean = true
        set(inBackground) {
            if (field != inBackground) {
                field = inBackground
                if (inBackground) {
                    Logger.info(TAG, "Application went to background")
                    resetBackgroundTime()
                    NotificationCenter.postNotification(NotificationType.BECOME_BACKGROUND, null)
                } else {
                    Logger.info(TAG, "Application went to foreground")
                    backgroundTime.set(0L)
                    if (!isConnected) {
                        startRegistration()
                    }
                }
            }
        }

    /**
     * The monitor thread. isRunning tests it, and unregister nulls it, which ends that thread's
     * loop.
     */
    private val registrationThread = AtomicReference<RegistrationThread>()
    /**
     * The running RegistrationRunnable thread, or null. It is read and replaced only under lock,
     * in startRegistration and at the end of the loop.
     */
    private val registerThread = AtomicReference<Thread>()

    private var client: ZangiClient

    // Port 80 when the fixed port is enabled, otherwise cycles through the registration ports
    private val nextPort: Int
        get() {
            if (abcPortEnabled!!) {
                Logger.info(TAG, "port = ABC Port 80")
                return 80
            } else {
                synchronized(this) {
                    // Guarded so concurrent callers each advance the index once and never read it
                    // past the end of ports.
                    portIndex++
                    if (portIndex >= ports.size) {
                        portIndex = 0
                    }
                    Logger.info(TAG, "port = " + ports[portIndex])
                    return ports[portIndex]
                }
            }
        }

    init {
        client = ZangiClient()
    }

    /**
     * Runs on registerThread until registering goes false. That happens when the network drops, or
     * when onRegistrationConnected, onRegistrationFailed or unregister is called.
     */
    private object RegistrationRunnable : Runnable {

        override fun run() {
            Logger.info(TAG, "Start register process in While")
            while (registering.get()) {
                Logger.info(TAG, "Start While loop")
                // Without network the loop ends instead of retrying: registering is cleared, so
                // the loop condition fails on the next check.
                if (!SystemServiceManager.isNetworkConnected()) {
                    registering.set(false)
                    continue
                }
                if (!registering.get()) {
                    continue
                }
                // An attempt is made only when no retry time is set or it has passed. A wake-up
                // before that, such as a notify, skips straight to waiting again.
                if (nextRetryTime == 0L || currentTime >= nextRetryTime) {
                    if (connectStartTime == 0L) {
                        // Kept from the first attempt of a round, so onTcpConnected measures the
                        // whole time since the round began.
                        connectStartTime = currentTime
                    }
                    if (registered) {
                        Logger.info(TAG, "Reconnect")
                        client.reconnect(nextPort)
                    } else {
                        Logger.info(TAG, "Start connect to server")
                        connectWithConfig()
                    }
                    // A fixed 8 second deadline, which onTcpConnected may replace with a delay
                    // based on how long the TCP connect took.
                    nextRetryTime = currentTime + 8000
                }
                NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
                var sleep: Long = 8000
                // Example: onTcpConnected sets a retry 32000 ms out, so the wait is about 32000
                // ms. If less than 3000 ms remains, or the result is negative because the time has
                // passed, the wait is 8000 ms instead.
                var timeLeft = nextRetryTime - currentTime
                if (timeLeft < 3000) {
                    timeLeft = sleep
                }
                Logger.info(TAG, "Sleeping " + timeLeft + " sec")
                // Waits on the service object's monitor, the same one the callbacks notify, so
                // they can cut the wait short.
                synchronized(RegistrationService) {
                    (RegistrationService as Object).wait(timeLeft)
                }
                Logger.info(TAG, "Finish sleeping " + timeLeft + " sec")
            }
            Logger.info(TAG, "Finish while loop in registration Thread")
            // Clearing this lets startRegistration create a new registration thread. A registration
            // requested while this loop was ending gets a new thread here.
            synchronized(lock) {
                registerThread.set(null)
                if (registering.get()) {
                    registerThread.set(Thread(RegistrationRunnable))
                    registerThread.get()?.start()
                }
            }
        }
    }

    private val lock = Any()

    fun startRegistration() {
        // With no username and an empty user id there is nothing to register, so everything is
        // torn down through stopService.
        if ((UserSettings.getUsername() == null || UserSettings.getUsername() == "") && UserSettings.getUserId() == "") {
            stopService()
            return
        }
        Logger.info(TAG, "Start register")
        // Only the monitor thread is started here. It calls startRegistration again within its
        // loop once it sees no connection.
        if (!isRunning()) {
            Logger.info(TAG, "is not started, starting ...")
            startService()
            return
        }
        // Returns early when offline (after posting a disconnected status) or when a loop is
        // already registering.
        if (!canRegister()) {
            Logger.info(TAG, "Register process already running")
            return
        }
        Logger.info(TAG, "Start register process")

        // Set before the thread check, so a loop that is just ending sees it under lock and starts
        // a new thread.
        registering.set(true)

        synchronized(lock) {
            if (registerThread.get() == null) {
                registerThread.set(Thread(RegistrationRunnable))
                Logger.info(TAG, "Registration thread state is ${registerThread.get()?.state} closing thread")
                registerThread.get()?.start()
            }
        }
    }

    private fun connectWithConfig() {
        val host = ZangiEngine.getInstance().configurationService.getString("SIP_HOST.com.beint.zangi.core.c.b", "")
        val username = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        val password =
            ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.DEFAULT_PASSWORD)
        // A device id is created once and stored, so later connects reuse it.
        var phoneUdid = ZangiEngine.getInstance().configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (phoneUdid == null) {
            phoneUdid = UUID.randomUUID().toString()
            ZangiEngine.getInstance().configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", phoneUdid, true)
        }
        val connectOption = ZangiEngine.getInstance().configurationService.getConnectOption()
        val connectFlags = ZangiEngine.getInstance().configurationService.getConnectFlags()
        ZangiEngine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null)
        ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(UrlType.SERVER.ordinal), true)
        val rtmpHost = ZangiEngine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(0))

        // Stored values take precedence, and configuration values serve only as defaults.
        val joinPush = ZangiEngine.getInstance().storageService.getBoolean(
            AppConstants.joinPushKey,
            ZangiEngine.getInstance().configurationService.getBoolean(AppConstants.joinPushKey, AppConstants.joinPushDefault)
        )
        val showOnlineStatus =
            ZangiEngine.getInstance().storageService.getBoolean("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().configurationService
                    .getBoolean("SHOW_ONLINE_STATUS", true))
        // The return value decides whether later attempts reconnect or connect again with the full
        // configuration.
        registered = client.connect(
            rtmpHost,
            nextPort,
            phoneUdid,
            host,
            username,
            password,
            connectOption,
            connectFlags,
            showOnlineStatus,
            joinPush,
            inBackground
        )
    }

    private fun canRegister(): Boolean {
        var result = false
        if (!SystemServiceManager.isNetworkConnected()) {
            Logger.info(TAG, "Don't have internet connection")
            registering.set(false)
            NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
        } else if (!registering.get()) {
            result = true
        }
        return result
    }

    /**
     * Reports whether the monitor thread exists, not whether a registration loop is running.
     */
    fun isRunning(): Boolean {
        return registrationThread.get() != null
    }

    /**
     * Starts a monitor thread only if none exists, and returns true either way.
     */
    fun startService(): Boolean {
        Logger.info(TAG, "RegistrationService starting...")
        if (registrationThread.get() == null) {
            Logger.info(TAG, "registrationThread start")
            registrationThread.set(RegistrationThread())
            registrationThread.get()!!.start()
        }
        Logger.info(TAG, "RegistrationService started")
        return true
    }

    fun stopService(): Boolean {
        Logger.info(TAG, "RegistrationService start stop ...")
        // Full teardown: it also clears registered and stops the wrapper.
        unregister(true)
        Logger.info(TAG, "RegistrationService finish stop ...")
        return true
    }

    fun resetBackgroundTime() {
        Logger.info(TAG, "Restart background time")
        backgroundTime.set(currentTime)

    }

    class RegistrationThread : Thread() {
        override fun run() {
            super.run()
            // Exits once unregister clears registrationThread; the check happens after each one
            // second sleep.
            while (isRunning()) {
                if (!isConnected) {
                    Logger.info(TAG, "isConnected -> $isConnected")
                    Logger.info(TAG, "isOnBackground -> $inBackground")
                    NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
                }

                if (inBackground) {
                    // Example: the app went to background at t, so at t+91000 ms this branch runs.
                    // With a session active the window is restarted instead of unregistering.
                    if (currentTime - backgroundTime.get() > 90 * 1000) {
                        if (AvSession.getSessionCount() > 0) {
                            Logger.info(TAG, "has call")
                            resetBackgroundTime()
                        } else {
                            Logger.info(TAG, "BackgroundTask finish")
                            // Partial teardown: registered is kept, so a later attempt uses
                            // reconnect. The monitor loop ends at its next check.
                            unregister(false)
                            NotificationCenter.postNotification(NotificationType.BACKGROUND_TASK_FINISH, null)
                        }
                    } else {
                        if (!isConnected) {
                            Logger.info(TAG, "Trying to register in background")
                            startRegistration()
                        }
                    }
                } else {
                    if (!isConnected) {
                        Logger.info(TAG, "Trying to register")
                        startRegistration()
                    }
                }
                sleep(1000)

            }
            Logger.info(TAG, "Registration thread finish his work")
        }


    }

    fun onTcpConnected() {
        Logger.info(TAG, "TCP connected")
        // Events are handled on a pool: a registration already finished has cleared the start.
        if (connectStartTime == 0L) return
        // Example: the round began 4000 ms ago, so the delay is 8000 ms and the next retry is 8000
        // ms from now.
        val duration = currentTime - connectStartTime
        val delay = computeRetryDelay(duration)
        // The runnable is notified next, so it recomputes its wait from this new time.
        nextRetryTime = currentTime + delay
        synchronized(this) {
            (this as Object).notify()
        }
    }

    fun onNetworkChange() {
        Logger.info(TAG, "App wake up from network change")
        if (inBackground) {
            // A network change triggers registration only within 90 seconds of going to
            // background.
            if (currentTime - backgroundTime.get() <= 90 * 1000) {
                Logger.info(TAG, "Register from network change")
                startRegistration()
            } else {
                Logger.info(
                    TAG,
                    "Not register from network change, current time = " + currentTime + " , background time = " + backgroundTime
                )
            }
        } else {
            startRegistration()
        }
    }

    fun onPushWakeUp() {
        Logger.info(TAG, "App wake up from push")
        // A push restarts the background window, giving another 90 seconds before the monitor
        // unregisters.
        resetBackgroundTime()
        startRegistration()
    }

    val isConnected: Boolean
        get() {
            // Connected only if the wrapper reports a connection and a packet arrived within the
            // last 120 seconds. A lastPacketTime of 0 counts as not connected.
            return ZangiWrapper.isConnected() > 0 && lastPacketTime > 0 && currentTime - lastPacketTime < 120000
        }

    private fun unregister(signalingOnly: Boolean): Boolean {
        Logger.info(TAG, "unregister starting ...")
        if (registrationThread.get() != null) {
            // Clearing the reference makes the monitor loop end at its next check.
            registrationThread.set(null)
            Logger.info(TAG, "registrationThread destroyed")
        }


        client.disconnect(signalingOnly)

        // Only a full teardown forgets the registration and stops the wrapper.
        if (signalingOnly) {
            Logger.info(TAG, "Destroyed all RegistrationService")
            registered = false

            ZangiWrapper.stop()
        }
        // Clearing registering and notifying lets a waiting runnable loop end promptly.
        registering.set(false)
        synchronized(this) {
            (this as Object).notify()
        }
        Logger.info(TAG, "unregister finished")
        return true
    }

    fun onRegistrationConnected() {
        Logger.info(TAG, "Registration connected")
        NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, true)
        registering.set(false)
        // Closing the round makes later onTcpConnected calls return early and lets the next round
        // try at once.
        connectStartTime = 0
        nextRetryTime = 0
        synchronized(this) {
            (this as Object).notify()
        }
    }

    fun onRegistrationFailed() {
        Logger.info(TAG, "Registration faild")
        NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
        registering.set(false)
        connectStartTime = 0
        nextRetryTime = 0
        synchronized(this) {
            (this as Object).notify()
        }
    }

    // The longer the TCP connection took, the longer the wait before the next retry
    fun computeRetryDelay(duration: Long): Long {
        var delay: Long = 3000
        Logger.info(TAG, "TCP connection duration = " + duration)
        // Thresholds are strict: exactly 3000 ms gives 6000, and 3001 ms gives 8000.
        if (duration > 8000) {
            delay = 40000
        } else if (duration > 5000) {
            delay = 32000
        } else if (duration > 3000) {
            delay = 8000
        } else if (duration > 1500) {
            delay = 6000
        } else {
            delay = 3000
        }
        return delay
    }

}

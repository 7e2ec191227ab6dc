package com.zalrebex.zangi.core.managers

import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.PowerManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.MsgNotification
import java.io.File
import java.util.Locale

/**
 * The Android system services the app uses, its wake locks, and the language its resources load in.
 */
object SystemServiceManager {

    private const val WAKE_LOCK_TAG = "zangi:"

    /** The latest message notification shown. */
    var sMsgNotification: MsgNotification? = null

    /** Held through a call, from acquirePowerLock to releasePowerLock. */
    private var powerLock: PowerManager.WakeLock? = null

    private val context: Context
        get() = MainApplication.getContext()

    private val powerManager: PowerManager
        get() = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * A context whose resources load in the given language, which also becomes the default locale.
     */
    fun setLocale(context: Context?, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context!!.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    fun getNotificationManager(): NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun getAudioManager(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getConnectivityManager(): ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun isNetworkConnected(): Boolean = getConnectivityManager().activeNetworkInfo?.isConnected == true

    fun isAppInBackground(): Boolean = ZangiEngine.getInstance().isInBackground

    fun isDeviceScreenOn(): Boolean = powerManager.isInteractive

    /**
     * Keeps the CPU running, until releasePowerLock or, with a timeout, for that many milliseconds.
     */
    @JvmOverloads
    @Synchronized
    fun acquirePowerLock(timeout: Long = 0) {
        if (powerLock?.isHeld != true) {
            powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG + "power")
        }
        val lock = powerLock!!
        if (timeout > 0) lock.acquire(timeout) else lock.acquire()
    }

    @Synchronized
    fun releasePowerLock() {
        val lock = powerLock ?: return
        while (lock.isHeld) {
            lock.release()
        }
        powerLock = null
    }

    /** Keeps the CPU running for timeout milliseconds. */
    fun acquirePartialWakeLock(timeout: Long) {
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG + "partial").acquire(timeout)
    }

    /** Turns the screen on and keeps it on for timeout milliseconds. */
    @Suppress("DEPRECATION")
    fun acquireFullWakeLock(timeout: Long) {
        powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG + "full").acquire(timeout)
    }

    /**
     * The device's computing power: its cores times the top clock of a core in kHz (a 4-core
     * 1.5 GHz device gives 6,000,000). Where the clock can't be read, a core counts as 1 GHz.
     */
    fun getComputingPower(): Int {
        val cores = Runtime.getRuntime().availableProcessors()
        val maxFreq = try {
            File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").readText().trim().toInt()
        } catch (e: Exception) {
            1000000
        }
        return cores * maxFreq
    }
}

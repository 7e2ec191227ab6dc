/*
 * Holds process-wide application state: weak context references, the main-thread handler, a shared
 * thread pool and the chat list store. Construction fills these statics. attachBaseContext then
 * wraps the base context in the saved or system locale, and onCreate registers visibility
 * tracking, starts the store and installs the crash handler. The companion getters expect the
 * instance to have been constructed already.
 */
package com.zalrebex.zangi

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.support.multidex.MultiDexApplication
import android.support.v7.app.AppCompatDelegate
import com.zalrebex.zangi.core.call.ChatListStore
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.services.impl.ChatStoreService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ForegroundTracker
import com.zalrebex.zangi.core.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class MainApplication : MultiDexApplication() {
    init {
        Logger.log(tag, "MAIN APPLICATION START")
        // Both references start as this application; setMainContext can later replace only
        // mainContext.
        mainContext = WeakReference(this)
        appContextRef = WeakReference(this)
        instance = this
        commonStorageService = ChatStoreService()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    private var backgroundListener: ForegroundTracker.ForegroundListener = AppVisibilityListener()

    companion object {
        val tag = MainApplication::class.java.canonicalName
        private var mainContext: WeakReference<Context>? = null
        private var appContextRef: WeakReference<Context>? = null
        private var mainHandlerField: Handler? = null
        private var instance: MainApplication? = null

        @JvmStatic
        fun getContext(): Context = if (mainContext?.get() == null) appContextRef!!.get()!! else mainContext!!.get()!!

        @JvmStatic
        fun getMainContext(): Context = getContext()

        @JvmStatic
        val appContext: Context
            get() = appContextRef!!.get()!!

        @JvmStatic
        fun getInstance(): MainApplication = instance!!
        var commonStorageService: ChatListStore? = null
        val mainHandler: Handler
            get() {
                // Created on first use and bound to the main looper, so work posted to it runs on
                // the UI thread.
                if (mainHandlerField == null) {
                    mainHandlerField = Handler(Looper.getMainLooper())
                }
                return mainHandlerField!!
            }
        // Four core threads and a maximum of six or twice the processor count minus one, whichever
        // is larger (8 processors give 15); threads above the core count are dropped after 500 ms
        // idle.
        val mainExecutor = ThreadPoolExecutor(4, Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1), 500, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), PriorityThreadFactory)

        // All three executor getters return this one pool, so their tasks share its threads and
        // queue.
        @JvmStatic
        fun getExecutor(): ThreadPoolExecutor = mainExecutor

        @JvmStatic
        fun getBackgroundExecutor(): ThreadPoolExecutor = mainExecutor

        @JvmStatic
        fun getRequestExecutor(): ThreadPoolExecutor = mainExecutor

        fun setMainContext(context: Context) {
            mainContext = WeakReference(context)
        }
    }

    override fun attachBaseContext(base: Context?) {
        // The language code is read from a private preferences file; "default", or no stored
        // value, selects the system locale's language.
        val sharedPref = base?.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
        val lang = sharedPref?.getString(AppConstants.languageCodeAction, "default")
        val res = if (lang == "default") {
            SystemServiceManager.setLocale(base, Resources.getSystem().configuration.locale.language)
        } else {
            SystemServiceManager.setLocale(base, lang!!)
        }
        super.attachBaseContext(res)
    }

    override fun onCreate() {
        super.onCreate()
        ForegroundTracker.getInstance(this).addListener(backgroundListener)

        commonStorageService?.start()
        // The existing default handler is captured and wrapped so that CrashReportHandler can pass
        // crashes on to it.
        var defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        var uncaughtExceptionHandler = CrashReportHandler(defaultHandler)
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        val intent = Intent("com.atomcall.atom.APPLICATION_LOW_MEMORY")
        sendBroadcast(intent)
    }
}

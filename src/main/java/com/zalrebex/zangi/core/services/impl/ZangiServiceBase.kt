/*
 * Base class for services that reach other engine services through ZangiEngine's singleton, with
 * the application context captured when the instance is built.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.call.ContactsStore
import com.zalrebex.zangi.core.call.DataManager
import com.zalrebex.zangi.core.call.SettingsStore
import com.zalrebex.zangi.core.call.SignallingServiceContract
import com.zalrebex.zangi.core.call.StatusProvider
import com.zalrebex.zangi.core.call.ZangiService

abstract class ZangiServiceBase : ZangiService {
    /**
     * Read once at construction, so MainApplication.appContext must already be set when a subclass
     * is created.
     */
    private val context: Context = MainApplication.appContext

    /**
     * Each access asks ZangiEngine again; nothing is cached, so the engine's current service is
     * always returned.
     */
    protected val networkService: StatusProvider
        get() = ZangiEngine.getInstance().getNetworkService()

    protected fun getContext(): Context {
        return this.context
    }

    protected val signallingService: SignallingServiceContract
        get() = ZangiEngine.getInstance().getSignallingService()

    protected val configurationService: SettingsStore
        get() = ZangiEngine.getInstance().getConfigurationService()

    protected val contactService: ContactsStore
        get() = ZangiEngine.getInstance().getContactService()

    /**
     * Unlike the other accessors, this one is public.
     */
    val storageService: DataManager
        get() = ZangiEngine.getInstance().getStorageService()
}

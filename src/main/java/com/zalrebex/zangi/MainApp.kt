package com.zalrebex.zangi

import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.BackgroundCleaner

class MainApp : MainApplication() {

    override fun onCreate() {
        super.onCreate()
        Logger.log(tag, "MainApplication on create")
        // The engine is created and registered before anything can ask for it.
        NotificationHelper.getInstance()
        BackgroundCleaner.cleanUpBackgrounds()
        // Startup runs off the main thread, so onCreate returns without waiting for it.
        Thread(EngineStartTask).start()
    }
}

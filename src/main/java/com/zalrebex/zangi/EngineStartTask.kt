/*
 * Starts the app's services in a fixed order and runs on its own thread. Contacts are loaded and
 * the contact cache is reloaded before the engine starts. The core and then the full engine start
 * only for a logged-in user. Drawable preloads, Glide setup and the messaging service run in every
 * case, so messaging starts last.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.AuthManager
import com.zalrebex.zangi.managers.ChatDrawables
import com.zalrebex.zangi.managers.ContactsManager
import com.bumptech.glide.Glide

object EngineStartTask : Runnable {
    override fun run() {
        NotificationHelper.refreshTabs()
        ContactsManager.load()
        Logger.log(MainApplication.tag, "MainApplication want to start engine")
        ZangiEngine.getInstance().contactService.contactCache.reload()
        Logger.log(MainApplication.tag, "Z_ENGINE TRY TO START")
        if (AuthManager.isLoggedIn) {
            Logger.log(MainApplication.tag, "Z_ENGINE USER WAS LOGGED IN STARTING FULL ENGINE")
            ZangiEngine.getInstance().startCore()
            ZangiEngine.getInstance().startFullEngine()
        } else {
            Logger.log(MainApplication.tag, "Z_ENGINE USER WAS NOT LOGGED IN, PARTIAL START")
        }
        ChatDrawables.BitmapManager.preloadCore()
        ChatDrawables.BitmapManager.preloadChat()
        ChatDrawables.BitmapManager.preloadFiles()
        ChatDrawables.BitmapManager.preloadStickers()
        ChatDrawables.BitmapManager.preloadStatus()
        ChatDrawables.BitmapManager.preloadLocation()
        // Called for its side effect of creating the Glide instance early.
        Glide.get(MainApplication.getContext())
        ZangiEngine.getInstance().messagingService.start()
    }
}

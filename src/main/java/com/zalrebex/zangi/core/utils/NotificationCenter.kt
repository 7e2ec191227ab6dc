package com.zalrebex.zangi.core.utils

import android.os.Handler
import android.os.Looper

/**
 * The app's one event bus. Observers register a callback for an event type under an owner and
 * remove all of the owner's callbacks (or those of one type) at once. A post from the main thread
 * is delivered at once; a post from any other thread is delivered on the main thread.
 * It is reached as NotificationCenter, NotificationCenter.EventBus and NotificationCenter.eventBus.
 */
object NotificationCenter {

    enum class EventType {
        ACTION_UI_EVENT, ADD_FAVORITE, ADD_NEW_RECENT_STICKER, BACKGROUND_MODE_CHANGED,
        BACKGROUND_TASK_FINISH, BECOME_BACKGROUND, CALL_CLOSED, CALL_FORGROUND_NOTIFICATION,
        CAMERA_ROTATED, CONNECTION_STATUS_CHANGED, CONTACT_CHANGED, CONTACT_LIST_CHANGED,
        CONVERSATION_BADGES_CHANGED, CONVERSATION_CHANGED, CONVERSATION_DELETED,
        CONVERSATION_LIST_ITEM_SET_UNCHECKED, CRASH, CREATE_TRANSFER_ID, FILE_DELETED,
        FILE_DOWNLOADED_INPROGRESS, FILE_DOWNLOAD_COMPLETE, GIF_OPENED, GROUP_AVATAR_CHANGED,
        GROUP_CHANGED, GROUP_IMAGE_CHANGED, GROUP_KICK, GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT,
        INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, MEDIA_FILE_COMPRESS, MEDIA_FILE_UPLOADING_COMPLETED,
        MEDIA_FILE_UPLOADING_FAILD, MEDIA_FILE_UPLOADING_PROGRESS, MESSAGE_STATUS_CHANGED,
        MESSAGE_STATUS_CHANGED_LIST, MISSED_NOTIFICATION, MUTE_CHANGED, PROFILE_CHANGED,
        REGISTRATION_EVENT, REMOVE_BITMAP_FROM_CACHE, REPLACE_CALL_ID, SAVE_FILE, SEND_LOGIN_ACTION,
        STICKER_DOWNLOAD_COMPLETE, STICKER_DOWNLOAD_PROGRESS, STICKER_ITEM_PARAMS_CHANGED,
        UPDATE_ALL_CONVERSATIONS, UPDATE_BOTTOM_SHEET_GIF_STATE, UPDATE_DATE_IN_CONVERSATION,
        UPDATE_GALLERY, UPDATE_RECENT_ITEM, UPDATE_TIME_IN_CONVERSATION, UPDATE_TME_ZONE,
        UPDATE_VOICE_ITEM_ICON
    }

    @JvmField
    val EventBus = this

    @JvmField
    val eventBus = this

    private class Entry(val owner: Any, val type: EventType, val callback: (Any?) -> Unit)

    private val entries = ArrayList<Entry>()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun addObserver(owner: Any, type: EventType, callback: (Any?) -> Unit) {
        synchronized(entries) { entries.add(Entry(owner, type, callback)) }
    }

    @JvmStatic
    fun addObserver(owner: Any, callback: (Any?) -> Unit, vararg types: EventType) {
        for (type in types) {
            addObserver(owner, type, callback)
        }
    }

    @JvmStatic
    fun removeObserver(owner: Any) {
        synchronized(entries) { entries.removeAll { it.owner === owner } }
    }

    @JvmStatic
    fun removeObserver(owner: Any, type: EventType) {
        synchronized(entries) { entries.removeAll { it.owner === owner && it.type == type } }
    }

    @JvmStatic
    fun post(type: EventType, data: Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(type, data)
        } else {
            mainHandler.post { deliver(type, data) }
        }
    }

    @JvmStatic
    fun postNotification(type: EventType, data: Any?) = post(type, data)

    @JvmStatic
    fun postEvent(type: EventType, data: Any?) = post(type, data)

    private fun deliver(type: EventType, data: Any?) {
        val targets = synchronized(entries) { entries.filter { it.type == type } }
        for (entry in targets) {
            // An observer removed by an earlier callback of this post is not called.
            val registered = synchronized(entries) { entries.contains(entry) }
            if (registered) {
                entry.callback(data)
            }
        }
    }
}

/*
 * Tracks group-settings requests (role changes, configuration changes, leave and delete) sent to
 * the messaging service, keyed by conversation jid, and reports their outcome to registered
 * RoomModel listeners. Each change method builds a JSON payload with a random id; when connected
 * it records a request and sends it, otherwise it reports failure to the models at once. Answers
 * arrive through response, which removes the matching request by id; a 2-second timer reports and
 * drops requests older than 45 seconds, and connected resends whatever is still pending. The
 * requests map, models list and timer are shared with the timer thread and guarded by the object
 * lock.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.UserSettings
import java.util.Random
import java.util.Timer
import java.util.TimerTask

internal object RoomManager {

    /**
     * Null while no requests are pending; createTimer builds it on demand and
     * invalidateSettingsTimer discards it.
     */
    private var settingsTimer: Timer? = null
    private val TAG: String = RoomManager::class.java.canonicalName
    /**
     * Pending requests per conversation jid; a jid entry is removed as soon as its list becomes
     * empty, so an empty map means nothing is outstanding.
     */
    private val requests: HashMap<String, ArrayList<RoomManagerRequest>> = HashMap()
    /**
     * Snapshot of the conversation the models belong to; model notifications only happen for
     * events whose jid matches this one.
     */
    var conversation: Conversation? = null
    /**
     * Timeout in seconds, compared with the current epoch second in checkTimeFired.
     */
    private var responseTimeOutTime: Long = 45L
    /**
     * Listeners notified of results, failures and changes; iterated under the object lock.
     */
    val models = arrayListOf<RoomModel>()

    @Synchronized
    private fun createRequest(id: Long, jid: String, command: GroupCommand, json: String, number: String? = null, deleteHistory: Boolean = false): RoomManagerRequest {
        // Each request is recorded before it is sent, as its answer may come before the send returns.
        // Each pending request needs the timer running so that it can time out.
        createTimer()

        val request = RoomManagerRequest(id, command, json, number, deleteHistory)
        // MutableList.add returns true, so the run block executes only when no list exists yet for
        // this jid.
        requests[jid]?.add(request) ?: run {
            requests[jid] = ArrayList<RoomManagerRequest>()
            requests[jid]?.add(request)
        }

        return request
    }

    /**
     * Does nothing if a timer already exists, so repeated requests share one timer.
     */
    private fun createTimer() {
        if (settingsTimer != null) {
            return
        }

        Logger.debug(TAG, "init settingsTimer")
        settingsTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                checkTimeFired()
            }
        }
        // First check after 2 seconds, then every 2 seconds, so a request is reported up to about
        // 2 seconds after its 45-second limit.
        settingsTimer?.schedule(task, 2000, 2000)
    }


    @Synchronized
    fun addModel(model: RoomModel) {
        this.models.add(model)
    }

    /**
     * ALL_ADMIN maps to the ADMIN role and any other state to MEMBER; the models are told through
     * rollChanged right after sending, without waiting for the server answer.
     */
    fun changeALLAdminSettings(conversation: Conversation, state: AdminState) {
        val role = if (state == AdminState.ALL_ADMIN) MemberRole.ADMIN else MemberRole.MEMBER
        val id = getId()
        val json = SendChangeRoomStateJson(id.toString(), conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL.ordinal, role.ordinal).toJsonString()

        if (RegistrationService.isConnected) {
            createRequest(id, conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL, json!!)
            ZangiEngine.getInstance().messagingService.changeRoles(json)
            rollChanged(conversation)
        } else {
            // Offline, no request is recorded and the models get an immediate failure.
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL)
        }
    }

    /**
     * Sends a one-element number list; the number is stored with the request so the answer,
     * timeout or failure can be matched to that member.
     */
    fun changeMemberRole(conversation: Conversation, role: MemberRole, number: String) {
        val id = getId()
        val arrayList = arrayListOf<String>().apply { add(number) }
        val json = SendChangeRoomMembersRoleJson(id.toString(), conversation.conversationJid!!, GroupCommand.CHANGE_ROLE.ordinal, role.ordinal, arrayList).toJsonString()

        if (RegistrationService.isConnected) {
            createRequest(id, conversation.conversationJid!!, GroupCommand.CHANGE_ROLE, json!!, number)
            ZangiEngine.getInstance().messagingService.changeRoles(json)
        } else {
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.CHANGE_ROLE, number)
        }
    }

    /**
     * A null reason is sent as an empty string; deleteHistory is kept on the request and decides
     * in response whether the conversation is deleted or only marked DELETED.
     */
    fun changeMemberRoleAndLeave(conversation: Conversation, number: String, reason: String?, deleteHistory: Boolean) {
        val id = getId()
        val arrayList = arrayListOf<String>().apply { add(number) }
        val json = SendChangeRoomAndLeaveJson(id.toString(), conversation.conversationJid!!, reason ?: "", number).toJsonString()
        if (RegistrationService.isConnected) {
            createRequest(id, conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_LEAVE, json!!, number, deleteHistory)
            ZangiEngine.getInstance().messagingService.sendRoleChangeAndLeave(json)
        } else {
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_LEAVE, number)
        }
    }

    /**
     * The command's ordinal goes into the payload and the same command is stored as the request
     * type.
     */
    fun changeMemberSettings(conversation: Conversation, state: MemberConfigeState, command: GroupCommand) {
        val id = getId()
        val json = SendChangeRoomConfigurationJson(id.toString(), conversation.conversationJid!!, command.ordinal, state.ordinal).toJsonString()

        if (RegistrationService.isConnected) {
            createRequest(id, conversation.conversationJid!!, command, json!!)
            ZangiEngine.getInstance().messagingService.changeRoles(json)
        } else {
            settingsTimerFired(conversation.conversationJid!!, command)
        }
    }

    /**
     * Matches on command and number together; a null number matches only requests stored without a
     * number.
     */
    fun checkRequest(jid: String, command: GroupCommand, number: String? = null): Boolean {
        val arrays = requests[jid]
        arrays?.let {
            val itr = arrays.iterator()
            while (itr.hasNext()) {
                val request = itr.next()
                if (request.type == command && request.number == number) {
                    return true
                }
            }
        }
        return false
    }

    @Synchronized
    fun checkTimeFired() {
        val currentTimeSecond = System.currentTimeMillis() / 1000

        val itr = requests.entries.iterator()
        while (itr.hasNext()) {
            val entry = itr.next()
            // This local list shadows the field; the emptiness check after the loop uses the field
            // map.
            val requests = entry.value
            val itrRequest = requests.iterator()
            while (itrRequest.hasNext()) {
                val request = itrRequest.next()
                if (request.createTime + responseTimeOutTime <= currentTimeSecond) {
                    settingsTimerFired(entry.key, request.type, request.number)
                    itrRequest.remove()
                }
            }
            // Drops the jid entry once all its requests have expired.
            if (requests.size == 0) {
                itr.remove()
            }
        }

        // Runs on the timer thread, under the object lock.
        if (requests.size == 0) {
            invalidateSettingsTimer()
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and createTimer
     * makes a fresh one.
     */
    private fun invalidateSettingsTimer() {
        settingsTimer?.cancel()
        settingsTimer?.purge()
        settingsTimer = null
    }

    @Synchronized
    fun connected() {
        for (entry in requests.entries) {
            entry.value.iterator().forEach {
                if (it.type == GroupCommand.DELETE) {
                    ZangiEngine.getInstance().messagingService.deleteSupperGroup(it.json)
                } else if (it.type == GroupCommand.CHANGE_ROLE_LEAVE) {
                    ZangiEngine.getInstance().messagingService.sendRoleChangeAndLeave(it.json)
                } else {
                    ZangiEngine.getInstance().messagingService.changeRoles(it.json)
                }
            }
        }

        // Group info is requested only when models are registered and nothing is pending, and is
        // skipped if the current conversation shows the user as kicked.
        if (models.size > 0 && requests.size == 0) {
            if (conversation == null || !conversation!!.isKicked) {
                ZangiEngine.getInstance().messagingService.sendGroupInfoByJid(conversation?.conversationJid)
            }
        }
    }

    fun deleteGroup(jid: String, email: String) {
        val id = getId()
        val json = SendDeleteRoomJson(id.toString(), jid, email).toJsonString()
        if (RegistrationService.isConnected) {
            createRequest(id, jid, GroupCommand.DELETE, json!!)
            ZangiEngine.getInstance().messagingService.deleteSupperGroup(json)
        } else {
            settingsTimerFired(jid, GroupCommand.DELETE)
        }
    }

    /**
     * Ignored unless the jid matches the current conversation; if the user is now a plain MEMBER,
     * models are destroyed first and then still receive infoChanged.
     */
    fun infoChanged(conversation: Conversation) {
        if (conversation.conversationJid == this.conversation?.conversationJid) {
            this.conversation = conversation

            if (conversation.me?.memberType == MemberRole.MEMBER) {
                synchronized(this) {
                    models.forEach {
                        it.destroy()
                    }
                }
            }

            synchronized(this) {
                models.forEach {
                    it.infoChanged(conversation)
                }
            }
        }
    }

    /**
     * Same flow as infoChanged, keyed on myState; MEMBER or DELETED destroys the models before
     * onMembersChanged.
     */
    fun membersChanged(conversation: Conversation) {
        if (conversation.conversationJid == this.conversation?.conversationJid) {
            this.conversation = conversation

            if (conversation.myState == MemberRole.MEMBER || conversation.myState == MemberRole.DELETED) {
                synchronized(this) {
                    models.forEach {
                        it.destroy()
                    }
                }
            }

            synchronized(this) {
                models.forEach {
                    it.onMembersChanged()
                }
            }
        }
    }

    @Synchronized
    fun removeModel(model: RoomModel) {
        this.models.remove(model)
    }

    /**
     * If no pending request matches the id (for example it already timed out), only the snapshot
     * update happens.
     */
    fun response(conversation: Conversation, command: GroupCommand, id: String) {
        if (conversation.conversationJid == this.conversation?.conversationJid) {
            this.conversation = conversation
        }
        deleteRequest(conversation, command, id)?.apply {
            // For leave and delete answers, the conversation is either removed from storage or
            // marked DELETED, then the user's own jid is removed from its members and
            // GROUP_CHANGED is posted.
            if (type == GroupCommand.CHANGE_ROLE_LEAVE || type == GroupCommand.DELETE) {
                if (isDleteHistory) {
                    ZangiEngine.getInstance().storageService.deleteConversation(conversation)
                } else {
                    conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false)
                }

                conversation.removeMember(UserSettings.NetworkStateHolder.getUserJid()!!, true)
                NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_CHANGED, conversation)
            }
        }
    }

    @Synchronized
    private fun deleteRequest(conversation: Conversation, command: GroupCommand, id: String): RoomManagerRequest? {
        val removed = requests[conversation.conversationJid!!]?.let {
            val itr = it.iterator()
            while (itr.hasNext()) {
                val request = itr.next()
                if (request.id == id.toLong()) {
                    it.remove(request)
                    if (it.size == 0) {
                        requests.remove(conversation.conversationJid!!)
                    }

                    // Models hear of the answer only if it belongs to the current conversation;
                    // the request's number lets them find the member concerned.
                    if (conversation.conversationJid == this.conversation?.conversationJid) {
                        synchronized(this) {
                            models.forEach {
                                it.requestResponce(command, conversation, request.number)
                            }
                        }
                    }
                    return@let request
                }
            }
            return@let null
        }
        // Stops the timer once the last pending request is answered.
        if (requests.size == 0) {
            invalidateSettingsTimer()
        }
        return removed
    }

    /**
     * Used both for offline sends and for timeouts; failures for any jid other than the current
     * conversation are not passed on.
     */
    private fun settingsTimerFired(jid: String, command: GroupCommand, number: String? = null) {
        val conversation = this.conversation
        if (conversation?.conversationJid == jid) {
            synchronized(this) {
                models.forEach {
                    it.requestFaild(command, jid, number)
                }
            }
        }
    }

    /**
     * Replaces the snapshot and passes only the jid to the models.
     */
    fun rollChanged(conversation: Conversation) {
        if (conversation.conversationJid == this.conversation?.conversationJid) {
            this.conversation = conversation
            synchronized(this) {
                models.forEach {
                    it.rollChanged(conversation.conversationJid!!)
                }
            }
        }
    }

    /**
     * nextInt(50000000) yields 0 to 49999999, so ids range from 1 to 50000000.
     */
    private fun getId() = (Random().nextInt((50000000 - 1) + 1) + 1).toLong()
}

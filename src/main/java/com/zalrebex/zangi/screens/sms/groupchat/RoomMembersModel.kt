/*
 * Backs the group members screen with a sorted list whose first row toggles the all-admins setting
 * and whose later rows are members with admin switches, and feeds that list to a
 * RoomMembersAdapter. attach fills the list and registers with RoomManager; detach unregisters.
 * RoomManager callbacks are reposted to the main handler, where they rebuild the list or resync
 * admin flags. User toggles go out through RoomManager and mark rows in progress. Later responses
 * or failures settle those rows through updateRoles or refreshMembers.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.arch.lifecycle.ViewModel
import android.content.Context
import android.support.v7.app.AppCompatActivity
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.SortedArrayList
import com.zalrebex.zangi.core.utils.UserSettings
import java.lang.ref.WeakReference

class RoomMembersModel: ViewModel(), RoomMembersListener, RoomModel {

    // Item 0 is the all-admins row; member rows follow it.
    private val list = SortedArrayList<RoomMembersItemInfo>()

    private var viewRef: WeakReference<RoomMembersView>? = null
    lateinit var activity: WeakReference<AppCompatActivity>
    var listenerRef: WeakReference<LoadingListener>? = null
    /**
     * Created by the first refreshMembers call; its items may be the full list or a filtered copy
     * made by filterMembers.
     */
    var adapter: RoomMembersAdapter? = null
        private set
    lateinit var mContext: Context

    fun detach() {
        RoomManager.removeModel(this)
    }

    override fun destroy() {
        // When the room is destroyed, the screen closes by pressing back on the activity, if the
        // activity is still alive.
        MainApplication.mainHandler.post( Runnable { activity.get()?.onBackPressed() })
    }

    override fun infoChanged(conversation: Conversation) {
        MainApplication.mainHandler.post( Runnable { updateRoles() })
    }

    override fun onMembersChanged() {
        MainApplication.mainHandler.post( Runnable { refreshMembers(true) })
    }

    /**
     * A failed all-admins change reloads the whole list, and a failed single role change resyncs
     * only that member's row; other commands are ignored.
     */
    override fun requestFaild(command: GroupCommand, jid: String, memberJid: String?) {
        MainApplication.mainHandler.post(Runnable {
            when(command) {
                GroupCommand.CHANGE_ROLE_ALL -> refreshMembers()
                GroupCommand.CHANGE_ROLE -> updateRoles(memberJid)
                else -> {

                }
            }
        })
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, memberJid: String?) {
        // Responses for other conversations are dropped, and so are commands other than the two
        // role changes.
        if (conversation.conversationJid != RoomManager.conversation?.conversationJid) return
        if (command != GroupCommand.CHANGE_ROLE_ALL && command != GroupCommand.CHANGE_ROLE) return
        when(command) {
            GroupCommand.CHANGE_ROLE_ALL -> {
                MainApplication.mainHandler.post( Runnable {
                    // Clears the in-progress state of the all-admins row and reads the switch
                    // value back from the group's configuration.
                    val item = list[0]
                    item.inProgress = false
                    item.isEnabled = true
                    item.isAdmin = RoomManager.conversation?.zangiGroup?.configuration?.adminState == AdminState.ALL_ADMIN
                    adapter?.notifyItemChanged(0)
                })
            }
            GroupCommand.CHANGE_ROLE -> {
                MainApplication.mainHandler.post( Runnable {
                    updateRoles(memberJid)
                })
            }
            GroupCommand.DELETE -> {
                MainApplication.mainHandler.post( Runnable {  activity.get()?.finish() })
            }
            else -> {}
        }
    }

    override fun rollChanged(jid: String) {
        super.rollChanged(jid)
    }

    fun setView(view: WeakReference<RoomMembersView>?) {
        this.viewRef = view
        // The adapter exists only after attach has run refreshMembers, so setView must follow
        // attach for the recycler to get an adapter.
        viewRef?.get()?.let { it.recyclerView.adapter = adapter }
    }

    fun attach(context: Context?) {
        // Falls back to the application context when none is given; loadMembers needs it for the
        // row labels.
        this.mContext = context ?: MainApplication.appContext
        refreshMembers()
        RoomManager.addModel(this)
    }

    fun refreshMembers(loading: Boolean = false) {
        // An unknown configuration counts as ALL_ADMIN.
        val state = RoomManager.conversation?.zangiGroup?.configuration?.adminState ?: AdminState.ALL_ADMIN
        var enabled = state == AdminState.ALL_ADMIN
        // Throws when RoomManager has no conversation, so attach requires one to be set.
        val canCurrent = RoomManager.checkRequest(RoomManager.conversation?.conversationJid ?: throw NullPointerException(), GroupCommand.CHANGE_ROLE_ALL)
        // Example: state NONE gives enabled false; if checkRequest returns true, enabled flips to
        // true and the member rows are dropped below.
        if (canCurrent) enabled = !enabled
        val locked = !canCurrent
        // The listener receives the inverse of enabled.
        listenerRef?.get()?.onLoadingChanged(!enabled)

        if (list.size == 0) {
            // The header row is made once with placeholder strings and role DELETED; filterMembers
            // relies on that role to skip it.
            list.add(RoomMembersItemInfo("", MemberRole.DELETED, "", "", "", enabled, canCurrent, locked))
        } else {
            list[0].isAdmin = enabled
            list[0].inProgress = canCurrent
            list[0].isEnabled = locked
        }

        // When enabled, only the header row remains. Otherwise members load only when the header
        // is alone in the list, and loading=true forces this by trimming first.
        if (enabled) {
            if (list.size > 1) list[0].let { list.clear(); list.add(it) }
        } else {
            if (loading) list[0].let { list.clear(); list.add(it) }
            if (list.size == 1) loadMembers()
        }

        if (adapter == null) {
            adapter = RoomMembersAdapter(this, list)
        } else {
            adapter?.items = list
        }
        adapter?.notifyDataSetChanged()
    }

    fun loadMembers() {
        // Returns without changes when the conversation, group or member list is missing.
        val conversation = RoomManager.conversation ?: return
        val group = conversation.zangiGroup ?: return

        val allMembers = group.actualMembers ?: return

        // The current user's row gets the creator label if they own the room and the "you" label
        // otherwise. Removing them from allMembers keeps the loop below from adding them twice.
        var isCreator = false
        val currMember = conversation.me
        if (currMember != null) {
            val desc = if (currMember.memberType == MemberRole.OWNER) {
                isCreator = true
                mContext.getString(R.string.room_members_creator)
            } else {
                mContext.getString(R.string.you)
            }
            val item = RoomMembersItemInfo(currMember, currMember.memberType, currMember.memberJid, currMember.displayName, desc, true, false, false)
            list.insertSorted(item)
            allMembers.remove(currMember)
        }

        // The owner gets a separate creator row only when the current user is not the owner.
        if (!isCreator) {
            val currCreator = conversation.owner
            if (currCreator != null) {
                val roleCr = mContext.getString(R.string.room_members_creator)
                val creator = RoomMembersItemInfo(currCreator, currCreator.memberType, currCreator.memberJid, currCreator.displayName, roleCr, true, false, false)
                list.insertSorted(creator)
                allMembers.remove(currCreator)
            }
        }

        for (member in allMembers) {
            // status is true only for admins while the room is not all-admins, read here from
            // conversation.adminState. If checkRequest returns true, status flips and the row is
            // marked in progress and not enabled.
            var status = !(RoomManager.conversation?.adminState == AdminState.ALL_ADMIN || member.memberType != MemberRole.ADMIN)
            val canDemoteAdmin = RoomManager.checkRequest(RoomManager.conversation?.conversationJid ?: throw NullPointerException(), GroupCommand.CHANGE_ROLE, member.memberJid)
            if (canDemoteAdmin) status = !status
            list.insertSorted(RoomMembersItemInfo(member, member.memberType, member.memberJid, member.displayName, "", status, canDemoteAdmin, !canDemoteAdmin))
        }
    }

    fun filterMembers(text: String?) {
        // Null text leaves the adapter as it is; empty text restores the full list.
        if (text != null && text.isNotEmpty()) {
            var filterSubstring = text.toLowerCase()
            // A leading plus is dropped, so "+12" matches a name or jid that contains "12".
            if (filterSubstring.startsWith("+")) filterSubstring = filterSubstring.substring(1)

            val filteredItem = ArrayList<RoomMembersItemInfo>()
            // The header row is always kept first; its DELETED role makes the loop skip it, so it
            // is not added twice.
            filteredItem.add(list[0])
            for (item in list) {
                if (item.role == MemberRole.DELETED) continue
                val nick = item.displayName.toString().toLowerCase()
                // Matching is case-insensitive, on the display name first and then on the jid.
                if (nick.contains(filterSubstring)) {
                    filteredItem.add(item)
                    continue
                }
                val jid = item.memberJid.toLowerCase()
                if (jid.contains(filterSubstring)) {
                    filteredItem.add(item)
                    continue
                }
            }

            adapter?.items = filteredItem
            adapter?.notifyDataSetChanged()
        } else if (text != null && text.isEmpty()) {
            adapter?.items = list
            adapter?.notifyDataSetChanged()
        }
    }

    fun updateRoles(jid: String? = null) {
        val conversation = RoomManager.conversation ?: return
        val group = conversation.zangiGroup ?: return

        val allMembers = group.actualMembers ?: return

        if (jid != null) {
            // With a jid, only the first adapter row with that jid is resynced. Since the adapter
            // items may be a filtered list, a member hidden by the filter is not touched.
            val result = adapter ?: throw NullPointerException()
            for (i in result.items.indices) {
                val item = result.items[i]
                if (item.memberJid != jid) continue
                if (item.inProgress) {
                    item.inProgress = false
                    item.isEnabled = true
                }
                // The row's admin flag follows the member's current type in the group.
                for (member in allMembers) {
                    if (item.memberJid != member.memberJid) continue
                    val role = member.memberType == MemberRole.ADMIN
                    if (role != item.isAdmin) {
                        item.isAdmin = role
                        break
                    }
                }
                adapter?.notifyItemChanged(i)
                break
            }
        } else {
            // Without a jid, every member except the owner and the current user is matched against
            // the adapter rows. A row is notified when its progress is cleared or when its admin
            // flag changes.
            for (member in allMembers) {
                if (member.memberType == MemberRole.OWNER || member.memberJid == UserSettings.networkStateHolder.getUserJid()) continue
                val result = adapter ?: throw NullPointerException()
                for (i in result.items.indices) {
                    val item = result.items[i]
                    if (item.memberJid != member.memberJid) continue
                    if (item.inProgress) {
                        item.inProgress = false
                        item.isEnabled = true
                        adapter?.notifyItemChanged(i)
                    }
                    val role = member.memberType == MemberRole.ADMIN
                    if (role != item.isAdmin) {
                        item.isAdmin = role
                        adapter?.notifyItemChanged(i)
                        break
                    }
                }
            }
        }
    }

    override fun onItemSelected(position: Int, item: RoomMembersItemInfo) {
        // Requests the role that matches the row's isAdmin value and marks the row in progress
        // until requestResponce or requestFaild leads to updateRoles.
        val role = if (item.isAdmin) MemberRole.ADMIN else MemberRole.MEMBER
        RoomManager.changeMemberRole(RoomManager.conversation ?: throw NullPointerException(), role, item.memberJid)
        item.inProgress = true
        adapter?.notifyItemChanged(position)
    }

    override fun onLoadingChanged(_checked: Boolean) {
        // true requests ALL_ADMIN and false requests NONE; either way the list is rebuilt at once
        // from the current state.
        if (_checked) {
            RoomManager.changeALLAdminSettings(RoomManager.conversation ?: throw NullPointerException(), AdminState.ALL_ADMIN)
            refreshMembers()
        } else {
            RoomManager.changeALLAdminSettings(RoomManager.conversation ?: throw NullPointerException(), AdminState.NONE)
            refreshMembers()
        }
    }
}

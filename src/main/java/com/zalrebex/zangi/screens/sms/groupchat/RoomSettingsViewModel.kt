/*
 * Backs the settings list of a group chat room, holding one room's Conversation and a
 * RoomSettingsAdapter of its rows. attach copies the room from RoomManager, builds the rows and
 * registers as a RoomModel, so RoomManager reports request results and room changes back here.
 * Each callback hops onto MainApplication.mainHandler before touching rows, then calls
 * applyCommand to recompute the affected rows' text and pending or enabled flags. Taps go through
 * onItemClick to the members screen, a delete confirmation or a two-choice permission dialog; the
 * dialogs mark rows pending at once and send the request to RoomManager. activity must be set and
 * attach called before any tap or callback, and unregister undoes the registration made by attach.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.arch.lifecycle.ViewModel
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.core.mute.model.ConversationMute
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.items.MuteItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import java.lang.ref.WeakReference

/**
 * One instance is both the adapter's click listener and a RoomManager observer, so user actions
 * and server results for the same rows meet here.
 */
class RoomSettingsViewModel : ViewModel(), RoomSettingsItemListener, RoomModel {
    /**
     * Held weakly so the view model does not keep the screen alive; destroy and onItemClick go
     * through get() and skip their work once it returns null.
     */
    lateinit var activity: WeakReference<AppCompatActivity>
    lateinit var adapter: RoomSettingsAdapter
    lateinit var mContext: Context
    /**
     * Taken from RoomManager.conversation in attach and replaced when a callback brings a
     * Conversation with the same jid; many methods force-unwrap it and its jid, so they need
     * attach to have run with a room present.
     */
    private var conversation: Conversation? = null

    /**
     * A null command re-describes every row but leaves the pending and enabled flags alone; a
     * non-null command also re-checks RoomManager for a pending request on the matching rows. In
     * every branch the CHANGE_ROLE_ALL row stays enabled even while pending, while other rows are
     * disabled until their request clears.
     */
    fun applyCommand(command: GroupCommand?) {
        if (command == null) {
            for (item in adapter.requireItems()) {
                item.description = describeCommand(item.command)
            }
            adapter.notifyDataSetChanged()
        } else if (command == GroupCommand.DELETE) {
            for (item in adapter.requireItems()) {
                if (item.command == command) {
                    item.description = describeCommand(command)
                    item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, item.command)
                    item.isEnabled = item.command == GroupCommand.CHANGE_ROLE_ALL || !item.isPending
                }
            }
            adapter.notifyDataSetChanged()
        } else if (command == GroupCommand.CHANGE_ROLE) {
            val iterator = adapter.requireItems().iterator()

            // only the first CHANGE_ROLE_ALL item is refreshed
            var item: RoomSettingsItemData
            do {
                if (!iterator.hasNext()) {
                    return
                }

                item = iterator.next()
            } while (item.command != GroupCommand.CHANGE_ROLE_ALL)

            item.description = describeCommand(GroupCommand.CHANGE_ROLE_ALL)
            item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, item.command)
            item.isEnabled = item.command == GroupCommand.CHANGE_ROLE_ALL || !item.isPending
            adapter.notifyDataSetChanged()
        } else if (command == GroupCommand.CHANGE_ROLE_ALL) {

            for (item in adapter.requireItems()) {
                if (item.command == GroupCommand.CHANGE_ROLE_ALL) {
                    item.description = describeCommand(GroupCommand.CHANGE_ROLE_ALL)
                    item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, item.command)
                    item.isEnabled = item.command == GroupCommand.CHANGE_ROLE_ALL || !item.isPending
                } else {
                    item.description = describeCommand(item.command)
                }
            }
            adapter.notifyDataSetChanged()
        } else {
            // Updates one row through adapter.updateItem rather than redrawing the whole list; an
            // unknown command returns without any change.
            val iterator = adapter.requireItems().iterator()

            // only the first item with this command is refreshed
            var item: RoomSettingsItemData
            do {
                if (!iterator.hasNext()) {
                    return
                }

                item = iterator.next()
            } while (item.command != command)

            item.description = describeCommand(command)
            item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, command)
            item.isEnabled = command == GroupCommand.CHANGE_ROLE_ALL || !item.isPending
            adapter.updateItem(item)
        }
    }

    fun unregister() {
        RoomManager.removeModel(this)
    }

    /**
     * Leaves the settings screen by posting a back press to the main thread.
     */
    override fun destroy() {
        MainApplication.mainHandler.post(Runnable { this.activity.get()?.onBackPressed() })
    }

    /**
     * Events for other rooms are ignored by comparing jids. The field is swapped at once, while
     * RoomManager.conversation and the rows change on the main thread.
     */
    override fun infoChanged(conversation: Conversation) {
        if (this.conversation?.conversationJid == conversation.conversationJid) {
            this.conversation = conversation
            MainApplication.mainHandler.post(Runnable {
                RoomManager.conversation = conversation
                this@RoomSettingsViewModel.applyCommand(null)
            })
        }

    }


    /**
     * No jid check is made here, so a failure re-evaluates the matching rows of this screen,
     * undoing optimistic text set by the dialogs, and shows a not-connected toast; message is not
     * used.
     */
    override fun requestFaild(command: GroupCommand, jid: String, message: String?) {
        MainApplication.mainHandler.post(Runnable {
            applyCommand(command)
            BaseScreenFragment.showToast(mContext, mContext.getString(R.string.not_connected))
        })
    }

    /**
     * A confirmed DELETE closes the activity instead of refreshing rows; other results publish the
     * new room to RoomManager and refresh the rows for that command.
     */
    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {
        if (this.conversation?.conversationJid == conversation.conversationJid) {
            this.conversation = conversation
            MainApplication.mainHandler.post(Runnable {
                if (command == GroupCommand.DELETE) {
                    activity.get()?.finish()
                } else {
                    RoomManager.conversation = conversation
                    this@RoomSettingsViewModel.applyCommand(command)
                }

            })
        }

    }

     override fun onMembersChanged() {
        super.onMembersChanged()
    }

    /**
     * Routed through the CHANGE_ROLE_ALL branch of applyCommand, which re-describes all rows, not
     * only the admin row.
     */
    override fun rollChanged(jid: String) {
        if (conversation?.conversationJid == jid) {
            MainApplication.mainHandler.post {this@RoomSettingsViewModel.applyCommand(GroupCommand.CHANGE_ROLE_ALL) }
        }

    }

    /**
     * While a request is pending, the text shows the state the request will lead to. For
     * CHANGE_ROLE_ALL in a room that is not ALL_ADMIN with 3 admins, it shows "3", and the admin
     * description while a role change is pending; in an ALL_ADMIN room it is the reverse.
     */
    private fun describeCommand(command: GroupCommand): String {
        var res: String
        when (command) {
            GroupCommand.CHANGE_ROLE_ALL -> if (conversation?.adminState == AdminState.ALL_ADMIN) {
                if (RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL)) {
                    res = (conversation?.adminsCount ?: 0).toString()
                } else {
                    res = mContext.getString(R.string.room_settings_admin_description)
                }
            } else if (RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL)) {
                res = mContext.getString(R.string.room_settings_admin_description)
            } else {
                res = (conversation?.adminsCount ?: 0).toString()
            }

            // The delete row carries no description.
            GroupCommand.DELETE -> res = ""
            else -> {
                // Permission rows follow the same reversal: an ONLY_ADMINS setting shows the admin
                // text, or the all-members text while a change is pending; an ALL_ADMIN room shows
                // the all-members text for that setting. Any other setting shows the all-members
                // text, or the admin text while pending.
                if (getMemberConfigState(command) == MemberConfigeState.ONLY_ADMINS) {
                    if (conversation?.adminState == AdminState.ALL_ADMIN) {
                        res = mContext.getString(R.string.room_settings_allMember_allow)
                    } else if (RoomManager.checkRequest(conversation!!.conversationJid!!, command)) {
                        res = mContext.getString(R.string.room_settings_allMember_allow)
                    } else {
                        res = mContext.getString(R.string.room_settings_admin_allow)
                    }
                } else if (conversation?.adminState == AdminState.ALL_ADMIN) {
                    res = mContext.getString(R.string.room_settings_allMember_allow)
                } else if (RoomManager.checkRequest(conversation!!.conversationJid!!, command)) {
                    res = mContext.getString(R.string.room_settings_admin_allow)
                } else {
                    res = mContext.getString(R.string.room_settings_allMember_allow)
                }
            }
        }

        return res
    }

    /**
     * mContext must be set before refresh because loadItems reads strings, and the adapter must
     * exist before refresh fills it; addModel comes last, so callbacks cannot reach applyCommand
     * before the rows exist. A null context falls back to the application's main context.
     */
    fun attach(context: Context?) {
        this.mContext = context ?: MainApplication.getMainContext()

        this.conversation = RoomManager.conversation
        adapter = RoomSettingsAdapter(this)

        refresh()

        RoomManager.addModel(this)
    }

    fun refresh() {
        loadItems()
        adapter.notifyDataSetChanged()
    }

    /**
     * Each state is force-unwrapped, so this throws if the room or that state is missing; commands
     * without a member setting, such as DELETE, count as ONLY_ADMINS.
     */
    fun getMemberConfigState(command: GroupCommand): MemberConfigeState {
        when (command) {
            GroupCommand.MEMBER_EDIT_NAME -> return conversation?.editNameState!!
            GroupCommand.MEMBER_EDIT_AVATAR -> return conversation?.editPhotoState!!
            GroupCommand.MEMBER_ADD -> return conversation?.addMemberState!!
            else -> return  MemberConfigeState.ONLY_ADMINS
        }
    }

    /**
     * The admin row does nothing while a delete request is pending; otherwise it pushes
     * RoomMembersFragment with slide animations and runs the transaction at once through
     * executePendingTransactions.
     */
    override fun onItemClick(item: RoomSettingsItemData) {
        when (item.command) {
            GroupCommand.CHANGE_ROLE_ALL -> {
                if (RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.DELETE)) {
                    return
                }
                val transaction = activity.get()?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                transaction?.addToBackStack(RoomMembersFragment().tag)?.add(R.id.main_layout_general, RoomMembersFragment())?.commitAllowingStateLoss()
                activity.get()?.supportFragmentManager?.executePendingTransactions()
            }
            GroupCommand.DELETE -> confirmDelete(item)

            GroupCommand.MEMBER_ADD, GroupCommand.MEMBER_EDIT_AVATAR, GroupCommand.MEMBER_EDIT_NAME -> showPermissionDialog(item.title, item)

            else -> {}
        }
    }

    /**
     * The dialog opens only when the group configuration is not ALL_ADMIN and neither a role
     * change nor a delete is pending; the admin state is read from zangiGroup.configuration, not
     * from conversation.adminState.
     */
    fun showPermissionDialog(title: String, item: RoomSettingsItemData) {
        val conversation = conversation ?: return
        val adminState = conversation.zangiGroup?.configuration?.adminState
        if (adminState != AdminState.ALL_ADMIN) {
            if (!RoomManager.checkRequest(conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL)) {
                if (!RoomManager.checkRequest(conversation.conversationJid!!, GroupCommand.DELETE)) {
                    val items = java.util.ArrayList<MuteItem>()

                    var mute = MuteItem()
                    mute.setTitle(mContext.getString(R.string.room_settings_admin_allow))
                    mute.setMuteOption(ConversationMute.MuteOption.fromValue(0))
                    items.add(mute)

                    mute = MuteItem()
                    mute.setTitle(mContext.getString(R.string.room_settings_allMember_allow))
                    mute.setMuteOption(ConversationMute.MuteOption.fromValue(1))
                    items.add(mute)


                    val adapter = MuteListAdapter(items, activity.get())

                    val builder = DialogUtils.createBuilder(activity.get())
                    builder.setTitle(title)
                    builder.setCancelable(true)
                    builder.setAdapter(adapter, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            // The tapped position is compared with ONLY_ADMINS.ordinal, so the
                            // list order above must match the order of MemberConfigeState.
                            // Choosing the option already shown returns without sending anything.
                            val desc = if (id == MemberConfigeState.ONLY_ADMINS.ordinal) mContext.getString(R.string.room_settings_admin_allow) else mContext.getString(R.string.room_settings_allMember_allow)
                            if (desc == item.description) {
                                return
                            } else {
                                // The row is marked pending, disabled and given the chosen text
                                // before RoomManager confirms; requestResponce or requestFaild
                                // later recompute it through applyCommand.
                                item.isPending = true
                                item.isEnabled = !item.isPending
                                item.description = desc
                                this@RoomSettingsViewModel.adapter.updateItem(item)
                                RoomManager.changeMemberSettings(this@RoomSettingsViewModel.conversation!!, MemberConfigeState.valueOf(id), item.command)
                            }
                        }

                    })

                    val alert = builder.create()
                    alert.setCanceledOnTouchOutside(true)
                    alert.show()
                    val window = alert.window
                    // Fixes the dialog width to DialogUtils' width while its height follows the
                    // list.
                    window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }

    /**
     * Rebuilds the rows in a fixed order: admins, edit name, edit photo, add member, then delete.
     * Unlike the others, the admin row stays enabled while its request is pending, matching
     * applyCommand.
     */
    fun loadItems() {
        val res = java.util.ArrayList<RoomSettingsItemData>()

        var item = RoomSettingsItemData(mContext.getString(R.string.room_settings_admin_title), describeCommand(GroupCommand.CHANGE_ROLE_ALL), true, GroupCommand.CHANGE_ROLE_ALL)
        item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL)
        item.isEnabled = true
        res.add(item)

        item = RoomSettingsItemData(mContext.getString(R.string.room_settings_name_title), describeCommand(GroupCommand.MEMBER_EDIT_NAME), true, GroupCommand.MEMBER_EDIT_NAME)
        item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.MEMBER_EDIT_NAME)
        item.isEnabled = !item.isPending
        res.add(item)

        item = RoomSettingsItemData(mContext.getString(R.string.room_settings_photo_title), describeCommand(GroupCommand.MEMBER_EDIT_AVATAR), true, GroupCommand.MEMBER_EDIT_AVATAR)
        item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.MEMBER_EDIT_AVATAR)
        item.isEnabled = !item.isPending
        res.add(item)

        item = RoomSettingsItemData(mContext.getString(R.string.room_settings_addMember_title), describeCommand(GroupCommand.MEMBER_ADD), true, GroupCommand.MEMBER_ADD)
        item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.MEMBER_ADD)
        item.isEnabled = !item.isPending
        res.add(item)

        // only the owner may delete the group
        if (conversation?.me?.memberType == MemberRole.OWNER) {
            item = RoomSettingsItemData(mContext.getString(R.string.room_settings_group_delete_title), describeCommand(GroupCommand.DELETE), true, GroupCommand.DELETE)
            item.isPending = RoomManager.checkRequest(conversation!!.conversationJid!!, GroupCommand.DELETE)
            item.isEnabled = !item.isPending
            res.add(item)
        }

        adapter.updateItems(res)

    }

    /**
     * Falls back to the application context when the activity is gone. On confirm it sends the
     * delete with the email from UserSettings and marks the row pending and disabled;
     * requestResponce then finishes the activity, or requestFaild re-evaluates the row.
     */
    private fun confirmDelete(item: RoomSettingsItemData) {
        val ctx: Context = activity.get() ?: MainApplication.getMainContext()
        val builder = AlertDialog.Builder(ctx, R.style.CustomAlertDialog)

        builder.setMessage(R.string.room_settings_group_delete_alert)
        builder.setTitle(R.string.room_settings_group_delete_title)
        builder.setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                RoomManager.deleteGroup(conversation?.conversationJid!!, UserSettings.NetworkStateHolder.getEmail())
                item.isPending = true
                item.isEnabled = !item.isPending
                adapter.updateItem(item)
                dialog!!.cancel()
            }

        })
        builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.show()

    }

}

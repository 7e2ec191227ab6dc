package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.contacts.ActionSheetDialog

/**
 * Group info opened from a group chat: the group screen of GroupMembersFragment (name, photo,
 * members, add and remove a member, mute, shared media, leave) under its own toolbar, plus the
 * group settings row for the owner and the admins. While shown, its group is RoomManager's current
 * conversation, so the settings, admins and new-owner screens work on it.
 */
class GroupInfoFragmentView : GroupMembersFragment(), RoomModel {

    private var settingsRow: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = super.onCreateView(inflater, container, savedInstanceState)!!
        RoomManager.conversation = conversation
        RoomManager.addModel(this)

        val root = LinearLayout(inflater.context)
        root.orientation = LinearLayout.VERTICAL
        val toolbar = Toolbar(inflater.context)
        toolbar.setBackgroundResource(R.color.app_main_color)
        toolbar.setTitle(R.string.info_title)
        root.addView(toolbar)
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val activity = activity as AppCompatActivity
        activity.findViewById<View>(R.id.toolbar)?.visibility = View.GONE
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val row = TextView(inflater.context)
        row.setText(R.string.group_settings_title)
        row.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
        row.setOnClickListener { openSettings() }
        val rows = content.findViewById<View>(R.id.leave_group_layout)!!.parent as ViewGroup
        rows.addView(row, rows.indexOfChild(content.findViewById<View>(R.id.group_contacts_layout)!!))
        settingsRow = row
        updateSettingsRow()
        content.findViewById<View>(R.id.leave_group_layout)!!.setOnClickListener { leave(it) }
        return root
    }

    /**
     * The owner of a group with other members hands it to one of them before leaving: the leave
     * sheet's choice (0 keeps the history, 1 deletes it) goes to the new-owner screen.
     */
    private fun leave(view: View) {
        val group = RoomManager.conversation ?: conversation
        if (group?.me?.memberType != MemberRole.OWNER || group.getMembers().size < 2) {
            leaveGroupClickListener.onClick(view)
            return
        }
        val sheet = ActionSheetDialog()
        sheet.setCancelVisible(false)
        sheet.setAdapter(BottomSheetAdapter(activity, listOf(BottomSheetAdapter.SheetItem(0, R.string.leave_and_keep_history),
                BottomSheetAdapter.SheetItem(0, R.string.leave_and_delete_group))))
        sheet.setItemClickListener { which ->
            SelectOwnerViewModel.ownerPosition = which
            activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_layout_general, SelectOwnerFragment())
                    ?.addToBackStack(null)?.commitAllowingStateLoss()
        }
        sheet.show(childFragmentManager, "leave")
    }

    /**
     * A screen that takes this one's place (the contacts picker for a new member) gets the
     * activity's own toolbar back as its action bar.
     */
    override fun onDestroyView() {
        RoomManager.removeModel(this)
        val activity = activity as AppCompatActivity
        if (!activity.isFinishing) {
            activity.findViewById<Toolbar>(R.id.toolbar)?.let {
                it.visibility = View.VISIBLE
                activity.setSupportActionBar(it)
            }
        }
        super.onDestroyView()
    }

    /**
     * Called by the activity when back is pressed and no settings screen is open.
     */
    fun handleBackPress() {
        activity?.finish()
    }

    private fun openSettings() {
        val transaction = activity?.supportFragmentManager?.beginTransaction() ?: return
        transaction.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
        transaction.add(R.id.main_layout_general, RoomSettingsFragment()).addToBackStack(null).commitAllowingStateLoss()
    }

    /**
     * The settings are for the owner and the admins of a group the user is still in.
     */
    private fun updateSettingsRow() {
        val role = (RoomManager.conversation ?: conversation)?.me?.memberType
        settingsRow?.visibility = if (role == MemberRole.OWNER || role == MemberRole.ADMIN) View.VISIBLE else View.GONE
    }

    override fun infoChanged(conversation: Conversation) {
        MainApplication.mainHandler.post { updateSettingsRow() }
    }

    override fun onMembersChanged() {
        MainApplication.mainHandler.post { updateSettingsRow() }
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?) {}

    override fun requestFaild(command: GroupCommand, jid: String, number: String?) {}
}

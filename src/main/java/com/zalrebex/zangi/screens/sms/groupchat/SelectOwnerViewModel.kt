/*
 * Holds owner-selection state for SelectOwnerFragment and listens to RoomManager as a RoomModel.
 * It builds a name-sorted list of the current conversation's members, leaving out the current
 * user, and narrows it when the user searches. A row tap opens a confirm dialog; confirming marks
 * the row loading, records it as selectedOwner and asks RoomManager to change the role and leave.
 * RoomManager callbacks are posted to the main handler, and they either close the screens on a
 * matching response or undo the pending selection on failure. The fragment must set activityRef
 * and listener before taps or searches arrive.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.arch.lifecycle.ViewModel
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.SortedArrayList
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatNavigator
import java.lang.ref.WeakReference

class SelectOwnerViewModel : ViewModel(), OwnerSelectionListener, RoomModel {

    /**
     * showConfirmDialog and finishActivities read this, so it must be set before either runs.
     */
    lateinit var activityRef: WeakReference<AppCompatActivity>
    /**
     * Non-null means a change is pending: further taps are ignored and responses are matched
     * against its number.
     */
    private var selectedOwner: SelectOwnerInfoItem? = null
    private var selectedPosition: Int = 0
    /**
     * Stays null until loadMembers finds a conversation.
     */
    private var ownerList: SortedArrayList<SelectOwnerInfoItem>? = null
    val adapter = SelectOwnerAdapter(this)
    var listener: SearchResultListener? = null

    /**
     * Registration happens here, while unregistering is left to the fragment's onDestroy.
     */
    init {
        resetSelection()
        RoomManager.addModel(this)
    }

    fun unregisterFromRoom() {
        RoomManager.removeModel(this)
    }

    /**
     * Closes the selection activity, then sends a back press to the room activity if ChatNavigator
     * still holds it.
     */
    fun finishActivities() {
        activityRef.get()?.finish()
        val roomActivity = ChatNavigator.Navigator.getActivityReference()?.get()
        roomActivity?.let {
            it.onBackPressed()
        }
    }

    override fun destroy() {
        super<RoomModel>.destroy()
    }

    /**
     * Reloads the full list, so any active search filter is dropped as well as a pending
     * selection.
     */
    fun resetSelection() {
        selectedOwner = null
        selectedPosition = 0
        loadMembers()
        adapter.notifyDataSetChanged()
    }

    override fun infoChanged(conversation: Conversation) {
        // Posting keeps the reload on the main thread whatever thread RoomManager calls from.
        MainApplication.mainHandler.post(Runnable {
            resetSelection()
        })
    }

    override fun onMembersChanged() {
        super<RoomModel>.onMembersChanged()
    }

    /**
     * Clears the spinner on the remembered row and resets the selection so a new tap is accepted
     * again.
     */
    override fun requestFaild(command: GroupCommand, jid: String, reason: String?) {
        MainApplication.mainHandler.post(Runnable {
            selectedOwner?.isLoading = false
            adapter.notifyItemChanged(selectedPosition)
            selectedOwner = null
            selectedPosition = 0
            BaseScreenFragment.showToast(MainApplication.getMainContext(), MainApplication.getMainContext().getString(R.string.not_connected))
        })
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, reason: String?) {
        // Only a response whose reason equals the pending owner's number closes the screens; any
        // other response is ignored.
        if (reason == selectedOwner?.number) {
            MainApplication.mainHandler.post(Runnable {
                finishActivities()
            })
        }
    }

    override fun rollChanged(jid: String) {
        super<RoomModel>.rollChanged(jid)
    }

    /**
     * One stateless object shared by every dialog; cancelling only closes it.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, i: Int) {
            di.cancel()
        }
    }

    private fun showConfirmDialog(position: Int, owner: SelectOwnerInfoItem) {
        // Falls back to the application context when the activity is gone.
        val context: Context = activityRef.get() ?: MainApplication.getMainContext()
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        // Label order: non-empty name, then email, then number; e.g. name "" with email null shows
        // the number.
        val name: String = when {
            !TextUtils.isEmpty(owner.name) -> owner.name
            owner.email != null -> owner.email
            else -> owner.number
        }
        val message = MainApplication.getMainContext().getResources().getString(R.string.group_owner_change_alert).format(name)
        dialogBuilder.setMessage(message)
        dialogBuilder.setTitle(R.string.group_owner_change_alert_title)
        // The row is marked loading and recorded before the request, so progress shows at once and
        // the reply can be matched.
        dialogBuilder.setPositiveButton(R.string.confirm) { di, _ ->
            owner.isLoading = true
            adapter.notifyItemChanged(position)
            selectedOwner = owner
            selectedPosition = position
            // Throws if no conversation is open by the time the user confirms.
            val conversation = RoomManager.conversation!!
            // The last argument is true only when ownerPosition equals 1.
            RoomManager.changeMemberRoleAndLeave(conversation, owner.number, owner.email, ownerPosition == 1)
            di.cancel()
        }
        dialogBuilder.setNegativeButton(R.string.cancel, CancelClickListener)
        dialogBuilder.show()
    }

    /**
     * Name falls back from contact name to profile display name to "+" plus the jid; a contact or
     * profile without a name gives "". With no conversation, neither the list nor the adapter
     * changes.
     */
    fun loadMembers() {
        val conversation = RoomManager.conversation
        conversation?.let {
            this.ownerList = SortedArrayList()
            for (member in it.getMembers()) {
                if (member.memberJid != UserSettings.getCurrentUserJid()) {
                    val contact = NotificationHelper.getInstance().contactService.contactCache.findContactByNumbers(member.memberJid, member.memberEmail)
                    val name = if (contact != null) contact.name ?: "" else {
                        val profile = NotificationHelper.getInstance().profileService.getProfile(member.memberJid)
                        if (profile != null) profile.displayName ?: "" else "+" + member.memberJid
                    }
                    ownerList!!.insertSorted(SelectOwnerInfoItem(member.memberJid, member.memberEmail, name, extId = contact?.extId?.toString(), role = member.memberType))
                }
            }
            adapter.items = ownerList
        }
    }

    /**
     * Case-insensitive match on name or number; "+" is stripped, e.g. "+12" becomes "12" and
     * matches any number containing 12. A null string changes nothing.
     */
    fun filterMembers(searchString: String?) {
        if (searchString != null && searchString.isNotEmpty()) {
            var filterText = searchString.toLowerCase()
            // '+' is dropped so numbers match with or without the prefix
            if (filterText.contains("+")) {
                filterText = filterText.replace("+", "")
            }
            val filtered = ArrayList<SelectOwnerInfoItem>()
            ownerList?.let {
                for (item in it) {
                    if (item.name.toLowerCase().contains(filterText)) {
                        filtered.add(item)
                    } else if (item.number.toLowerCase().contains(filterText)) {
                        filtered.add(item)
                    }
                }
            }
            // Passes true when nothing matched.
            listener?.onAdapterVisibilityChanged(filtered.isEmpty())
            adapter.items = filtered
            adapter.notifyDataSetChanged()
        } else if (searchString != null && searchString.isEmpty()) {
            listener?.onAdapterVisibilityChanged(false)
            adapter.items = ownerList!!
            adapter.notifyDataSetChanged()
        }
    }

    override fun onOwnerSelected(position: Int, item: SelectOwnerInfoItem?) {
        // When a change is pending or no item came in, no dialog is shown.
        if (selectedOwner != null || item == null) {
            return
        }
        showConfirmDialog(position, item!!)
    }

    interface SearchResultListener {
        fun onAdapterVisibilityChanged(visible: Boolean)
    }

    companion object {

        /**
         * Shared by every instance; see the confirm handler for how it is used.
         */
        var ownerPosition: Int = 0
    }
}

/*
 * Builds the whole screen in code. A scrolling column holds the avatar, the name, a numbers list
 * and a column of action rows, all inside a frame that can also carry a full-screen photo overlay.
 * takeContact sets contact and number once for each view creation. showContact then fills every
 * view from those two fields and rebuilds the action rows from scratch. It runs again on resume,
 * on an activity result, on a mute change and on a registration event. instanceRef points at the
 * most recently created view and is cleared only by that same instance.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.calls.CallLauncher
import com.zalrebex.zangi.core.contactinfo.ContactInfoParams
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.mute.model.ConversationMute
import com.zalrebex.zangi.core.services.impl.ContactsApi
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ScreenUtils
import java.lang.ref.WeakReference

/**
 * Contact info: the contact's photo and name, its numbers (a tap offers a call or a message, a
 * long press copies the number), and the rows to message, block, mute, star, edit or add the
 * contact and to see the media shared with it. It shows the contact the opening screen handed to
 * ContactsManager, or the number of a contact card or recent call that is not in the address book.
 */
class ContactInfoFragmentView : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener {

    companion object {
        /**
         * Set in each onCreateView. onDestroyView clears it only while it still points here, so a
         * newer instance's reference survives an older instance's teardown, and being weak it
         * keeps no fragment alive.
         */
        @JvmField
        var instanceRef: WeakReference<ContactInfoFragmentView> = WeakReference<ContactInfoFragmentView>(null)
    }

    /**
     * May be an address-book contact, one built from a chat card, or null when only a number is
     * known.
     */
    private var contact: ZangiContact? = null
    /**
     * The number shown and used when the contact has no usable entries.
     */
    private var number: String? = null
    private var conversation: Conversation? = null
    /**
     * The full-screen photo view laid over root while it is open; null otherwise.
     */
    private var openedSubView: View? = null
    private var root: FrameLayout? = null
    private var numbersAdapter: InfoNumberAdapter? = null
    private var nameView: TextView? = null
    private var avatarView: AvatarImageView? = null
    private var rows: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        instanceRef = WeakReference(this)
        // Must run before showContact at the end of this method, because every view is filled from
        // contact and number.
        takeContact()
        val frame = FrameLayout(inflater.context)
        frame.setBackgroundResource(R.color.background_color)
        val scroll = ScrollView(inflater.context)
        val column = LinearLayout(inflater.context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        column.setPadding(0, dpToPx(32), 0, dpToPx(16))

        val avatar = AvatarImageView(inflater.context)
        avatar.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.BIG
        val size = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.BIG)
        avatar.setOnClickListener { openAvatar() }
        column.addView(avatar, LinearLayout.LayoutParams(size, size))
        avatarView = avatar

        val name = TextView(inflater.context)
        name.id = R.id.contact_name
        name.textSize = 22f
        name.gravity = Gravity.CENTER
        name.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
        column.addView(name)
        nameView = name

        val numbers = RecyclerView(inflater.context)
        numbers.layoutManager = LinearLayoutManager(inflater.context)
        // Nested scrolling is off, so scrolling is left to the outer ScrollView that wraps the
        // whole column.
        numbers.isNestedScrollingEnabled = false
        val adapter = InfoNumberAdapter(inflater.context)
        // The adapter gets only a weak reference to this fragment as its listener.
        adapter.setListener(WeakReference(this))
        numbers.adapter = adapter
        numbersAdapter = adapter
        column.addView(numbers, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val actions = LinearLayout(inflater.context)
        actions.orientation = LinearLayout.VERTICAL
        column.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        rows = actions

        scroll.addView(column)
        frame.addView(scroll)
        root = frame
        // First fill, now that nameView, avatarView, numbersAdapter and rows all exist.
        showContact()
        // Registered with this fragment as the key and removed by that key in onDestroyView. The
        // isAdded check drops an update that arrives after the fragment is detached.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.MUTE_CHANGED) { if (isAdded) showContact() }
        return frame
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
        if (instanceRef.get() === this) {
            instanceRef = WeakReference<ContactInfoFragmentView>(null)
        }
    }

    override fun onResume() {
        super.onResume()
        showContact()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        showContact()
    }

    /**
     * Which contact to show: a contact card or number handed on as params, else a contact opened
     * from a notification, else the one a screen picked (taken once), else the current one.
     */
    private fun takeContact() {
        // A missing activity or intent counts as false, which skips both param branches.
        val fromParams = activity?.intent?.getBooleanExtra(AbstractZangiActivity.EXTRA_FROM_PARAMS, false) ?: false
        val params = ContactsManager.getContactInfoParams()
        // A plain string param is a number. The contact is looked up by its normalized form and
        // may stay null, which leaves only the number to show.
        if (fromParams && params is String) {
            number = params
            contact = ContactsManager.getContactByNumber(PhoneUtils.normalizeNumber(params))
            return
        }
        if (fromParams && params is ContactInfoParams) {
            // A contact card of a chat: the address-book contact with its number, else the card.
            number = params.number
            // If the number is not in the address book, a contact is built from the card; a null
            // numbers list on the card becomes an empty list.
            contact = ContactsManager.getContactByNumber(params.number) ?: ZangiContact().apply {
                name = params.name
                numbers = ArrayList(params.numbers ?: emptyList())
            }
            return
        }
        // A notified contact is shown only once. The flag set here makes later calls fall through
        // to the selected or current contact.
        if (ContactsManager.notifiedContact != null && !ContactsManager.notifiedContactOpened) {
            contact = ContactsManager.notifiedContact
            ContactsManager.notifiedContactOpened = true
        } else if (ContactsManager.getSelectedContact() != null) {
            contact = ContactsManager.getSelectedContact()
            // The selection is consumed, so a later call ends at currentContact unless a new
            // contact is selected or notified.
            ContactsManager.setSelectedContact(null)
        } else {
            contact = ContactsManager.currentContact
        }
        // The first entry with a non-empty number gives the shown number, taking fullNumber when
        // it has one. Email-only entries are skipped. For entries [email only, {number "555",
        // fullNumber "+1555"}] the result is "+1555".
        number = contact?.numbers?.firstOrNull { !it.number.isNullOrEmpty() }?.let { it.fullNumber ?: it.number }
    }

    /**
     * A conversation set here is used as it is; showContact looks one up by jid only while this
     * field is null.
     */
    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    fun getOpenedSubView(): View? = openedSubView

    /**
     * Removes the photo overlay if it is open; with nothing open, it only leaves the field null.
     */
    fun closeOpenedSubView() {
        openedSubView?.let { root?.removeView(it) }
        openedSubView = null
    }

    /**
     * Statuses come from the server once registered, so the rows are shown again.
     */
    fun onRegistrationEvent(args: RegistrationEventArgs?) {
        // Posted to the main handler because showContact changes views. The isAdded check drops it
        // if the fragment has left by the time it runs.
        MainApplication.mainHandler.post { if (isAdded) showContact() }
    }

    /**
     * The photo over the whole screen, until back or a tap closes it.
     */
    private fun openAvatar() {
        // Before the view is built, root is null and no overlay opens.
        val frame = root ?: return
        val big = ImageView(context)
        big.setBackgroundResource(R.color.color_black)
        // If the avatar has no bitmap yet, the overlay is plain black.
        avatarView?.bitmap?.let { big.setImageBitmap(it) }
        big.setOnClickListener { closeOpenedSubView() }
        // Added last to the FrameLayout, so it draws over the scroll view and covers the whole
        // screen.
        frame.addView(big, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        openedSubView = big
    }

    private fun showContact() {
        // Returns at once when the fragment is detached, for example after a late mute or
        // registration event.
        val context = context ?: return
        val contact = contact
        val shownNumber = number
        // Without a contact name, the formatted number becomes the title.
        nameView?.text = contact?.name ?: ScreenUtils.formatNumber(shownNumber)
        // Without an extId, the avatar is loaded by the number with its plus signs removed, so
        // "+15551234" is passed as "15551234".
        if (contact?.extId != null) avatarView?.loadAvatar(contact.extId!!) else avatarView?.loadAvatar(shownNumber?.replace("+", ""))

        val sources = ArrayList<InfoNumberItemSource>()
        val numbers: List<ZangiNumber> = contact?.numbers ?: emptyList()
        for (n in numbers) {
            // An email entry is listed by its email, a phone entry by fullNumber, else by number.
            val value = if (!n.email.isNullOrEmpty()) n.email else n.fullNumber ?: n.number
            sources.add(InfoNumberItemSource(value, n.email, n.label, null, n.isZangi, contact?.isFavorite ?: false, n, false))
        }
        // A bare number with no contact entries still gets one row, and PhoneUtils.isZangiNumber
        // decides that row's app flag.
        if (sources.isEmpty() && shownNumber != null) {
            sources.add(InfoNumberItemSource(shownNumber, null, null, null, PhoneUtils.isZangiNumber(shownNumber), false, null, false))
        }
        numbersAdapter?.setItems(sources)

        val jid = chatJid()
        // The storage lookup happens only while no conversation is known; one found here or set
        // earlier is kept.
        if (conversation == null && jid != null) {
            conversation = getStorageService().getConversation(jid)
        }
        val actions = rows ?: return
        // The rows are rebuilt on every call, so the block, mute and favourite labels follow the
        // current state.
        actions.removeAllViews()
        var blockRow: TextView? = null
        if (jid != null) {
            addRow(actions, getString(R.string.send_message)) { openChat(jid) }
            val blocked = NotificationHelper.getInstance().blockService.getBlockNumber(jid) != null
            val blockNumbers = ArrayList<String>(listOf(jid))
            // The label is chosen when the row is built, but the click checks the block state
            // again, so a change since then still opens the matching dialog.
            blockRow = addRow(actions, getString(if (blocked) R.string.unblock_contact else R.string.block_contact)) { view ->
                if (NotificationHelper.getInstance().blockService.getBlockNumber(jid) != null) showUnblockDialog(blockNumbers, view)
                else showBlockDialog(blockNumbers, view)
            }
        }
        // Mute and shared media rows appear only when a conversation exists.
        conversation?.let { conv ->
            val option = getMuteService().getMuteState(conv)
            // A null mute state counts as not muted.
            val muted = option != null && option != ConversationMute.MuteOption.NOT_MUTED
            addRow(actions, getString(if (muted) R.string.unmute else R.string.mute_button)) { showMuteOptions(conv, null) }
            addRow(actions, getString(R.string.shared_media)) {
                val intent = Intent(context, SharedMediaActivity::class.java)
                intent.putExtra(AppConstants.userPhoneNumberForMediaAction, arrayOf(conv.conversationJid))
                startActivity(intent)
            }
        }
        // Favourite and edit need an address-book id. Without one, the Add contact row appears
        // instead, but only if a number is shown.
        if (contact?.extId != null) {
            addRow(actions, getString(if (contact.isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites)) { toggleFavorite(contact) }
            addRow(actions, getString(R.string.edit_contact)) { editContact(contact) }
        } else if (shownNumber != null) {
            // The block row built above, or null if there is no jid, is handed on to the number
            // dialog for its block choice.
            val row = blockRow
            addRow(actions, getString(R.string.add_contact)) { showNumberActions(shownNumber, jid ?: shownNumber, row) }
        }
    }

    /**
     * The chat of the contact: its first number of the app, else its first number.
     */
    private fun chatJid(): String? {
        // Prefers the contact's first app number over its first number. For entries [isZangi
        // false, isZangi true], the second is used. The shown number is used when there are no
        // entries, or when the chosen one has neither fullNumber nor number.
        val numbers = contact?.numbers ?: emptyList<ZangiNumber>()
        val n = numbers.firstOrNull { it.isZangi } ?: numbers.firstOrNull()
        val raw = n?.fullNumber ?: n?.number ?: number ?: return null
        // If normalizing fails, the raw value is used with its plus signs removed, so "+15551234"
        // becomes "15551234".
        return PhoneUtils.normalizeNumber(raw, PhoneUtils.getDefaultCountry(), false) ?: raw.replace("+", "")
    }

    /**
     * A number that is not in the address book: make a contact of it, add it to one, or block it.
     */
    private fun showNumberActions(number: String, jid: String, blockRow: TextView?) {
        val context = context ?: return
        // Read once, when the dialog opens. The block choice below acts on this value, not on a
        // later check.
        val blocked = NotificationHelper.getInstance().blockService.getBlockNumber(jid) != null
        val alert = AlertScreen(context, ScreenUtils.formatNumber(number), blocked)
        val dialog = DialogUtils.createBuilder(context).setView(alert).create()
        alert.delegate = object : AlertScreen.AlertActionListener {
            override fun onCreateNewContact() {
                dialog.dismiss()
                AbstractZangiActivity.startAddContactActivity(context, number, contact?.name ?: "", "")
            }

            override fun onAddToExisting() {
                dialog.dismiss()
                // The platform insert-or-edit contact screen, with the number filled in.
                val intent = Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                        .putExtra(ContactsContract.Intents.Insert.PHONE, number)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.error("ContactInfoFragmentView", "no contacts app: " + e.message)
                }
            }

            override fun onBlockContact() {
                dialog.dismiss()
                // When there is no block row, a new unattached TextView is passed, so the dialogs
                // still receive a view.
                val statusView = blockRow ?: TextView(context)
                if (blocked) showUnblockDialog(arrayListOf(jid), statusView) else showBlockDialog(arrayListOf(jid), statusView)
            }
        }
        dialog.show()
    }

    /**
     * Passes the row itself to onClick and returns it, so a caller can keep it, as showContact
     * does with the block row.
     */
    private fun addRow(parent: LinearLayout, text: String, onClick: (TextView) -> Unit): TextView {
        val row = TextView(parent.context)
        row.text = text
        row.textSize = 16f
        row.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
        row.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        row.setOnClickListener { onClick(row) }
        parent.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return row
    }

    private fun openChat(jid: String) {
        startConversation(jid, contact?.name, contact, false)
        // Starting the chat also closes this screen's activity.
        activity?.finish()
    }

    private fun toggleFavorite(contact: ZangiContact) {
        // The cache is changed at once and the server call runs on the request executor. A failed
        // call is only logged, and the cache is not reverted.
        NotificationHelper.getInstance().contactService.contactCache.setFavorite(contact, !contact.isFavorite)
        MainApplication.getRequestExecutor().execute {
            try {
                ContactsApi.getInstance().updateFavorite(contact, false)
            } catch (e: Exception) {
                Logger.error("ContactInfoFragmentView", "favorite: " + e.message)
            }
        }
        // Rebuilds the rows right away, without waiting for the server call.
        showContact()
    }

    private fun editContact(contact: ZangiContact) {
        val item = ContactInfoItem()
        // A contact without a first name is edited with its full name as the first name.
        item.firstName = contact.firstName ?: contact.name
        item.lastName = contact.lastName
        item.extId = contact.extId
        item.numbers = ArrayList(contact.numbers ?: emptyList<ZangiNumber>())
        // The edit data is handed over through a static setter before the activity starts, not
        // through the intent.
        AddContact.setEditContactData(item)
        startActivity(Intent(context, AddContact::class.java))
    }

    override fun onItemViewClicked(item: InfoNumberItemSource, view: View) {
        // An entry without a value opens no sheet.
        val value = item.number ?: return
        val activity = activity ?: return
        val sheet = ActionSheetDialog()
        sheet.setTitle(ScreenUtils.formatNumber(value))
        sheet.setAdapter(BottomSheetAdapter(activity, listOf(
                BottomSheetAdapter.SheetItem(R.drawable.ic_action_call, R.string.call_from_message),
                BottomSheetAdapter.SheetItem(R.drawable.ic_action_chat, R.string.message_from_message))))
        // Index 0 is the call row and any other index is the message row, matching the order of
        // the two sheet items. A message goes to the normalized number, or to the raw value if
        // normalizing fails.
        sheet.setItemClickListener { which ->
            if (which == 0) CallLauncher.makeCall(activity, value, contact?.name ?: "")
            else openChat(PhoneUtils.normalizeNumber(value, PhoneUtils.getDefaultCountry(), false) ?: value)
        }
        sheet.show(activity.supportFragmentManager, "ContactInfoNumber")
    }

    override fun onItemClicked(item: InfoNumberItemSource) {
        val context = context ?: return
        // Passes the contact name, or an empty string, together with the number to copyText, then
        // shows the copied toast.
        CallLauncher.copyText(context, contact?.name ?: "", item.number)
        showToastRes(R.string.copied)
    }

    override fun onItemLongClicked(item: InfoNumberItemSource) {
        // Opens the same call-or-message sheet as onItemViewClicked, passing the fragment's root
        // view. Without a view it does nothing.
        onItemViewClicked(item, view ?: return)
    }
}

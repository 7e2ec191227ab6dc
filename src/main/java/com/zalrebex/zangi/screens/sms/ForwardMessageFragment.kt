/*
 * Lets the user choose where chat messages are forwarded (FORWARD mode) or who receives a balance
 * transfer (any other mode). loadDataSource builds one flat list of ForwardItemInfo rows with
 * section titles. filterList narrows that list by prefix, and the mode-specific adapter shows it.
 * In forward mode the vertical adapter's selectedItems list is also the backing list of the
 * horizontal chip strip, and the send button runs forwardMessages, which sends to each selected
 * target through ChatNavigator. In transfer mode onItemClick hands a TransferSettingsFragment to
 * the FragmentReplacer. sendToNumber later calls transferBalance on a worker thread and posts a
 * balance message. setMode must be called before onCreateView, because only the adapters for the
 * chosen mode are ever created.
 */
package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.UnblockDialogHelper
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ForwardHorizontalListAdapter
import com.zalrebex.zangi.adapter.ForwardListAdapter
import com.zalrebex.zangi.adapter.TransferContactAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.core.enums.ContactFilterType
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ContactsApi
import com.zalrebex.zangi.core.services.impl.SettingsService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.BaseScreenFragment.ScreenName
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.settings.transfer.TransferSettingsFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.ChatMessageUtils
import com.zalrebex.zangi.utils.TextMeasureUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList

/**
 * Receives callbacks from the adapters that onCreateView registers it with: list checks and
 * create-contact requests, chip taps, and transfer row clicks.
 */
class ForwardMessageFragment : BaseScreenFragment(), ForwardListAdapter.ForwardListListener, ForwardHorizontalListAdapter.ItemSelectionListener, TransferContactAdapter.OnItemClickListener {
    /**
     * Used both as the log tag and as the key passed to onRegistrationChanged in the initializer.
     */
    private val tag: String = ForwardMessageFragment::class.java.canonicalName

    /**
     * Set through setSearchText. It is passed to TransferSettingsFragment.newInstance, sent as the
     * second argument of transferBalance and stored under "last_balance_transfer_amount" after a
     * successful transfer.
     */
    private var searchText = ""
    /**
     * Copied into every TransferSettingsFragment created here and into the balance message built
     * in startConversationWithNumber.
     */
    private var msgInfo = ""
    private var transferFragment: TransferSettingsFragment? = null
    /**
     * Raw number of the entry chosen in onItemClick. For contact rows, sendToNumber transfers to
     * this number.
     */
    private var selectedNumber = ""
    private var replacer: FragmentReplacer? = null
    /**
     * Every branch tests for FORWARD only, so null behaves exactly like TRANSFER.
     */
    private var mode: ForwardMode? = null
    lateinit var mView: View
    /**
     * True when the launching intent's title code is forward_title_send_file. After a
     * single-target forward, the gallery browser is then notified instead of the chat fragment.
     */
    private var sendFile = false
    private var selectedPaths: List<String>? = null
    /**
     * The messages actually forwarded. forwardMessages fills this from one of four sources, in
     * priority order.
     */
    private var selectedMessages: ArrayList<ZangiMessage>? = null
    /**
     * Master row list, rebuilt in place by loadDataSource. The adapters receive this same list
     * object, and filterList falls back to it when the query is empty.
     */
    private val dataSource: ArrayList<ForwardItemInfo> =  ArrayList()
    private lateinit var layoutManagerHorizontal: LinearLayoutManager
    private lateinit var sandButton: FloatingActionButton
    private lateinit var recyclerViewHorizontal: RecyclerView
    /**
     * Set when an unblock dialog is shown, so forwardMessages leaves the activity open for that
     * dialog. onResume clears it again.
     */
    private var conversationSent = false
    /**
     * One message object reused for every balance notice. Each transfer-mode call of
     * startConversationWithNumber overwrites its type, info and text before forwarding it.
     */
    private val forwardMessage = ZangiMessage()
    private lateinit var horizontalAdapter: ForwardHorizontalListAdapter
    private lateinit var verticalAdapter: ForwardListAdapter
    private lateinit var transferVerticalAdapter: TransferContactAdapter
    private lateinit var recyclerViewMsg: RecyclerView
    private var progressBar: View? = null
    /**
     * Position from the last onItemClick, read back by sendToNumber.
     */
    private var selectedIndex: Int? = -1
    /**
     * Snapshot of the transfer adapter's list at click time, which may be filtered. It lets
     * sendToNumber index the same list the clicked position came from.
     */
    private var transferFragmentItems: List<ForwardItemInfo>? = null

    /**
     * The send button is shown only while at least one target is checked. It is re-evaluated after
     * every check change and every chip removal.
     */
    private fun updateSandButtonVisibility() {
        if(verticalAdapter.selectedItems.size > 0){
            sandButton.visibility = View.VISIBLE
        } else {
            sandButton.visibility = View.GONE
        }
    }

    /**
     * Runs at construction, before any view exists.
     */
    init {
        this.setCurrentScreen(ScreenName.ABOUT_T)
        onRegistrationChanged(tag)
    }

    companion object {
        /**
         * Held statically, so a list set before this fragment is created is still visible to
         * forwardMessages. onDestroyView clears it so a later instance does not forward the same
         * messages again.
         */
        private var pendingMessages: ArrayList<ZangiMessage>? = null

        fun setPendingMessages(pendingMessages: ArrayList<ZangiMessage>?) {
            Companion.pendingMessages = pendingMessages
        }
    }

    /**
     * Rows are added in a fixed order. First comes the create-contact row, then optionally a "you"
     * title and the personal chat, then favorites, recent chats and contacts, each preceded by its
     * title only when the section is non-empty. Example: with personal chat disabled, 2 favorites,
     * 0 chats and 3 contacts give 1 + (1+2) + (1+3) = 8 rows.
     */
    private fun loadDataSource() {
        dataSource.clear()

        Logger.d(tag, "getDataSource -> START")

        // This list feeds the recent-chats section and the display-name pass posted at the end.
        val messageList = ChatMessageUtils.searchConversations("", false)

        Logger.d(tag, "getDataSource -> MSG LIST FINISH")

        val contactList: List<ZangiContact>? = ZangiEngine.getInstance().contactService.contactCache.contacts

        Logger.d(tag, "getDataSource -> DB FINISH")

        val egnineProfile = ZangiEngine.getInstance().profileService
        val profile: Profile? = egnineProfile.getMyProfile()
        // Starts as a bare Conversation, so without a profile the personal row still exists but
        // wraps an empty conversation.
        var userConversation: Conversation = Conversation()
        if (null != profile) {
            // The profile key is normalized with the local zip code before the single chat is
            // created from it.
            val validatedNumber: String = PhoneUtils.normalizeNumber(profile.getKey(), PhoneUtils.getZipCode(), false)
            userConversation = Conversation()
            userConversation.createSingleChat(validatedNumber)
            userConversation.displayName = getActivity()?.getString(R.string.you)
            userConversation.conversationName = getActivity()?.getString(R.string.you)
        }
        val favorites = LinkedList<ForwardItemInfo>()
        val contactArray = LinkedList<ForwardItemInfo>()
        val conversationList = LinkedList<ForwardItemInfo>()
        for (i in 0 until messageList.size) {
            val conversation = messageList[i] as Conversation
            // Personal conversations are excluded here because they get their own row, and so are
            // conversations the user was kicked from. Server-side conversations are excluded a few
            // lines further on.
            if (!conversation.isPersonal() && !conversation.isKicked) {
                // Conversations with blocked numbers are not offered as forward targets
                if (ZangiEngine.getInstance().blockService.getBlockNumber(conversation.e164number) == null) {
                    if (!conversation.isFromServer) {
                        conversationList.add(ForwardItemInfo(-100L, null, conversation, ForwardItemInfo.ContentType.CHAT_TYPE, null, false))
                    }
                }
            }
        }
        Logger.d(tag, "getDataSource -> MSG LIST FINISH")
        if(contactList != null) {
            for (i in 0 until contactList.size) {
                val contact = contactList[i]
                // Only contacts reporting isZangi are offered. The user's own contact is included
                // only when personal chat is enabled. getExtId()!! requires these contacts to have
                // an ext id.
                if (contact.isZangi() && (AppConstants.PERSONAL_CHAT_ENABLED || !contact.isMe())) {
                    if (contact.isFavorite()) {
                        favorites.add(ForwardItemInfo(contact.getExtId()!!, contact, null, ForwardItemInfo.ContentType.FAVORITE_TYPE, null, false))
                    } else {
                        contactArray.add(ForwardItemInfo(contactList[i].getExtId()!!, contactList[i], null, ForwardItemInfo.ContentType.CONTACT_TYPE, null, false))
                    }
                }
            }
        }

        Logger.d(tag, "getDataSource -> CONTACT LIST FINISH")

        // This row is always first and is present even when every other section is empty.
        dataSource.add(ForwardItemInfo(0L, null, null, ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE, null, false))

        // The "you" section is added without any emptiness check.
        if (AppConstants.PERSONAL_CHAT_ENABLED) {
            val youText = MainApplication.getMainContext().getString(R.string.you)
            dataSource.add(ForwardItemInfo(0L, null, null, ForwardItemInfo.ContentType.TITLE_TYPE, youText, false))
            dataSource.add(ForwardItemInfo(0L, null, userConversation, ForwardItemInfo.ContentType.PERSONAL_TYPE, null, false))
        }

        if(favorites.size > 0){
            dataSource.add(ForwardItemInfo(0L, null, null, ForwardItemInfo.ContentType.TITLE_TYPE, getString(R.string.favorites), false))
        }
        dataSource.addAll(favorites)

        if(conversationList.size > 0){
            dataSource.add(ForwardItemInfo(0L, null, null, ForwardItemInfo.ContentType.TITLE_TYPE, getString(R.string.recent_chats), false))
        }
        dataSource.addAll(conversationList)

        if(contactArray.size > 0){
            dataSource.add(ForwardItemInfo(0L, null, null, ForwardItemInfo.ContentType.TITLE_TYPE, getString(R.string.indicator_contacts), false))
        }
        dataSource.addAll(contactArray)

        Logger.d(tag, "getDataSource -> FINISH")
        // Conversation names are filled in later on mainExecutor, so building the list does not
        // wait for them. filterList computes any name that is still missing when it reaches the
        // row.
        MainApplication.mainExecutor.execute {
            for (i in 0 until messageList.size) {
                val conversation = messageList[i] as Conversation
                if (conversation.conversationName == null) {
                    conversation.conversationName = TextMeasureUtils.getConversationDisplayName(this@ForwardMessageFragment.context, conversation)
                }
            }

        }
    }

    /**
     * Called at the end of onCreateView, after the mode's adapter exists, because the callback
     * touches that adapter.
     */
    fun registerContactListListener() {
        // Any contact list change rebuilds the whole list and refreshes the adapter of the current mode.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.CONTACT_LIST_CHANGED) {
            loadDataSource()
            if (mode == ForwardMode.FORWARD) {
                verticalAdapter.notifyDataSetChanged()
            } else {
                transferVerticalAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Called from onDestroyView so contact changes stop rebuilding lists for a view that is gone.
     */
    fun unregisterContactListListener() {
        NotificationCenter.removeObserver(this)
    }

    /**
     * The editor is seeded with a single empty ZangiNumber, so it opens with one blank number
     * field. setEditContactData must run before the activity starts because AddContact receives
     * the data through that static call. The result comes back with request code 100.
     */
    override fun onCreateContactRequested() {
        val item = ContactInfoItem()
        val intent = Intent(context, AddContact::class.java)
        val numbers = ArrayList<ZangiNumber>()
        numbers.add(ZangiNumber())
        item.numbers = numbers

        AddContact.setEditContactData(item)
        startActivityForResult(intent, 100)

    }

    /**
     * Messages are taken from intent message ids, then from a serialized message list, then from
     * the static pendingMessages, then from a single serialized message. Each selected row then
     * triggers a send, and the activity finishes unless an unblock dialog was raised. Example: if
     * chat A and contact B (one number) are selected, A gets forwardToConversation(A, false), B
     * gets startConversationWithNumber(b, B, false) and the activity finishes.
     */
    fun forwardMessages(mView: View) {
        val intent = activity?.intent
        // The intent must carry the title extra as an Int; otherwise the non-null cast throws.
        val code = intent?.getSerializableExtra(AppConstants.forwardMessageTitleAction) as Int
        if (code == R.string.forward_title_send_file) {
            sendFile = true
        }
        selectedPaths = intent?.getStringArrayListExtra(AppConstants.forwardMessageObjectIdsListAction)
        val selectedMessages = intent?.getSerializableExtra(AppConstants.forwardMessageObjectsAction)
        progressBar = mView.findViewById(R.id.progress_bar_rel)
        if (null != selectedPaths) {
            this.selectedMessages = ArrayList(selectedPaths!!.size)
            for (path in selectedPaths!!) {
                // Each id is resolved through the contact repository, in the same order as the id
                // list.
                val message: ZangiMessage = getContactRepository().getMessageById(path)
                this.selectedMessages!!.add(message)
            }
        } else if (null != selectedMessages && (selectedMessages as ArrayList<*>).size > 0) {
            // Unchecked cast; the extra is assumed to hold ZangiMessage objects.
            this.selectedMessages = selectedMessages as ArrayList<ZangiMessage>
        } else {
            // The progress bar is hidden only on this fallback branch.
            progressBar!!.visibility = View.GONE
            if (null != Companion.pendingMessages) {
                this.selectedMessages = Companion.pendingMessages
            } else {
                val msg = intent?.getSerializableExtra(AppConstants.forwardMessageObjectAction)
                if (null != msg) {
                    this.selectedMessages = ArrayList(1)
                    this.selectedMessages!!.add(msg as ZangiMessage)
                }
            }
            if (this.selectedMessages != null) {
                val size = this.selectedMessages!!.size
                // The limit of 30 messages is enforced only for pending or single-message sources.
                // Returning here leaves the activity open with the selection unchanged.
                if (size > 30) {
                    Toast.makeText(this.context, context?.resources?.getString(R.string.gallery_selected_items_limit, 30), Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
        Logger.d(tag, "FORWARD -> forward Item Count")

        // The selection is copied before iterating, so sends that change the adapter's selection
        // cannot disturb the loop.
        val itemsList = HashSet<ForwardItemInfo>(verticalAdapter.selectedItems)
        for(it in itemsList)
        {
            if (it.conversation != null) {
                // Chat and navigation are opened only when exactly one row is selected.
                if(verticalAdapter.selectedItems.size > 1){
                    forwardToConversation(it.conversation, false)
                }
                else{
                    forwardToConversation(it.conversation, true)
                }

            } else if (it.contact != null) {
                // A contact with several numbers is forwarded to each number without opening a
                // chat.
                if (it.numbers.size > 1) {
                    for (item in it.numbers) {
                        startConversationWithNumber(item, it.contact, false)
                    }
                } else if (it.numbers.size > 0) {
                    val item = it.numbers[0]
                    // A single-number contact opens its chat only if it is the sole selected row.
                    startConversationWithNumber(item, it.contact, itemsList.size == 1)
                }
            }
        }

        // Skipped when startConversationWithOptionsCheck showed an unblock dialog, so the dialog
        // stays visible.
        if(!conversationSent)
            this.activity?.finish()

    }

    /**
     * Called when a chip in the horizontal strip is tapped. Because the strip shares selectedItems
     * with the vertical adapter, the deselect has already shrunk the strip's data when the removal
     * is notified. The range update rebinds the following chips at their shifted positions.
     */
    override fun onItemSelected(position: Int) {
        verticalAdapter.deselectItem(position)
        horizontalAdapter.notifyItemRemoved(position)
        horizontalAdapter.notifyItemRangeChanged(position, verticalAdapter.selectedItems.size)

        updateSandButtonVisibility()

    }

    /**
     * Performs a prefix match that ignores case for names. Numbers are compared as stored against
     * the lower-cased query. Section titles are held back and emitted just before the first
     * matching row of their section, so sections with no match lose their headers. The
     * create-contact and personal rows are never matched, so they disappear while a query is
     * active. Example: query "an" over favorites [Anna, Bob] and contacts [Andy] gives [Favorites
     * title, Anna, Contacts title, Andy].
     */
    fun filterList(text: String?){

        if(null != text && text.length > 0){
            val searchText = text.toLowerCase()
            val newFilteredList = LinkedList<ForwardItemInfo>()
            var favoriteTitle: ForwardItemInfo? = null
            var recentChatTitle: ForwardItemInfo? = null
            var contactTitle: ForwardItemInfo? = null

            for(item in dataSource){
                // Contact rows (favorite or plain) and chat rows are tested. Title rows are only
                // remembered, in the branch further down.
                if(item.contentType == ForwardItemInfo.ContentType.FAVORITE_TYPE || item.contentType == ForwardItemInfo.ContentType.CONTACT_TYPE || item.contentType == ForwardItemInfo.ContentType.CHAT_TYPE){
                    if(null != item.contact){

                        // Name matches are tried first. If the name does not match, the contact's
                        // numbers are scanned.
                        if((item.contact!!.name.toLowerCase()).startsWith(searchText)){
                            if(item.contentType == ForwardItemInfo.ContentType.CONTACT_TYPE){
                                if(null != contactTitle) {
                                    newFilteredList.add(contactTitle)
                                    contactTitle = null
                                }
                            }
                            else if(item.contentType == ForwardItemInfo.ContentType.FAVORITE_TYPE){
                                if(null != favoriteTitle) {
                                    newFilteredList.add(favoriteTitle)
                                    favoriteTitle = null
                                }
                            }
                            newFilteredList.add(item)
                        }
                        else if(item.contact!!.numbers != null) {
                            // For each number, fullNumber, number and e164Number are tried in
                            // turn. The first hit adds the row once and stops the scan.
                            loop@ for (number in item.contact!!.numbers) {

                                if (number.fullNumber != null && (number.fullNumber).startsWith(searchText)
                                ) {
                                    if(item.contentType == ForwardItemInfo.ContentType.CONTACT_TYPE){
                                        if(null != contactTitle) {
                                            newFilteredList.add(contactTitle)
                                            contactTitle = null
                                        }
                                    }
                                    else if(item.contentType == ForwardItemInfo.ContentType.FAVORITE_TYPE){
                                        if(null != favoriteTitle) {
                                            newFilteredList.add(favoriteTitle)
                                            favoriteTitle = null
                                        }
                                    }
                                    newFilteredList.add(item)
                                    break@loop
                                }
                                if (number.number != null && (number.number.startsWith(searchText))) {
                                    if(item.contentType == ForwardItemInfo.ContentType.CONTACT_TYPE){
                                        if(null != contactTitle) {
                                            newFilteredList.add(contactTitle)
                                            contactTitle = null
                                        }
                                    }
                                    else if(item.contentType == ForwardItemInfo.ContentType.FAVORITE_TYPE){
                                        if(null != favoriteTitle) {
                                            newFilteredList.add(favoriteTitle)
                                            favoriteTitle = null
                                        }
                                    }
                                    newFilteredList.add(item)
                                    break@loop
                                }
                                if (number.e164Number != null && (number.e164Number.startsWith(searchText))) {
                                    if(item.contentType == ForwardItemInfo.ContentType.CONTACT_TYPE){
                                        if(null != contactTitle) {
                                            newFilteredList.add(contactTitle)
                                            contactTitle = null
                                        }
                                    }
                                    else if(item.contentType == ForwardItemInfo.ContentType.FAVORITE_TYPE){
                                        if(null != favoriteTitle) {
                                            newFilteredList.add(favoriteTitle)
                                            favoriteTitle = null
                                        }
                                    }
                                    newFilteredList.add(item)
                                    break@loop
                                }
                            }
                        }
                    }
                    else if(null != item.conversation){

                        // Fills in a name that the background pass in loadDataSource has not set
                        // yet. The name is stored on the shared conversation object.
                        if(null == item.conversation!!.conversationName) {
                            item.conversation!!.conversationName = TextMeasureUtils.getConversationDisplayName(context, item.conversation)
                        }

                        val name: String? = item.conversation!!.conversationName
                        // Conversation name, e164 number, display name and display number are
                        // tried in that order. Each row is added at most once, through continue or
                        // the else-if chain.
                        if (name != null && name.toLowerCase().startsWith(searchText)) {
                            if(item.contentType == ForwardItemInfo.ContentType.CHAT_TYPE){
                                if(null != recentChatTitle) {
                                    newFilteredList.add(recentChatTitle)
                                    recentChatTitle = null
                                }
                            }
                            newFilteredList.add(item)
                            continue
                        }
                        if (item.conversation!!.e164number != null && item.conversation!!.e164number!!.startsWith(searchText)) {
                            if(item.contentType == ForwardItemInfo.ContentType.CHAT_TYPE){
                                if(null != recentChatTitle) {
                                    newFilteredList.add(recentChatTitle)
                                    recentChatTitle = null
                                }
                            }
                            newFilteredList.add(item)

                        } else if (item.conversation?.displayName?.toLowerCase()?.startsWith(searchText) == true) {
                            if(item.contentType == ForwardItemInfo.ContentType.CHAT_TYPE){
                                if(null != recentChatTitle) {
                                    newFilteredList.add(recentChatTitle)
                                    recentChatTitle = null
                                }
                            }
                            newFilteredList.add(item)

                        } else if (item.conversation?.displayNumber?.startsWith(searchText) == true) {
                            if(item.contentType == ForwardItemInfo.ContentType.CHAT_TYPE){
                                if(null != recentChatTitle) {
                                    newFilteredList.add(recentChatTitle)
                                    recentChatTitle = null
                                }
                            }
                            newFilteredList.add(item)

                        }
                    }
                }
                else if(item.contentType == ForwardItemInfo.ContentType.TITLE_TYPE){
                    // Titles are recognized by comparing their text with the same string resources
                    // loadDataSource used.
                    if(item.text == getString(R.string.favorites)){
                        favoriteTitle = item
                    }
                    if(item.text == getString(R.string.recent_chats)){
                        recentChatTitle = item
                    }
                    if(item.text == getString(R.string.indicator_contacts)){
                        contactTitle = item
                    }
                }
            }

            if(mode == ForwardMode.FORWARD) {
                verticalAdapter.setDataSource(newFilteredList)
            }
            else{
                // Transfer mode only: with no local match, a contact-service search is tried
                // before giving up.
                if(newFilteredList.size == 0){
                    collectForwardInfos(searchText, newFilteredList)
                }

                if(newFilteredList.size > 0){
                    for(i in 0..newFilteredList.size-1){
                        if(newFilteredList[i].contentType == ForwardItemInfo.ContentType.SEARCH_TYPE){
                            // When real matches exist, any search-type row is dropped from the
                            // result.
                            newFilteredList.removeAt(i)
                        }
                    }
                }else{
                    // With nothing found, a single search-type row carrying the query is shown.
                    // onItemClick treats its text as a raw number to check with the server.
                    val createItem = ForwardItemInfo(1000L, null, null, ForwardItemInfo.ContentType.SEARCH_TYPE, searchText, false)
                    newFilteredList.add(createItem)
                }

                transferVerticalAdapter.mDataSource = newFilteredList
            }

        }
        else{
            // A null or empty query restores the full master list object.
            if(mode == ForwardMode.FORWARD) {
                verticalAdapter.setDataSource(dataSource)
            }
            else{
                transferVerticalAdapter.mDataSource = dataSource
            }

        }
    }

    fun setSearchText(searchText: String) {
        this.searchText = searchText
    }

    /**
     * Mode-specific adapters are built here. In FORWARD mode the horizontal adapter is given
     * verticalAdapter.selectedItems itself, so checking a row and showing its chip share one list.
     * Both modes publish this fragment through ChatNavigator.forwardFragmentReference as a weak
     * reference.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.message_forward_fragment, container, false)
        sandButton = mView.findViewById(R.id.sand_button) as FloatingActionButton
        sandButton.setOnClickListener {
            forwardMessages(mView)
        }

        recyclerViewMsg = mView.findViewById(R.id.forward_list) as RecyclerView
        val layoutManager = LinearLayoutManager(context)
        recyclerViewMsg.layoutManager = layoutManager

        // Must run before the adapters are constructed, because they are built on dataSource.
        loadDataSource()

        if(mode == ForwardMode.FORWARD) {
            verticalAdapter = ForwardListAdapter(activity!!, dataSource)
            // The forward adapters hold this fragment only weakly, while the transfer adapter
            // receives it directly through setListener.
            verticalAdapter.listener = WeakReference<ForwardListAdapter.ForwardListListener>(this)
            recyclerViewMsg.adapter = verticalAdapter
            verticalAdapter.layoutManager = WeakReference(layoutManager)

            layoutManagerHorizontal = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerViewHorizontal = mView.findViewById(R.id.horizontal_recycler) as RecyclerView
            recyclerViewHorizontal.layoutManager = layoutManagerHorizontal
            // Horizontal padding combined with clipToPadding(false) lets the chips scroll into the
            // padded edges.
            recyclerViewHorizontal .setPadding(dpToPx(6), 0, dpToPx(6), 0)
            recyclerViewHorizontal.setClipToPadding(false)
            horizontalAdapter = ForwardHorizontalListAdapter(context!!, verticalAdapter.selectedItems)
            horizontalAdapter.listener = WeakReference<ForwardHorizontalListAdapter.ItemSelectionListener>(this)
            recyclerViewHorizontal.itemAnimator = DefaultItemAnimator()
            recyclerViewHorizontal.adapter = horizontalAdapter

            ChatNavigator.forwardFragmentReference = WeakReference(this)
        } else {
            transferVerticalAdapter = TransferContactAdapter(activity!!, dataSource)
            transferVerticalAdapter.setListener(this)
            recyclerViewMsg.adapter = transferVerticalAdapter
            ChatNavigator.forwardFragmentReference = WeakReference(this)
        }

        // Registered last because the callback uses adapters that are created above.
        registerContactListListener()

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the static list so a later forward screen does not pick up these messages.
        pendingMessages = null
        unregisterContactListListener()
    }

    override fun onResume() {
        super.onResume()
        // Returning to the screen, for example after an unblock dialog, re-enables finishing the
        // activity after a send.
        conversationSent = false
    }

    fun setMsgInfo(msgInfo: String) {
        this.msgInfo = msgInfo
    }

    fun setSelectedNumber(selectedNumber: String) {
        this.selectedNumber = selectedNumber
    }

    fun setMode(mode: ForwardMode?) {
        this.mode = mode
    }

    fun setReplacer(replacer: FragmentReplacer?) {
        this.replacer = replacer
    }

    fun setTransferFragment(transferFragment: TransferSettingsFragment?) {
        this.transferFragment = transferFragment
    }

    /**
     * Chooses the adapters in onCreateView and the branch taken in filterList, in the contact-list
     * callback and when starting conversations.
     */
    enum class ForwardMode(value: Int) {
        FORWARD(0),
        TRANSFER(1)
    }

    /**
     * Nothing happens for system-message conversations, for conversations without a jid, or when
     * selectedMessages is null. Blocked numbers raise the unblock dialog instead of sending.
     * Otherwise selectedMessages are forwarded to the jid with the group flag. When finish is set,
     * the chat is shown, the visible chat or gallery screen is notified and the activity is
     * closed.
     */
    private fun forwardToConversation(conversation: Conversation?, finish: Boolean){
        Logger.d(tag, "FORWARD -> chatItemClickFunctional START")
        if (conversation?.isSystemMessage == true) {
        } else {
            if (conversation?.conversationJid != null) {
                val e164number: String? = conversation?.e164number
                val canStartConversation: Boolean =
                    startConversationWithOptionsCheck(e164number, activity!!)
                if (canStartConversation) {
                    if (selectedMessages != null) {
                        Logger.d(tag, "FORWARD -> chatItemClickFunctional in function")
                        ChatNavigator.forwardMessages(conversation!!.conversationJid!!, selectedMessages!!, conversation!!.isGroup)
                        if (finish) {
                            // An existing chat fragment is reopened on this jid. Failing that, a
                            // visible video call gets a broadcast to show the chat. Otherwise the
                            // conversation is marked complete and opened through showChatFor.
                            if (ChatNavigator.getChatFragmentReference() != null) {
                                val create_intent = Intent()
                                create_intent.putExtra("com.atomcall.atom.c_jid", conversation!!.conversationJid)
                                val home_activity = HomeActivity.getInstance()
                                if (home_activity != null) {
                                    ChatNavigator.openChat(create_intent, home_activity, R.id.drawer_layout)
                                } else {
                                    ChatNavigator.openChat(create_intent, null, null)
                                }
                            } else if (CallingFragmentActivity.getInstance() != null
                                && VideoCallFragment.isScreenVisible
                            ) {
                                MainApplication.getMainContext().sendBroadcast(
                                    Intent(AppConstants.showChatInVideoCallAction)
                                        .putExtra(
                                            "com.atomcall.atom.c_jid",
                                            conversation!!.conversationJid
                                        )
                                        .putExtra("show", true)
                                )
                                Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue")
                            } else {
                                conversation!!.isComplete = true
                                showChatFor(conversation)
                            }
                            if (ChatNavigator.getChatFragmentReference() != null) {
                                val fragFragmentReference: WeakReference<ChatFragment> =
                                    ChatNavigator.getChatFragmentReference()!!
                                val fragFragment: ChatFragment? = fragFragmentReference.get()
                                if (fragFragment != null && fragFragment.isVisible()) {
                                    val home_activity: HomeActivity? = HomeActivity.getInstance()
                                    // getGlobalVisibleRect is true only if some part of the chat
                                    // view is actually on screen.
                                    if (fragFragment.getView() != null && fragFragment.getView()!!.getGlobalVisibleRect(
                                            Rect()
                                        ) && home_activity != null
                                    ) {
                                        // When sending files, the gallery browser found by its tag
                                        // is told the forward finished, instead of the chat
                                        // fragment.
                                        if (!sendFile) fragFragment.onForwardFinished(home_activity) else {
                                            val tag: String = GalleryBrowserFragment.TAG
                                            val fragment: Fragment? =
                                                home_activity.getSupportFragmentManager()
                                                    .findFragmentByTag(tag)
                                            if (fragment != null) {
                                                (fragment as GalleryBrowserFragment).onForwardFinished()
                                            }
                                        }
                                    }
                                }
                            }
                            this.activity?.finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false and shows the unblock dialog for a blocked number. Setting conversationSent
     * keeps forwardMessages from finishing the activity under that dialog.
     */
    fun startConversationWithOptionsCheck(number: String?, activity: Activity): Boolean {
        // A blocked number gets the unblock prompt instead of a conversation
        if (ZangiEngine.getInstance().blockService.getBlockNumber(number) != null) {
            conversationSent = true
            UnblockDialogHelper.showUnblockDialog(activity, number, null)
            return false
        }
        return true
    }

    /**
     * Searches contacts using the last contact filter saved in settings, defaulting to ALL. Each
     * dataSource row whose contact ext id equals a result's ext id is appended. Rows without a
     * contact compare as null, so they match only a result whose ext id is also null.
     */
    fun collectForwardInfos(searchText: String?, forwardInfos: LinkedList<ForwardItemInfo>){
        val selectedMenuOption: Int = SettingsService.getInstance()
            .getInt("lastSelectedMenuOption", ContactFilterType.ALL.value)
        val contacts: List<ZangiContact> =
            getContactService().searchContacts(searchText, selectedMenuOption, false)

        for (i in dataSource){
            for(j in contacts){
                if(i.contact?.getExtId() == j.getExtId()){
                    forwardInfos.add(i)
                }
            }
        }
    }

    /**
     * The number is normalized with the local zip code, and the !! requires that normalization to
     * succeed. A passed contact is used only if it has an ext id; otherwise the contact is looked
     * up by number. The navigator state is reset before a single chat is opened on the home
     * activity's drawer, or without a host when no home activity exists.
     */
    override fun startConversationWithOptions(number: String, displayName: String, contact: ZangiContact?, presences: Boolean, parenInstanceState: Boolean) {
        val canonize_number: String? = PhoneUtils.normalizeNumber(number, PhoneUtils.getZipCode(), false)
        Logger.d(tag, "!!!!!Start conversation with ${canonize_number!!}")
        var zangiContact: ZangiContact? = null
        zangiContact = if (contact?.getExtId() != null) {
            contact
        } else {
            getContactRepository().getContactByNumber(canonize_number)
        }

        val conversation = Conversation()
        conversation.conversationName = displayName
        conversation.isGroup = false
        if (zangiContact != null) {
            conversation.createSingleChatWithContact(zangiContact, canonize_number)
            conversation.addMember(zangiContact)
        } else {
            conversation.createSingleChat(canonize_number)
        }

        // Assigned again after the chat is created, so displayName is the final name even if
        // creation changed it.
        conversation.conversationName = displayName

        ChatNavigator.resetState()

        val home_activity: HomeActivity? = HomeActivity.getInstance()
        if (home_activity == null) {
            ChatNavigator.openConversation(conversation, null, null, null)
        } else {
            ChatNavigator.openConversation(conversation, home_activity, R.id.drawer_layout, null)
        }
    }

    /**
     * The raw number is normalized first, and a null result shows an invalid-number toast. FORWARD
     * mode forwards selectedMessages, which must be non-null. Other modes send one balance-type
     * message whose text is the contact's name, or the number with a leading "+" added if absent.
     * Example: "12345" without a contact becomes "+12345", and first name "Ann" with no last name
     * becomes "Ann". Only a call with first set opens the chat, notifies the visible screen and
     * finishes the activity with RESULT_OK.
     */
    private fun startConversationWithNumber(item: String, contact: ZangiContact?, first: Boolean) {
        Logger.d("ssssssssss", "FORWARD -> startConversation START")
        val canonize_number: String? = PhoneUtils.normalizeNumber(item, PhoneUtils.getZipCode(), false)
        if (canonize_number != null) {
            if (activity != null) {

                val canStartConversation: Boolean =
                    startConversationWithOptionsCheck(canonize_number, activity!!)
                if (canStartConversation) {
                    if (mode == ForwardMode.FORWARD) {
                        ChatNavigator.forwardMessages(canonize_number, selectedMessages!!, false)
                    } else {
                        val msgList = ArrayList<ZangiMessage>()
                        forwardMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_BALANCE)
                        forwardMessage.setMsgInfo(msgInfo)
                        if(contact != null){
                            // The last name is appended with a space only when it is non-null.
                            forwardMessage.setMsg(contact.firstName + (contact.lastName?.let { " $it" } ?: ""))
                        }
                        else if(!item.contains("+")){
                            forwardMessage.setMsg("+$item")
                        }
                        else{
                            forwardMessage.setMsg(item)
                        }
                        msgList.add(forwardMessage)
                        ChatNavigator.forwardMessages(canonize_number, msgList, false)
                    }


                    var home_activity: HomeActivity?
                    if (first) {
                        if (ChatNavigator.getChatFragmentReference() != null) {
                            val create_intent = Intent()
                            create_intent.putExtra("com.atomcall.atom.c_jid", canonize_number)
                            home_activity = HomeActivity.getInstance()
                            if (home_activity != null) {
                                ChatNavigator.openChat(create_intent, home_activity, R.id.drawer_layout)
                            } else {
                                ChatNavigator.openChat(create_intent, null, null)
                            }
                        } else if (CallingFragmentActivity.getInstance() != null
                            && VideoCallFragment.isScreenVisible
                        ) {
                            MainApplication.getMainContext().sendBroadcast(
                                Intent(AppConstants.showChatInVideoCallAction)
                                    .putExtra("com.atomcall.atom.c_jid", canonize_number)
                                    .putExtra("show", true)
                            )
                            Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue")
                        } else if (contact == null) {
                            // Without a contact the raw number serves as both the number and the
                            // display name.
                            startConversationWithOptions(item, item, contact, false, false)
                        } else {
                            startConversationWithOptions(
                                item,
                                contact.getName(),
                                contact,
                                false,
                                false
                            )
                        }

                        if (ChatNavigator.getChatFragmentReference() != null) {
                            val fragFragmentReference: WeakReference<ChatFragment> =
                                ChatNavigator.getChatFragmentReference()!!
                            val fragFragment: ChatFragment? = fragFragmentReference.get()
                            if (fragFragment != null && fragFragment.isVisible()) {
                                home_activity = HomeActivity.getInstance()
                                if (fragFragment.getView() != null && fragFragment.getView()!!.getGlobalVisibleRect(
                                        Rect()
                                    ) && home_activity != null
                                ) {
                                    if (!sendFile) fragFragment.onForwardFinished(home_activity) else {
                                        val tag: String? = GalleryBrowserFragment.TAG
                                        val fragment: Fragment? =
                                            home_activity.getSupportFragmentManager()
                                                .findFragmentByTag(tag)
                                        if (fragment != null) {
                                            (fragment as GalleryBrowserFragment).onForwardFinished()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (first) {
                        // RESULT_OK is set before finishing so the caller sees a completed send.
                        activity?.setResult(Activity.RESULT_OK)
                        this.activity?.finish()
                    }

                }
            }
        } else {
            showToastRes(R.string.invalid_number)
        }
    }

    /**
     * A newly checked row is appended at the end of the shared selection, so only the last chip is
     * rebound and the strip scrolls to it with an offset of 2. An uncheck can remove any chip, so
     * the whole strip is refreshed.
     */
    override fun onItemChecked(position: Int, checked: Boolean) {
        if(checked){
            horizontalAdapter.notifyItemChanged(verticalAdapter.selectedItems.size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(verticalAdapter.selectedItems.size - 1, 2)
        }
        else{
            horizontalAdapter.notifyDataSetChanged()
        }

        updateSandButtonVisibility()
    }

    /**
     * Transfer row click. Contact rows are reloaded from the repository by ext id so their numbers
     * are current. With several numbers the user chooses one in a dialog; with one number it is
     * used directly. Either way a TransferSettingsFragment is handed to the replacer. A row
     * without a contact has its text checked with the server on a worker thread before proceeding.
     */
    override fun onItemClick(position: Int?) {
        selectedIndex = position
        // Stored together with selectedIndex so sendToNumber can later read the same row.
        transferFragmentItems =  transferVerticalAdapter.mDataSource
        val params: ForwardItemInfo = transferFragmentItems!![position!!]
        var name: String = ""

        var number: String = ""
        var contact: ZangiContact? = params.contact
        if(contact?.getExtId() !=null){
            contact = getContactRepository().getContactByExtId(contact?.getExtId())
        }

        if (contact != null) {
            name = contact.getName()
            val ziZangiNumberList = contact.getOnlyZangiNumbersList()
            if (ziZangiNumberList != null) {
                if (ziZangiNumberList.size > 1) {
                    val builder = DialogUtils.createBuilder(context)
                    builder.setAdapter(
                        AledtDialogAdapter(context, contact, AledtDialogAdapter.NumberDisplayMode.ZANGI_CONTACTS),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                var numberLabel: String = ziZangiNumberList[which].label ?: ""
                                // The email is shown when present and the number otherwise, but
                                // selectedNumber always receives the number.
                                var value: String = if (TextUtils.isEmpty(ziZangiNumberList[which].email)) ziZangiNumberList[which].number else ziZangiNumberList[which].email
                                selectedNumber = ziZangiNumberList[which].number

                                transferFragment = TransferSettingsFragment.newInstance(name, searchText, value, numberLabel, position, msgInfo)

                                replacer?.replaceFragment(getTransferFragment()!!)

                            }
                        }
                    )
                    val dlg = builder.create()
                    dlg.show()
                    val window = dlg.window!!
                    val width = DialogUtils.getDialogWidth()
                    // The dialog width comes from DialogUtils, and the height wraps its content.
                    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                } else {

                    val value: String = if (TextUtils.isEmpty(ziZangiNumberList[0].email)) ziZangiNumberList[0].number else ziZangiNumberList[0].email
                    number = value
                    selectedNumber = ziZangiNumberList[0].number
                    var numberLabel: String = ziZangiNumberList[0]?.label ?: ""
                    transferFragment = TransferSettingsFragment.newInstance(name, searchText, number, numberLabel, position, msgInfo)
                        replacer?.replaceFragment(getTransferFragment()!!)
                }
            }
        } else {
            // The row text, such as a search-type row's query, serves as both name and number.
            name = params.text!!
            number = params.text!!
            // A label is found only if the row had a contact that the repository did not return.
            // Otherwise the label is empty.
            var numberLabel: String = params.contact?.numbers?.find { it.number == number }?.label ?: ""
            selectedNumber = number
            Thread {
                val list = ArrayList<String>()
                list.add(selectedNumber)
                // A body containing "INVALID" gives an invalid-number toast, any other non-empty
                // body opens the transfer screen, and an empty body means the number is not
                // registered. If the activity is gone, runOnUiThread is never reached and the
                // result is dropped.
                val res: ServiceResult<List<String>>? = ContactsApi.getInstance().checkZangiNumbers(list, false)
                activity?.runOnUiThread(Runnable {
                    if (res != null && res.isOk) {
                        val valid = res.body
                        if (valid.contains("INVALID")) {
                            showToastRes(R.string.invalid_number)
                        } else if (valid.size > 0) {
                            transferFragment = TransferSettingsFragment.newInstance(name, searchText, number, numberLabel, position, msgInfo)
                            replacer?.replaceFragment(getTransferFragment()!!)
                        } else {
                            showToastRes(R.string.titel_not_zangi_number)
                        }
                    } else {
                        showToastRes(R.string.not_connected_system_error)
                    }
                })
            }.start()
        }

    }

    /**
     * Must follow onItemClick, because it indexes transferFragmentItems with selectedIndex. The
     * transfer itself runs asynchronously, so the return value is false on every path.
     */
    fun sendToNumber():Boolean{

        val position: Int = selectedIndex!!
        val params = transferFragmentItems!![position]

        if(null != params.contact){
            sendToContactNumber(selectedNumber, params.contact)
        }
        else{
            val position: Int = selectedIndex!!
            val params = transferFragmentItems!![position]
            var number: String = params.text!!
            var e164number: String = ""
            // A number with no "+" and no leading '0' is used unchanged; anything else is
            // normalized. Example: "12345" stays as it is, while "+12345" or "012345" go through
            // normalizeNumber.
            if (!number.contains("+") && number[0] != '0') {
                e164number = number
            }
            else
                e164number = PhoneUtils.normalizeNumber(number, PhoneUtils.getZipCode(), false) ?: ""
            val zangiNumber: ZangiNumber? =
                getContactRepository().getZangiNumber(e164number)
            // An unknown number is checked with the server. A known number is sent to only if
            // isZangi is true; otherwise nothing happens.
            if (zangiNumber == null) {
                Thread {
                    val list = ArrayList<String>()
                    list.add(e164number)
                    val res: ServiceResult<List<String>>? = ContactsApi.getInstance().checkZangiNumbers(list, false)
                    if (res != null && res.isOk) {
                        val valid = res.body
                        if (valid.contains("INVALID") && null != activity) {
                            activity?.runOnUiThread { showToastRes(R.string.invalid_number) }
                        } else if (valid.size > 0) {
                            activity?.runOnUiThread { sendToContactNumber(number, null) }
                            // The blocked-number toast is shown in addition to the send, and the
                            // check uses the raw number.
                            if (ZangiEngine.getInstance().blockService
                                    .getBlockNumber(number) != null && null != activity
                            ) {
                                activity?.runOnUiThread {
                                    showToastMessage(
                                        activity,
                                        R.string.could_not_add_blocked_num
                                    )
                                }
                            }
                        } else {
                            if (null != activity) {
                                activity?.runOnUiThread {
                                    showToastRes(R.string.titel_not_zangi_number)
                                }
                            }
                        }
                    } else {
                        if (null != activity) {
                            activity?.runOnUiThread {
                                showToastRes(R.string.not_connected_system_error)
                            }
                        }
                    }
                }.start()
            } else if (zangiNumber.isZangi()) {
                sendToContactNumber(number, null)
            }
        }
        return false
    }

    /**
     * Applies the same rule as sendToNumber: numbers starting with "+" or '0' are normalized,
     * others are used as they are, and an empty result sends nothing. transferBalance runs on a
     * worker thread with searchText. Only a non-null body with an ok status counts as success.
     * Success stores the amount and sends the balance message with first set, which also finishes
     * the activity. Any other result hides the progress and shows the failure toast.
     */
    private fun sendToContactNumber(number: String, contact: ZangiContact?){
        var e164number = ""
        if (number.startsWith("+") || number.startsWith('0')) {
            e164number = PhoneUtils.normalizeNumber(number, PhoneUtils.getZipCode(), false) ?: ""
        } else {
            e164number = number
        }
        if(e164number.length > 0) {

            transferFragment?.getProgressLayout()?.visibility = View.VISIBLE
            Thread {
                val res: ServiceResult<Boolean>? =
                    ContactsApi.getInstance().transferBalance(e164number, searchText, false)
                activity?.runOnUiThread(Runnable {
                    if (res != null && res.body != null) {
                        val status = res.status
                        if (res.isOk) {
                            getConfigurationService().putString("last_balance_transfer_amount", searchText, true)
                            // The raw number is passed here; startConversationWithNumber
                            // normalizes it again.
                            startConversationWithNumber(number, contact, true)
                            transferFragment?.getProgressLayout()?.visibility = View.GONE
                            return@Runnable
                        }
                    }
                    transferFragment?.getProgressLayout()?.visibility = View.GONE
                    showToastRes(R.string.transfer_faild_text)
                })
            }.start()
        }
    }

    fun getMsgInfo(): String {
        return msgInfo
    }

    fun getReplacer(): FragmentReplacer? {
        return replacer
    }

    fun getTransferFragment(): TransferSettingsFragment? {
        return transferFragment
    }

    /**
     * Implemented by the host. onItemClick gives it each TransferSettingsFragment to show.
     */
    interface FragmentReplacer {
        fun replaceFragment(fragment: Fragment)
    }

    fun getSearchText(): String {
        return searchText
    }

    fun getSelectedNumber(): String {
        return selectedNumber
    }

    /**
     * Does nothing when the fragment is not attached. Otherwise the rebuild and adapter update are
     * posted to the main handler. Handing the full master list back to the adapter also drops any
     * active filter.
     */
    fun refreshDataSource() {
        if (!this.isAdded() || context == null) {
            return
        } else {
            MainApplication.mainHandler.post(Runnable {
                loadDataSource()
                if (mode == ForwardMode.FORWARD) {
                    verticalAdapter.setDataSource(dataSource)
                    verticalAdapter.notifyDataSetChanged()
                } else {
                    transferVerticalAdapter.mDataSource = dataSource
                    transferVerticalAdapter.notifyDataSetChanged()
                }
            })
        }
    }

}

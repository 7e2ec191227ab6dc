/*
 * Runs one conversation screen. onCreateView builds the toolbar, message list, input field and
 * voice recorder, then loads the chat through openConversation. Messages are read from storage in
 * pages of PAGE_SIZE on the main executor and handed to the adapter on the main handler; each
 * hand-off first checks that the same chat is still shown. The fragment registers itself with
 * ChatNavigator and its presenter on create and on every resume, and takes the messaging events
 * through ChatViewListener, where onMain moves them to the main thread and drops them once the
 * fragment is detached. Reply, edit, search, the emoji panel and recording each keep their own
 * fields, and back undoes them in a fixed order.
 */
package com.zalrebex.zangi.screens.sms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.atomcall.atom.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationMessageAdapter
import com.zalrebex.zangi.bottomPanel.EditView
import com.zalrebex.zangi.bottomPanel.PanelButtonType
import com.zalrebex.zangi.bottomPanel.RecordBottomView
import com.zalrebex.zangi.bottomPanel.ReplyView
import com.zalrebex.zangi.bottomPanel.SmileButton
import com.zalrebex.zangi.bottomPanel.SmileButtonListener
import com.zalrebex.zangi.calls.CallLauncher
import com.zalrebex.zangi.core.call.AudioRouter
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.enums.MessageKind
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatMessageService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.listeners.ContactSelectionListener
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.mediabrowser.ImageZoomAnimator
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.media.impl.MediaPlaybackState
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.ChatViewListener
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.zalrebex.zangi.screens.sms.gallery.DestinationType
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.JsonUtils
import com.zalrebex.zangi.utils.TextMeasureUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * The chat screen: the messages of one conversation, its toolbar with the name, status and typing,
 * and the input with the send, voice record, reply and edit bars. Messages are sent and received
 * through the messaging service; its events reach this screen through the conversation presenter.
 */
class ChatFragment : BaseScreenFragment(), ChatViewListener, ConversationMessageAdapter.ConversationCallback,
        ContactSelectionListener, ConversationToolBar.ToolBarDelegate, SearchToolbar.SearchToolbarListener,
        SmileButtonListener, ReplyView.ReplyCancelDelegate, CustomViewGroup.OnEventListener,
        EmojiPanelFragment.EmojiPanelListener, GalleryBrowserFragment.MediaThumbnailProvider {

    /**
     * Each toolbar item's id is the ordinal of its constant; onMenuItem and updateSelectionBar
     * look items up the same way, so the order here defines the ids.
     */
    enum class SmsMenuId {
        SEARCH_MENU_ID, CALL_MENU_ID, TAKE_PHOTO_MENU_ID, GALLERY_MENU_ID, DOCUMENT_MENU_ID, MUSIC_MENU_ID, LOCATION_MENU_ID, SEND_CONTACT_MENU_ID, REPLY_MENU_ID, COPY_MENU_ID, EDIT_MENU_ID, FORWARD_MENU_ID, INFO_MENU_ID, DELETE_MENU_ID
    }

    /**
     * Set by the caller before the view is made; when it is null, onCreateView creates a new
     * conversation marked isNew.
     */
    var conversation: Conversation? = null
    /**
     * Read when the first page loads; when set, that message is scrolled to instead of the bottom.
     */
    var scrollToMessageId: Long? = null
    var conversationScreen: ConversationScreen? = null
        private set

    private var adapter: ConversationMessageAdapter? = null
    private var toolbar: ConversationToolBar? = null
    private var searchToolbar: SearchToolbar? = null
    private var toolbarContainer: FrameLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * False while the media browser covers the list; isInteractionEnabled reports it.
     */
    private var thumbnailsEnabled = true
    private var layoutManager: LinearLayoutManager? = null
    private var input: PasteEditText? = null
    private var sendButton: ImageView? = null
    private var micGroup: CustomViewGroup? = null
    private var recordContainer: FrameLayout? = null
    private var recordView: RecordBottomView? = null
    private var barsContainer: FrameLayout? = null
    private var smilePanel: FrameLayout? = null
    private var inputLayout: View? = null
    private var kickBottomLayout: TextView? = null
    private var emptyText: TextView? = null
    private var contentView: View? = null
    private var newMessagesButton: TextView? = null
    /**
     * Drawn by a plain view inside the input; its mode, smile or keyboard, is switched together
     * with the emoji panel.
     */
    private val smileButton = SmileButton()

    /**
     * At most one of replyMessage and editMessage is set, because startReply and startEditing each
     * clear both first.
     */
    private var replyMessage: ZangiMessage? = null
    private var editMessage: ZangiMessage? = null
    private var searchKey: String? = null
    /**
     * Sorted oldest first; searchIndex points at the hit shown, and -1 means there is none.
     */
    private var searchResults: List<ZangiMessage> = ArrayList()
    private var searchIndex = -1
    /**
     * loadingOlder blocks a second page load while one is pending; allLoaded stops paging once a
     * page comes back short.
     */
    private var loadingOlder = false
    private var allLoaded = false
    /**
     * typingSent is the last state sent to the peer; lastTypingTime is the time of the last
     * keystroke, which typingStopper checks.
     */
    private var typingSent = false
    private var lastTypingTime = 0L
    /**
     * recordingLocked keeps a finger release from ending the recording; recordStart is when the
     * current recording began.
     */
    private var recordingLocked = false
    private var recordStart = 0L

    /**
     * Refreshes the timer every 100 ms and stops reposting itself once the recorder leaves
     * RECORDING.
     */
    private val recordTicker = object : Runnable {
        override fun run() {
            val recorder = com.zalrebex.zangi.NotificationHelper.getInstance().voiceRecorder
            if (recorder.state != MediaPlaybackState.MediaPlayState.RECORDING) return
            val seconds = (System.currentTimeMillis() - recordStart) / 1000
            // Elapsed whole seconds shown as minutes and seconds: 75 seconds shows 01:15.
            recordView?.recordTimerText?.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            MainApplication.mainHandler.postDelayed(this, 100)
        }
    }

    /**
     * Posted TYPING_TIMEOUT after a keystroke; the time check keeps a stale post from ending
     * typing that went on.
     */
    private val typingStopper = Runnable {
        if (typingSent && System.currentTimeMillis() - lastTypingTime >= TYPING_TIMEOUT) {
            sendTyping(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.chat_fragment, container, false)
        val conv = conversation ?: Conversation().apply { isNew = true }
        conversation = conv
        // The screen registers with the navigator and presenter before the views are built, so
        // events can reach it; onResume registers again.
        ChatNavigator.setChatFragmentReference(WeakReference(this))
        ChatNavigator.getPresenter().setView(WeakReference<ChatViewListener>(this))
        ChatNavigator.prepare()

        toolbarContainer = root.findViewById(R.id.chat_toolbar_container)
        barsContainer = root.findViewById(R.id.chat_bars_container)
        smilePanel = root.findViewById(R.id.chat_smile_panel)
        inputLayout = root.findViewById(R.id.chat_input_layout)
        kickBottomLayout = root.findViewById(R.id.kick_bottom_layout)
        emptyText = root.findViewById(R.id.no_messages_text)
        contentView = root.findViewById(R.id.chat_content)
        newMessagesButton = root.findViewById(R.id.new_messages_button)
        sendButton = root.findViewById(R.id.send_button)
        recordContainer = root.findViewById(R.id.chat_record_container)

        // The order matters: createList needs kickBottomLayout found above, and openConversation
        // uses the toolbar, adapter, input and content view made here.
        createToolbar(conv)
        createList(root)
        createInput(root)
        createRecorder(root)
        openConversation(conv, scrollToMessageId)
        return root
    }

    private fun createToolbar(conv: Conversation) {
        // Whether the chat is a system chat is fixed when the toolbar is constructed.
        val bar = ConversationToolBar(activity, conv.isSystemMessage)
        bar.delegate = WeakReference<ConversationToolBar.ToolBarDelegate>(this)
        bar.setNavigationIcon(R.drawable.ic_toolbar_back)
        bar.setNavigationOnClickListener { handleBackPress(activity) }
        // All items are added once here, and updateSelectionBar decides which are visible.
        bar.menu.add(Menu.NONE, SmsMenuId.SEARCH_MENU_ID.ordinal, Menu.NONE, R.string.search).setIcon(R.drawable.search_button).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        bar.menu.add(Menu.NONE, SmsMenuId.CALL_MENU_ID.ordinal, Menu.NONE, R.string.call_from_message).setIcon(R.drawable.ic_action_callback).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        bar.menu.add(Menu.NONE, SmsMenuId.TAKE_PHOTO_MENU_ID.ordinal, Menu.NONE, R.string.take_photo_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.GALLERY_MENU_ID.ordinal, Menu.NONE, R.string.gallery_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.DOCUMENT_MENU_ID.ordinal, Menu.NONE, R.string.send_document_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.MUSIC_MENU_ID.ordinal, Menu.NONE, R.string.send_music_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.LOCATION_MENU_ID.ordinal, Menu.NONE, R.string.send_location_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.SEND_CONTACT_MENU_ID.ordinal, Menu.NONE, R.string.send_contact_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.REPLY_MENU_ID.ordinal, Menu.NONE, R.string.reply).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.COPY_MENU_ID.ordinal, Menu.NONE, R.string.copy_title_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.EDIT_MENU_ID.ordinal, Menu.NONE, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.FORWARD_MENU_ID.ordinal, Menu.NONE, R.string.forward_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.INFO_MENU_ID.ordinal, Menu.NONE, R.string.msg_status_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.menu.add(Menu.NONE, SmsMenuId.DELETE_MENU_ID.ordinal, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        bar.setOnMenuItemClickListener { onMenuItem(it.itemId) }
        toolbar = bar
        toolbarContainer?.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The adapter does not exist yet at this point, so the count reads zero and the items for
        // no selection show.
        updateSelectionBar()
    }

    private fun createList(root: View) {
        val list: RecyclerView = root.findViewById(R.id.chat_recycler_view)
        val manager = LinearLayoutManager(activity)
        // stackFromEnd keeps a short list against the bottom, next to the input.
        manager.stackFromEnd = true
        list.layoutManager = manager
        recyclerView = list
        layoutManager = manager
        // kickBottomLayout must already be found; the !! throws if the layout lacks that view.
        val screen = ConversationScreen(list, manager, kickBottomLayout!!)
        conversationScreen = screen
        val messagesAdapter = ConversationMessageAdapter(activity, activity, screen, false)
        messagesAdapter.callback = this
        messagesAdapter.setListener(this)
        list.adapter = messagesAdapter
        adapter = messagesAdapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling up while one of the first three rows (0 to 2) is visible asks for the
                // next older page; loadOlderMessages ignores repeated calls.
                if (dy < 0 && manager.findFirstVisibleItemPosition() <= 2) {
                    loadOlderMessages()
                }
            }
        })
    }

    private fun createInput(root: View) {
        // Made in code; activity!! requires the fragment to be attached when this runs.
        val field = PasteEditText(activity!!)
        field.setHint(R.string.type_message_hint)
        field.maxLines = 5
        field.background = null
        // The smile icon is half the reply bar height, and the left padding leaves room for the
        // icon plus PADDING on each side; with a 96 px bar and PADDING of 12 px, the icon is 48 px
        // and the left padding 72 px.
        val smileSize = resources.getDimensionPixelOffset(R.dimen.reply_view_height) / 2
        field.setPadding(smileSize + PADDING * 2, PADDING, PADDING, PADDING)
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Send shows when there is text or an edit is open, otherwise the mic shows. The
                // mic becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
                val hasText = !s.isNullOrBlank()
                sendButton?.visibility = if (hasText || editMessage != null) View.VISIBLE else View.GONE
                micGroup?.visibility = if (hasText || editMessage != null) View.INVISIBLE else View.VISIBLE
                // Only non-blank text counts as typing; clearing the field does not send a stop.
                if (hasText) onTyping()
            }
        })
        input = field
        val inputContainer: FrameLayout = root.findViewById(R.id.chat_input_container)
        inputContainer.addView(field, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        smileButton.listener = WeakReference<SmileButtonListener>(this)
        val smileView = object : View(activity) {
            override fun onDraw(canvas: Canvas) {
                // The bounds are set on every draw so the icon follows the view's height, centred
                // vertically and PADDING in from the start.
                smileButton.setBounds(PADDING, (height - smileSize) / 2, PADDING + smileSize, (height + smileSize) / 2)
                smileButton.draw(canvas)
            }

            // Every touch goes to the smile button, whose result tells whether it was handled.
            override fun onTouchEvent(event: MotionEvent?): Boolean = smileButton.handleTouch(event)
        }
        // The icon view sits over the input's left padding and is sized to the icon plus PADDING
        // on each side.
        inputContainer.addView(smileView, FrameLayout.LayoutParams(smileSize + PADDING * 2, smileSize + PADDING * 2, Gravity.START or Gravity.CENTER_VERTICAL))
        sendButton?.setOnClickListener { sendText() }
    }

    private fun createRecorder(root: View) {
        val group: CustomViewGroup = root.findViewById(R.id.mic_background)
        micGroup = group
        group.setOnEventListener(this)
        val lock = LottieAnimationView(activity)
        lock.setAnimation("lock.json")
        lock.visibility = View.GONE
        (root as ViewGroup).addView(lock, ViewGroup.LayoutParams(resources.getDimensionPixelOffset(R.dimen.reply_view_height), resources.getDimensionPixelOffset(R.dimen.reply_view_height)))
        group.setLockView(lock)
    }

    /**
     * Shows conv here, replacing the chat shown before; messageId is the row to scroll to.
     */
    fun openConversation(conv: Conversation, messageId: Long?) {
        // Switching to a different chat first saves the old draft and drops its reply or edit.
        // From onCreateView the jids match, so nothing is saved there.
        if (conversation?.conversationJid != conv.conversationJid) {
            saveDraft()
            cancelReplyAndEdit()
        }
        conversation = conv
        scrollToMessageId = messageId
        // A newly opened chat starts paging from scratch.
        allLoaded = false
        val jid = conv.conversationJid
        toolbar?.setOnlineStatus(if (conv.isGroup) ConversationToolBar.StatusState.GROUP else ConversationToolBar.StatusState.TAB_FOR_INFO, groupStatus(conv))
        refreshTitle()
        applyBackground()
        updateInputState()
        // setText runs the text watcher, so a non-empty draft updates the send button as typed
        // text would.
        input?.setText(conv.incompleteText ?: "")
        // A chat with no jid yet shows an empty list and loads nothing.
        if (jid == null) {
            adapter?.setMessages(ArrayList(), true)
            return
        }
        loadMessages(jid)
        // Online status is requested only for one-to-one chats.
        if (!conv.isGroup) {
            ZangiEngine.getInstance().messagingService.requestOnlineStatus(jid)
        }
    }

    private fun loadMessages(jid: String) {
        val storage = ZangiEngine.getInstance().storageService
        // The unread count and the newest page are read on the executor and applied on the main
        // thread.
        MainApplication.mainExecutor.execute {
            val unread = storage.getUnreadCount(jid)
            val messages = storage.getMessages(jid, PAGE_SIZE, 0) ?: ArrayList()
            MainApplication.mainHandler.post {
                // The result is dropped if another chat was opened in the meantime or the adapter
                // is gone.
                if (conversation?.conversationJid != jid || adapter == null) return@post
                adapter?.setNewMessageCount(unread)
                adapter?.setConversationId(conversation?.conversationFildId ?: 0)
                adapter?.setMessages(ArrayList(messages), true)
                // A page shorter than PAGE_SIZE means nothing older remains: 25 messages set
                // allLoaded, 40 do not.
                allLoaded = messages.size < PAGE_SIZE
                val target = scrollToMessageId
                if (target != null) {
                    scrollToMessage(target)
                } else {
                    // With no target, the list goes to its last row.
                    recyclerView?.scrollToPosition((adapter?.itemCount ?: 1) - 1)
                }
                // Marked read only after the messages show, so the unread count above was taken
                // before it was cleared.
                markRead()
            }
        }
    }

    private fun loadOlderMessages() {
        val jid = conversation?.conversationJid ?: return
        // Skipped while a page is pending or after a short page.
        if (loadingOlder || allLoaded) return
        loadingOlder = true
        // The offset is the number of rows already shown: with 80 rows, storage skips those 80 and
        // returns up to 40 more.
        val offset = adapter?.itemCount ?: 0
        MainApplication.mainExecutor.execute {
            val older = ZangiEngine.getInstance().storageService.getMessages(jid, PAGE_SIZE, offset) ?: ArrayList()
            MainApplication.mainHandler.post {
                // The flag is cleared before the chat check, so a chat switch does not leave
                // paging blocked.
                loadingOlder = false
                if (conversation?.conversationJid != jid) return@post
                allLoaded = older.size < PAGE_SIZE
                // Older messages go in front of those already listed.
                adapter?.prependMessages(ArrayList(older))
            }
        }
    }

    /**
     * The chat on screen is read: its unread count is cleared, its notification dropped and the
     * senders told the messages were seen.
     */
    private fun markRead() {
        val jid = conversation?.conversationJid ?: return
        // A paused fragment leaves its messages unread; onResume calls this again.
        if (!isResumed) return
        AudioRouter.clearChat(jid)
        MainApplication.mainExecutor.execute {
            // The receipts go to the messages still unread, so they are sent before the chat is
            // marked read.
            val storage = ZangiEngine.getInstance().storageService
            // Receipts are skipped when SHOW_SEEN is off (it defaults to on); the chat is marked
            // read either way.
            if (storage.getBoolean("SHOW_SEEN", true)) {
                for (message in storage.getMessagesForChat(jid)) {
                    // A group sender without a slash gets "/" and the chat appended: from "111" in
                    // chat "g1" becomes "111/g1".
                    val from = if (message.isGroup && !message.from.contains("/")) message.from + "/" + message.chat else message.from
                    ZangiEngine.getInstance().messagingService.sendSeen(from, message.msgId)
                }
            }
            storage.markChatAsRead(jid)
        }
    }

    fun refreshTitle() {
        val conv = conversation ?: return
        // A chat without a jid is titled as a new message.
        toolbar?.conversationTitle = if (conv.conversationJid == null) getString(R.string.new_message) else TextMeasureUtils.getConversationDisplayName(activity, conv)
        if (conv.isGroup) {
            toolbar?.setOnlineStatus(ConversationToolBar.StatusState.GROUP, groupStatus(conv))
        }
    }

    private fun groupStatus(conv: Conversation): String {
        // Only groups have a member line; other chats get an empty string.
        return if (conv.isGroup) conv.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.deleted_message_title_for_reply_messages)) else ""
    }

    /**
     * A group this user left or was removed from shows the bar instead of the input.
     */
    private fun updateInputState() {
        val conv = conversation
        // The input is hidden when there is no conversation or jid, when the user was kicked, or
        // when the group is deleted. The kick bar shows only when a jid exists, so a brand-new
        // chat shows neither.
        val blocked = conv == null || conv.conversationJid == null || conv.isKicked || conv.isDeletedGroup
        inputLayout?.visibility = if (blocked) View.GONE else View.VISIBLE
        kickBottomLayout?.visibility = if (blocked && conv?.conversationJid != null) View.VISIBLE else View.GONE
    }

    /**
     * The chat's own background, or the one chosen for all chats.
     */
    fun applyBackground() {
        val content = contentView ?: return
        // An empty per-chat path counts as none and falls back to the shared default.
        val path = conversation?.backgroundPath.takeUnless { it.isNullOrEmpty() }
                ?: ZangiEngine.getInstance().storageService.getString("DEFAULT_BACKGROUND_PATH", null)
        // A path whose file is gone clears the background.
        if (path != null && File(path).exists()) {
            content.background = BitmapDrawable(resources, path)
        } else {
            content.background = null
        }
    }

    private fun sendText() {
        val conv = conversation ?: return
        val jid = conv.conversationJid ?: return
        // The text is trimmed, so whitespace alone counts as empty.
        val text = input?.text?.toString()?.trim() ?: return
        val editing = editMessage
        if (editing != null) {
            // An empty or unchanged edit is not sent, but the edit bar still closes and the field
            // still clears.
            if (text.isNotEmpty() && text != editing.msg) sendEdit(editing, text)
            cancelReplyAndEdit()
            input?.setText("")
            return
        }
        if (text.isEmpty()) return
        val flags = HashMap<String, Int>()
        // hasSmile is 1 when parseEmojisResult reports emoji in the text, 0 otherwise.
        flags["hasSmile"] = if (SmileGetterItem.parseEmojisResult(text, StringBuilder())) 1 else 0
        val reply = replyMessage
        val service = ZangiEngine.getInstance().messagingService
        // The open reply, if any, is passed along so the message answers it.
        val message = service.createOutgoingMessage(jid, text, conv.displayEmail, conv.isGroup, flags, reply, conv.isOutgoingSMS())
        input?.setText("")
        cancelReplyAndEdit()
        // Sending ends the typing state at once, without waiting for the timeout.
        sendTyping(false)
        if (message != null) {
            adapter?.addMessage(message)
        }
    }

    /**
     * The new text replaces the old in this chat, and the peers get it as an edit of the message.
     */
    private fun sendEdit(original: ZangiMessage, text: String) {
        val service = ZangiEngine.getInstance().messagingService
        // The original is changed in place, so updating the adapter afterwards shows the new text.
        original.msg = text
        original.isEdited = true
        // The stored copy is updated and the edit notice is sent off the main thread.
        MainApplication.mainExecutor.execute {
            ZangiEngine.getInstance().storageService.updateMessageByMsgId(original)
            val edit = ZangiMessage()
            val time = System.currentTimeMillis()
            edit.to = original.chat
            edit.chat = original.chat
            edit.from = PhoneUtils.getCurrentNumber()
            edit.isPersonal = original.isPersonal
            edit.isIncoming = false
            edit.isGroup = original.isGroup
            edit.setMsgTypeByInt(ZangiMessage.EDITE_MSG)
            edit.msg = text
            // rel holds the msgId of the message being edited.
            edit.rel = original.msgId
            edit.time = time
            // The notice gets its own id: "msgId" followed by the current time in milliseconds.
            edit.msgId = "msgId$time"
            service.encryptMessage(edit, CryptType.NEED_TO_ENCRYPT)
            // For a personal message only storage is updated; otherwise the encrypted notice is
            // sent as a packet.
            if (!edit.isPersonal) service.sendMessagePacket(edit)
        }
        adapter?.updateMessage(original)
    }

    private fun onTyping() {
        // Each keystroke pushes the stop back: typing is sent only on the first keystroke, and the
        // stopper is removed and posted again TYPING_TIMEOUT (5 s) later.
        lastTypingTime = System.currentTimeMillis()
        if (!typingSent) sendTyping(true)
        MainApplication.mainHandler.removeCallbacks(typingStopper)
        MainApplication.mainHandler.postDelayed(typingStopper, TYPING_TIMEOUT)
    }

    private fun sendTyping(typing: Boolean) {
        val conv = conversation ?: return
        val jid = conv.conversationJid ?: return
        // Only changes of state are sent, so repeated calls with the same value do nothing.
        if (typing == typingSent) return
        typingSent = typing
        // The last argument is 1 for a group and 0 otherwise.
        ZangiEngine.getInstance().messagingService.sendTypingState(typing, jid, if (conv.isGroup) 1 else 0)
    }

    private fun saveDraft() {
        val conv = conversation ?: return
        // No draft is saved while editing, so an edited message's text is not stored as the chat's
        // draft.
        if (conv.conversationJid == null || editMessage != null) return
        // The draft goes to the presenter with an empty callback; an empty input is passed as an
        // empty string.
        ChatNavigator.getPresenter().sendTextMessage(conv, input?.text?.toString() ?: "") {}
    }

    /**
     * The next message sent answers msg; the bar above the input shows it.
     */
    fun startReply(msg: ZangiMessage) {
        // Any earlier reply or edit bar is removed first, so only one bar shows.
        cancelReplyAndEdit()
        replyMessage = msg
        ChatNavigator.setSelectedMessage(msg)
        val bar = ReplyView(activity!!, msg.msgTypeOrdinal, msg.imageUrl)
        bar.delegate = this
        barsContainer?.addView(bar)
        // The bar uses the adapter's cached styled text when there is one, else the plain text.
        bar.configureView(msg, adapter?.spannedCache?.get(msg.msgId) ?: (msg.msg ?: ""))
        input?.let { showKeyboard(it) }
    }

    override fun startEditing(editMode: Boolean, message: ZangiMessage) {
        cancelReplyAndEdit()
        // When editMode is false, the call only cancels.
        if (!editMode) return
        editMessage = message
        val bar = EditView(activity!!)
        bar.editText = message.msg
        bar.editCancel?.setOnClickListener {
            cancelReplyAndEdit()
            input?.setText("")
        }
        barsContainer?.addView(bar)
        // editMessage is set before setText, so the watcher keeps the send button visible even for
        // an empty message.
        input?.setText(message.msg)
        input?.let { showKeyboard(it) }
    }

    private fun cancelReplyAndEdit() {
        replyMessage = null
        editMessage = null
        ChatNavigator.setSelectedMessage(null)
        barsContainer?.removeAllViews()
    }

    override fun replyCancelButtonClick() {
        cancelReplyAndEdit()
    }

    private fun onMenuItem(id: Int): Boolean {
        // Nothing is handled before the list exists.
        val messagesAdapter = adapter ?: return false
        when (id) {
            SmsMenuId.SEARCH_MENU_ID.ordinal -> openSearch()
            SmsMenuId.CALL_MENU_ID.ordinal -> conversation?.conversationJid?.let { CallLauncher.startCall(activity, it, toolbar?.conversationTitle?.toString()) }
            SmsMenuId.TAKE_PHOTO_MENU_ID.ordinal -> openCameraForPhoto()
            SmsMenuId.GALLERY_MENU_ID.ordinal -> openGallery(DestinationType.SELECT_IMAGE_AND_VIDEO)
            SmsMenuId.DOCUMENT_MENU_ID.ordinal -> openGallery(DestinationType.SELECT_DOCUMENT)
            SmsMenuId.MUSIC_MENU_ID.ordinal -> openGallery(DestinationType.SELECT_MEDIA_FILE)
            SmsMenuId.LOCATION_MENU_ID.ordinal -> startActivity(Intent(activity, MapLocationPicker::class.java))
            SmsMenuId.SEND_CONTACT_MENU_ID.ordinal -> getNavigator().showFragment(MultiSelectContactsFragment::class.java, null, null, false)
            SmsMenuId.REPLY_MENU_ID.ordinal -> {
                // A copy is taken because resetSelection clears the selection.
                val selected = ArrayList(messagesAdapter.selectedMessages())
                messagesAdapter.resetSelection()
                // A reply needs exactly one selected message.
                if (selected.size == 1) startReply(selected[0])
            }
            SmsMenuId.COPY_MENU_ID.ordinal -> messagesAdapter.copySelectedMessages()
            SmsMenuId.EDIT_MENU_ID.ordinal -> messagesAdapter.editSelectedMessage()
            SmsMenuId.FORWARD_MENU_ID.ordinal -> {
                // The selection stays locked during the forward until onForwardFinished, leaving
                // selection mode or back clears the lock.
                ChatNavigator.isSelectionLocked = true
                messagesAdapter.forwardMessages(null)
            }
            SmsMenuId.INFO_MENU_ID.ordinal -> messagesAdapter.openSelectedMessageInfo()
            SmsMenuId.DELETE_MENU_ID.ordinal -> messagesAdapter.deleteSelectedMessages()
            else -> return false
        }
        return true
    }

    /**
     * The toolbar offers the actions that fit the selected messages, and the count as its title.
     */
    fun updateSelectionBar() {
        val bar = toolbar ?: return
        // No selection shows the chat actions; one selected message adds reply, edit and info;
        // more than one leaves copy, forward and delete.
        val count = adapter?.selectedMessages()?.size ?: 0
        val selecting = count > 0
        val menu = bar.menu
        menu.findItem(SmsMenuId.SEARCH_MENU_ID.ordinal)?.isVisible = !selecting
        // Calls are offered only in a one-to-one chat that has a jid.
        menu.findItem(SmsMenuId.CALL_MENU_ID.ordinal)?.isVisible = !selecting && conversation?.isGroup == false && conversation?.conversationJid != null
        menu.findItem(SmsMenuId.SEND_CONTACT_MENU_ID.ordinal)?.isVisible = !selecting && canReply()
        menu.findItem(SmsMenuId.TAKE_PHOTO_MENU_ID.ordinal)?.isVisible = !selecting && canReply()
        menu.findItem(SmsMenuId.LOCATION_MENU_ID.ordinal)?.isVisible = !selecting && canReply()
        menu.findItem(SmsMenuId.GALLERY_MENU_ID.ordinal)?.isVisible = !selecting && canReply()
        menu.findItem(SmsMenuId.DOCUMENT_MENU_ID.ordinal)?.isVisible = !selecting && canReply()
        menu.findItem(SmsMenuId.MUSIC_MENU_ID.ordinal)?.isVisible = !selecting && canReply()
        menu.findItem(SmsMenuId.REPLY_MENU_ID.ordinal)?.isVisible = count == 1 && canReply()
        menu.findItem(SmsMenuId.COPY_MENU_ID.ordinal)?.isVisible = selecting && ChatNavigator.isEditEnabled
        // Edit needs exactly one selected message that this user sent, with editing enabled.
        menu.findItem(SmsMenuId.EDIT_MENU_ID.ordinal)?.isVisible = count == 1 && ChatNavigator.isEditEnabled && adapter?.selectedMessages()?.firstOrNull()?.isIncoming == false
        menu.findItem(SmsMenuId.FORWARD_MENU_ID.ordinal)?.isVisible = selecting
        menu.findItem(SmsMenuId.INFO_MENU_ID.ordinal)?.isVisible = count == 1 && ChatNavigator.isEditAllowed
        menu.findItem(SmsMenuId.DELETE_MENU_ID.ordinal)?.isVisible = selecting
        if (selecting) {
            // While selecting, the title is the count, for example "3".
            bar.conversationTitle = count.toString()
        } else if (conversation != null) {
            refreshTitle()
        }
    }

    /**
     * The gallery picks photos and videos (then the edit screen sends them), documents or music
     * for this chat.
     */
    private fun openGallery(type: DestinationType) {
        val conv = conversation ?: return
        val extras = Bundle()
        extras.putString(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, conv.conversationJid)
        extras.putBoolean(ZangiFileGalleryActivity.IS_FOR_GROUP, conv.isGroup)
        // The navigator opens the gallery for a result under GALLERY_REQUEST.
        getNavigator().openGalleryForResult(this, type, GALLERY_REQUEST, extras)
    }

    private fun openSearch() {
        // The search bar is made once and reused.
        val search = searchToolbar ?: SearchToolbar(activity!!).also {
            it.listener = this
            searchToolbar = it
        }
        toolbar?.visibility = View.GONE
        // Added to the toolbar container only the first time it opens.
        if (search.toolbarLayout.parent == null) {
            toolbarContainer?.addView(search.toolbarLayout)
        }
        search.toolbarLayout.visibility = View.VISIBLE
        showKeyboard(search.searchText)
    }

    private fun closeSearch() {
        searchToolbar?.toolbarLayout?.visibility = View.GONE
        searchToolbar?.searchText?.setText("")
        toolbar?.visibility = View.VISIBLE
        searchKey = null
        searchResults = ArrayList()
        // A null key clears the highlight in the list.
        adapter?.setConversation(null, MessageKind.MESSAGE)
        input?.let { hideKeyboardForView(it) }
    }

    /**
     * The text is marked in the bubbles, and the newest message holding it is scrolled to.
     */
    override fun onSearchTextChanged(text: String, position: Int) {
        val jid = conversation?.conversationJid ?: return
        // An empty text clears the key and the highlight, then stops.
        searchKey = text.takeIf { it.isNotEmpty() }
        adapter?.setConversation(searchKey, MessageKind.MESSAGE)
        val key = searchKey ?: return
        MainApplication.mainExecutor.execute {
            val found = ZangiEngine.getInstance().storageService.getMessagesByKind(key, jid, MessageKind.MESSAGE) ?: ArrayList()
            // Hits are sorted oldest first, so the last index is the newest.
            val sorted = found.sortedBy { it.time }
            MainApplication.mainHandler.post {
                // A result for a key that is no longer current is dropped, so fast typing only
                // shows the latest search.
                if (searchKey != key) return@post
                searchResults = sorted
                // Starts at the newest hit: 3 hits give index 2, and no hits give -1 with no
                // scroll.
                searchIndex = sorted.size - 1
                if (searchIndex >= 0) scrollToMessage(sorted[searchIndex].id)
            }
        }
    }

    /**
     * Each search action steps to the next older message holding the text.
     */
    override fun onSearchSubmitted() {
        if (searchResults.isEmpty()) return
        // Steps one older and wraps from the oldest back to the newest: with 3 hits, 2 goes to 1,
        // then 0, then 2.
        searchIndex = if (searchIndex <= 0) searchResults.size - 1 else searchIndex - 1
        scrollToMessage(searchResults[searchIndex].id)
    }

    override fun onSmileButtonClick(mode: PanelButtonType) {
        val panel = smilePanel ?: return
        if (mode == PanelButtonType.SMILE) {
            input?.let { hideKeyboardForView(it) }
            panel.visibility = View.VISIBLE
            // The emoji panel fragment is added once and kept; commitNow adds it right away,
            // before the mode switches.
            if (childFragmentManager.findFragmentById(R.id.chat_smile_panel) == null) {
                val emojiPanel = EmojiPanelFragment()
                emojiPanel.listener = this
                childFragmentManager.beginTransaction().add(R.id.chat_smile_panel, emojiPanel).commitNow()
            }
            smileButton.setMode(PanelButtonType.KEYBOARD)
        } else {
            panel.visibility = View.GONE
            smileButton.setMode(PanelButtonType.SMILE)
            input?.let { showKeyboard(it) }
        }
        // The input and its container are redrawn so the smile view shows its new icon.
        input?.invalidate()
        view?.findViewById<View>(R.id.chat_input_container)?.invalidate()
    }

    /** An emoji from the panel goes into the input at the cursor, replacing a selection. */
    override fun onSmileItemClick(ssb: SpannableStringBuilder) {
        val field = input ?: return
        // Negative positions, meaning no cursor, count as 0, and the range is put in order, so a
        // selection made backwards is replaced too.
        val start = Math.max(field.selectionStart, 0)
        val end = Math.max(field.selectionEnd, 0)
        field.text.replace(Math.min(start, end), Math.max(start, end), ssb)
    }

    /** The panel's delete key deletes as the keyboard's does. */
    override fun onDeleteSmileClick() {
        // Only the key-down is sent.
        input?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /** A tapped sticker is sent to this chat at once and becomes a recent sticker. */
    override fun onStickerCilck(path: String) {
        val conv = conversation ?: return
        val jid = conv.conversationJid ?: return
        // The sticker goes out as a message that carries its path and answers the open reply, if
        // any.
        val message = ZangiEngine.getInstance().messagingService.createQuotedMessage(jid, path, conv.isGroup, replyMessage)
        val recent = com.zalrebex.zangi.core.model.sticker.RecentStickersItem()
        recent.fileName = path
        ZangiEngine.getInstance().stickerService.addRecentSticker(recent, false)
        cancelReplyAndEdit()
        adapter?.addMessage(message)
    }

    /** A long-pressed saved GIF opens its sheet: send or delete it. */
    override fun onGifLongPress(item: com.zalrebex.zangi.core.gif.GifItem) {
        val sheet = com.zalrebex.zangi.screens.gifs.GifActionSheet()
        // The sheet reads the GIF from its arguments under this key.
        sheet.arguments = Bundle().apply { putSerializable("giphyResult", item) }
        // Added over the whole content and put on the back stack, so back closes the sheet.
        activity?.supportFragmentManager?.beginTransaction()?.add(android.R.id.content, sheet)?.addToBackStack(null)?.commit()
    }

    override fun onTitleClick() {
        val conv = conversation ?: return
        val jid = conv.conversationJid ?: return
        // A one-to-one chat opens the contact's info, using the title as the transition source; a
        // group opens its members with the conversation in the intent.
        if (!conv.isGroup) {
            ChatNavigator.transitionSource = toolbar?.titleLayout
            openContactInfo(jid)
        } else {
            startActivity(Intent(activity, com.zalrebex.zangi.screens.GroupMembersActivity::class.java)
                    .putExtra("com.atomcall.atom.GET_GROUP_CHAT", conv).putExtra("ABC", "FROM_CHAT"))
        }
    }

    private fun openContactInfo(jid: String) {
        // The number is looked up with any plus removed; whether a contact matched is passed to
        // the starter as contact == null.
        val contact = ContactsManager.getContactByNumber(PhoneUtils.extractNumber(jid)?.replace("+", ""))
        ContactsManager.currentContact = contact
        ContactsManager.currentContactExtId = contact?.extId
        ContactsManager.openedFromChat = true
        ContactsManager.setContactInfoParams(jid)
        AbstractZangiActivity.startContactInfoACtivity(activity, contact == null)
    }

    // Voice messages: press the mic to record, release to send, slide aside to cancel, slide up to
    // lock and send with the lock.

    override fun onTouchPressed() {
        val activity = activity ?: return
        // Without the mic permission, the press only asks for it; recording needs a later press.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), RECORD_PERMISSION_REQUEST)
            return
        }
        val recorder = com.zalrebex.zangi.NotificationHelper.getInstance().voiceRecorder
        recorder.startRecording()
        // If the recorder did not enter RECORDING, no bar is shown and nothing else changes.
        if (recorder.state != MediaPlaybackState.MediaPlayState.RECORDING) return
        recordingLocked = false
        recordStart = System.currentTimeMillis()
        val bar = RecordBottomView(activity, false)
        recordView = bar
        // Any old bar is removed before the new one is added.
        recordContainer?.removeAllViews()
        recordContainer?.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        recordContainer?.visibility = View.VISIBLE
        micGroup?.setCancelLayout(bar.recordCancelText)
        micGroup?.scaleUpMicLayout()
        // Starts the timer at once; it then reposts itself every 100 ms.
        MainApplication.mainHandler.post(recordTicker)
    }

    override fun onTouchReleased() {
        // A locked recording keeps going after the finger is released; the lock button ends it.
        if (!recordingLocked) finishRecording(true)
    }

    override fun onCancelDrag() {
        finishRecording(false)
    }

    override fun onLocked() {
        recordingLocked = true
    }

    override fun onLockClicked(lottieAnimationView: LottieAnimationView) {
        finishRecording(true)
    }

    private fun finishRecording(send: Boolean) {
        val recorder = com.zalrebex.zangi.NotificationHelper.getInstance().voiceRecorder
        // The UI is reset first, even when the recorder is not recording, so a cancel from any
        // state clears the bar.
        MainApplication.mainHandler.removeCallbacks(recordTicker)
        recordContainer?.removeAllViews()
        recordContainer?.visibility = View.GONE
        recordView = null
        recordingLocked = false
        micGroup?.scaleDownMicLayout()
        micGroup?.reset()
        if (recorder.state != MediaPlaybackState.MediaPlayState.RECORDING) return
        val path = recorder.currentFilePath
        // Whole seconds, rounded down: 1.9 s gives 1, and 0.8 s gives 0, which is too short.
        val seconds = ((System.currentTimeMillis() - recordStart) / 1000).toInt()
        // Cancelled, under one second, or without a file: the recording is dropped, and the
        // too-short toast shows only when sending was asked for.
        if (!send || seconds < 1 || path == null) {
            recorder.cancelRecording(path)
            if (send) showToastById(activity, R.string.recording_too_short)
            return
        }
        // The recorder is stopped before the file is handed on.
        recorder.stopRecording()
        sendVoice(path, seconds)
    }

    /**
     * The body holds the length in seconds; the wave drawn in the bubble is the loudness of the
     * recording in 50 steps.
     */
    private fun sendVoice(path: String, seconds: Int) {
        val conv = conversation ?: return
        val jid = conv.conversationJid ?: return
        val message = ZangiMessage()
        val time = System.currentTimeMillis()
        // to and chat are both the chat's jid.
        message.to = jid
        message.chat = jid
        message.isIncoming = false
        message.isGroup = conv.isGroup
        message.filePath = path
        message.time = time
        // The body is the length in seconds as text, for example "12".
        message.msg = seconds.toString()
        val wave = com.zalrebex.zangi.NotificationHelper.getInstance().voiceRecorder.getWaveform(50)
        // The 50-step wave is kept both as bytes and as JSON in msgInfo.
        message.byteData = wave
        message.msgInfo = JsonUtils.toJson(wave)
        // The id is "msgId" plus the send time in milliseconds, as for edits.
        message.msgId = "msgId$time"
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VOICE)
        // The reply is read before cancelReplyAndEdit clears it.
        val reply = replyMessage
        cancelReplyAndEdit()
        MainApplication.mainExecutor.execute {
            // The file is sent off the main thread, while the row shows at once.
            ZangiEngine.getInstance().messagingService.sendFile(message, reply)
        }
        adapter?.addMessage(message)
    }

    // ConversationCallback: what the message list asks of the screen.

    override fun showEmptyState(isPersonal: Boolean) {
        emptyText?.visibility = View.VISIBLE
    }

    override fun hideEmptyState() {
        emptyText?.visibility = View.GONE
    }

    override fun onSelectionModeChanged(hasSelectedItems: Boolean?) {
        // Leaving selection mode also clears the lock a forward set.
        if (hasSelectedItems != true) ChatNavigator.isSelectionLocked = false
        updateSelectionBar()
    }

    override fun getNewMessagesButton(): TextView? = newMessagesButton

    override fun onAvatarClick(msg: ZangiMessage) {
        PhoneUtils.extractNumber(msg.from)?.let { openContactInfo(it) }
    }

    override fun isPanelOpen(): Boolean = smilePanel?.visibility == View.VISIBLE

    override fun isNewMessagesButtonPinned(): Boolean = false

    /**
     * A reply needs a jid, and a chat that is not kicked, not a deleted group and not a system
     * chat; with no conversation the result is false.
     */
    override fun canReply(): Boolean = conversation?.let { it.conversationJid != null && !it.isKicked && !it.isDeletedGroup && !it.isSystemMessage } ?: false

    override fun closePanel() {
        smilePanel?.visibility = View.GONE
        smileButton.setMode(PanelButtonType.SMILE)
        view?.findViewById<View>(R.id.chat_input_container)?.invalidate()
    }

    override fun refreshMessage(item: ZangiMessage) {
        adapter?.updateMessage(item)
    }

    override fun hideNewMessagesButton() {
        newMessagesButton?.visibility = View.GONE
    }

    override fun stopVoicePlayback() {
        com.zalrebex.zangi.NotificationHelper.getInstance().voiceRecorder.stop()
    }

    override fun openMedia(v: View, msg: ZangiMessage) {
        val host = activity ?: return
        // The browser opens over the whole content and gets its thumbnails back through
        // getThumbnail.
        ImageZoomAnimator.showIn(GalleryBrowserFragment.newInstance(this, msg.msgId, msg.chat, false), host.supportFragmentManager, android.R.id.content)
    }

    /** The media image of the shown bubble of the message with this row id. */
    override fun getThumbnail(id: Long?): ImageView? {
        val list = recyclerView ?: return null
        // Only rows on screen are searched, so a message scrolled off gives null.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i) as? ConversationItemView ?: continue
            // The image view is tried first, then the video view.
            if (row.message?.id == id) return row.findViewById<ImageView>(R.id.image_row_image_view) ?: row.findViewById<ImageView>(R.id.video_row_image_view)
        }
        return null
    }

    /** Off while the media browser shows: taps on the bubbles under it do nothing. */
    override fun setThumbnailsEnabled(enabled: Boolean) {
        thumbnailsEnabled = enabled
    }

    /**
     * Scrolls to the message with the row id; one not loaded yet brings the messages since it.
     */
    override fun scrollToMessage(id: Long) {
        val messagesAdapter = adapter ?: return
        // indexOfFirst gives -1 when the message is not in the loaded list.
        val index = messagesAdapter.messages.indexOfFirst { it.id == id }
        if (index >= 0) {
            // The message is placed a third of the list height from the top: in a 900 px list it
            // sits 300 px down.
            layoutManager?.scrollToPositionWithOffset(index, (recyclerView?.height ?: 0) / 3)
            return
        }
        val jid = conversation?.conversationJid ?: return
        MainApplication.mainExecutor.execute {
            // The page read with the id replaces the list; an empty page leaves the list as it is.
            val since = ZangiEngine.getInstance().storageService.getMessages(jid, PAGE_SIZE, 0, id) ?: ArrayList()
            MainApplication.mainHandler.post {
                if (conversation?.conversationJid != jid || since.isEmpty()) return@post
                messagesAdapter.setMessages(ArrayList(since), true)
                val found = messagesAdapter.messages.indexOfFirst { it.id == id }
                if (found >= 0) layoutManager?.scrollToPositionWithOffset(found, (recyclerView?.height ?: 0) / 3)
            }
        }
    }

    override fun onMessageUpdated(msg: ZangiMessage) {
        adapter?.updateMessage(msg)
    }

    override fun showNewMessagesButton(listener: View.OnClickListener) {
        newMessagesButton?.visibility = View.VISIBLE
        newMessagesButton?.setOnClickListener(listener)
    }

    override fun hideKeyboard() {
        input?.let { hideKeyboardForView(it) }
    }

    override fun isInteractionEnabled(): Boolean = recordView == null && thumbnailsEnabled

    /**
     * The option list for a tapped message, and what each option does.
     */
    override fun showOptions(options: List<Int>, message: ZangiMessage?, contact: ZangiContact?, number: ZangiNumber?) {
        val activity = activity ?: return
        val msg = message ?: return
        val titles = options.map { activity.getString(it) }.toTypedArray()
        android.support.v7.app.AlertDialog.Builder(activity)
                .setItems(titles) { _, which -> onOption(options[which], msg, number) }
                .show()
    }

    private fun onOption(option: Int, msg: ZangiMessage, number: ZangiNumber?) {
        val messagesAdapter = adapter ?: return
        when (option) {
            R.string.reply -> startReply(msg)
            R.string.copy_title_message -> messagesAdapter.copyToClipboard(msg.msg ?: "")
            R.string.msg_status_info -> messagesAdapter.showMessageDetails(msg)
            R.string.delete -> messagesAdapter.deleteMessage(msg, false)
            R.string.edit -> startEditing(true, msg)
            R.string.forward_title -> messagesAdapter.forwardMessage(msg)
            R.string.share_media -> shareMessage(msg)
            R.string.call_from_message -> CallLauncher.startCall(activity, number?.number ?: msg.msg, null)
            R.string.message_from_message -> {
                val jid = PhoneUtils.normalizeNumber(number?.number ?: msg.msg)
                if (jid != null) ChatNavigator.openChat(jid, activity, false, jid, null, containerId())
            }
        }
    }

    private fun shareMessage(msg: ZangiMessage) {
        val intent = Intent(Intent.ACTION_SEND)
        val path = msg.filePath
        if (msg.isFileMessage && path != null && File(path).exists()) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_STREAM, android.support.v4.content.FileProvider.getUriForFile(activity!!, "com.atomcall.atom.provider", File(path)))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, msg.msg)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_media)))
    }

    private fun containerId(): Int? = (view?.parent as? View)?.id

    // ChatViewListener: the messaging service's events, through the presenter. They come on the
    // connection's thread and are shown on the main thread.

    private fun onMain(action: () -> Unit) {
        // Runs at once on the main thread and posts otherwise; either way, only while the fragment
        // is added.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isAdded) action()
        } else {
            MainApplication.mainHandler.post { if (isAdded) action() }
        }
    }

    override fun onRegistrationEvent(args: RegistrationEventArgs) = onMain {
        val conv = conversation ?: return@onMain
        // After a registration event, a one-to-one chat asks again for the peer's status.
        if (!conv.isGroup && conv.conversationJid != null) {
            ZangiEngine.getInstance().messagingService.requestOnlineStatus(conv.conversationJid)
        }
    }

    override fun onConversationUpdated(conversation: Conversation, action: String) = onMain {
        // Updates for other chats are ignored; the new object replaces the one held.
        if (conversation.conversationJid != this.conversation?.conversationJid) return@onMain
        this.conversation = conversation
        updateInputState()
        refreshTitle()
    }

    override fun onInstantMessage(message: InstantMessage) = onMain {
        val conv = conversation ?: return@onMain
        val from = message.from ?: return@onMain
        // Only the peer of this one-to-one chat counts, compared by extracted number.
        if (conv.isGroup || PhoneUtils.extractNumber(from) != PhoneUtils.extractNumber(conv.conversationJid)) return@onMain
        // Status 1 shows online; otherwise the last activity time shows, when there is one.
        if (message.status == 1) {
            toolbar?.setOnlineStatus(ConversationToolBar.StatusState.ONLINE, -1)
        } else if (message.lastActivitiDate != null) {
            toolbar?.setOnlineStatus(ConversationToolBar.StatusState.LAST_VISIT, getString(R.string.last_seen_at, message.lastActivitiDate))
        }
    }

    /**
     * A message of this chat is shown at once and, the chat being on screen, marked seen.
     */
    override fun onMessageReceived(message: ZangiMessage) = onMain {
        if (message.chat != conversation?.conversationJid) return@onMain
        val messagesAdapter = adapter ?: return@onMain
        // A negative result means no row held the message, so it is added; otherwise its row was
        // updated in place.
        if (messagesAdapter.updateMessage(message) < 0) {
            messagesAdapter.addMessage(message)
        }
        if (message.isIncoming) {
            // An incoming message resets the typing display and marks the chat read.
            toolbar?.onTypingAction(0, null)
            markRead()
        }
    }

    override fun onMessageStatusChanged(message: ZangiMessage, status: String) = onMain {
        if (message.chat != conversation?.conversationJid) return@onMain
        adapter?.onMessageChanged(message)
    }

    override fun onError(error: String) = onMain {
        showToast(activity, error)
    }

    /**
     * A message changed its id (a thumbnail sent again in full): the row takes the new message.
     */
    override fun onDialogRequested(title: String?, message: String?, tag: String?) {
        if (message == null || tag == null) return
        // The new message is read from storage by the tag and swapped into the row on the main
        // thread; an unknown tag does nothing.
        MainApplication.mainExecutor.execute {
            val updated = ZangiEngine.getInstance().storageService.getMessageById(tag) ?: return@execute
            MainApplication.mainHandler.post { adapter?.replaceMessage(message, updated) }
        }
    }

    /**
     * A file transfer of a message got its id: the row follows its progress.
     */
    override fun onDialogRequestedWithId(title: String?, message: String?, tag: String?, id: Int) = onMain {
        adapter?.messageCache?.updateTransferId(message, tag, id)
    }

    override fun onMessageSent(isDelayed: Boolean, message: ZangiMessage?) = onMain {
        message?.let { adapter?.updateMessage(it) }
    }

    override fun onServiceResult(state: ChatMessageService.TransferState, progress: Int, messageId: String) = onMain {
        adapter?.updateVideoConvert(messageId, state, progress)
    }

    override fun onViewReset() = onMain {
        conversation?.conversationJid?.let { loadMessages(it) }
    }

    /**
     * The message was deleted for everyone: its row shows it deleted.
     */
    override fun onMessageDelivered(message: ZangiMessage) = onMain {
        adapter?.updateMessage(message)
    }

    override fun onMessageFailed(message: ZangiMessage, chat: String?) = onMain {
        adapter?.updateMessage(message)
    }

    /**
     * A message was stored or changed (sent, edited by its sender, its link preview read).
     */
    override fun onMessageRead(message: ZangiMessage) = onMain {
        if (message.chat != conversation?.conversationJid) return@onMain
        val messagesAdapter = adapter ?: return@onMain
        // A new row is added only for a message not already shown that is neither an edit notice
        // nor a delete notice.
        if (messagesAdapter.updateMessage(message) < 0 && message.msgType != ZangiMessage.MessageType.EDITE_MSG && message.msgType != ZangiMessage.MessageType.DELETE_MSG) {
            messagesAdapter.addMessage(message)
        }
    }

    override fun onTitleChanged(title: String) = onMain {
        toolbar?.conversationTitle = title
    }

    override fun onMessageDeleted(message: ZangiMessage) = onMain {
        adapter?.updateMessage(message)
    }

    /**
     * The group's members changed.
     */
    override fun onScreenClosed() = onMain {
        refreshTitle()
    }

    // Callers of the chat.

    fun deleteMessage(message: ZangiMessage, isFromImageBrowser: Boolean) {
        adapter?.deleteMessage(message, isFromImageBrowser)
    }

    /**
     * The forward that started from this chat is done: the selection it kept goes.
     */
    fun onForwardFinished(homeActivity: HomeActivity?) {
        ChatNavigator.isSelectionLocked = false
        adapter?.resetSelection()
        adapter?.notifyDataSetChanged()
    }

    /**
     * The chat is shown over a video call: the keyboard stays closed until asked for.
     */
    fun onShownInVideoCall() {
        ChatNavigator.openedFromVideoCall = true
        hideKeyboard()
        closePanel()
    }

    /**
     * Back from the media browser: deletes made there reload the list.
     */
    fun onGalleryResumed() {
        if (ChatNavigator.needsRefresh) {
            ChatNavigator.needsRefresh = false
            conversation?.conversationJid?.let { loadMessages(it) }
        }
    }

    /**
     * Back closes the search, then the selection, then the panel, then the chat. Returns whether
     * the chat handled it.
     */
    fun handleBackPress(activity: Activity?): Boolean {
        if (searchToolbar?.toolbarLayout?.visibility == View.VISIBLE) {
            closeSearch()
            return true
        }
        // A selection is cleared before the panel is closed.
        if (!adapter?.selectedMessages().isNullOrEmpty()) {
            ChatNavigator.isSelectionLocked = false
            adapter?.refreshSelection()
            adapter?.notifyDataSetChanged()
            return true
        }
        if (isPanelOpen()) {
            closePanel()
            return true
        }
        // Every path returns true, so the host never handles back itself while the chat is shown.
        closeConversation()
        return true
    }

    /**
     * Leaves the chat: its draft is kept, and a host that only held the chat is closed.
     */
    fun closeConversation() {
        saveDraft()
        sendTyping(false)
        input?.let { hideKeyboardForView(it) }
        val host = activity ?: return
        // The navigator's reference is dropped before the host or the fragment goes.
        ChatNavigator.setChatFragmentReference(null)
        // The share flag is reset before the host finishes; in any other host only this fragment
        // is removed.
        if (host is EmptyActivity || ChatNavigator.fromShare) {
            ChatNavigator.fromShare = false
            host.finish()
            return
        }
        // commitAllowingStateLoss lets the removal go through even after the activity saved its
        // state.
        host.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        // Registered again on each resume, so events and navigator calls go to this screen.
        ChatNavigator.setChatFragmentReference(WeakReference(this))
        ChatNavigator.getPresenter().setView(WeakReference<ChatViewListener>(this))
        // Typing updates arrive through this event; onPause removes the observer.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.UPDATE_ALL_CONVERSATIONS) { onTypingObject(it as? TypingObject) }
        onGalleryResumed()
        // Resuming marks the chat read, since markRead skips while the fragment is not resumed.
        markRead()
    }

    override fun onPause() {
        super.onPause()
        NotificationCenter.removeObserver(this)
        // Pausing keeps the draft and tells the peer typing stopped.
        saveDraft()
        sendTyping(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending runnables are removed, and an open recording is cancelled rather than sent.
        MainApplication.mainHandler.removeCallbacks(typingStopper)
        MainApplication.mainHandler.removeCallbacks(recordTicker)
        if (recordView != null) finishRecording(false)
        // The reference is cleared only if it still points here, so a newer chat screen keeps its
        // own.
        if (ChatNavigator.getChatFragmentReference()?.get() === this) {
            ChatNavigator.setChatFragmentReference(null)
        }
    }

    /**
     * Someone typing in this chat shows in the toolbar until the typing stops.
     */
    private fun onTypingObject(typing: TypingObject?) {
        val conv = conversation ?: return
        if (typing == null) return
        val jid = typing.jid ?: return
        // A typing event counts if its number or its full jid matches this chat.
        if (PhoneUtils.extractNumber(jid) != PhoneUtils.extractNumber(conv.conversationJid) && jid != conv.conversationJid) return
        toolbar?.setOnlineStatus(ConversationToolBar.StatusState.TYPING, -1, typing)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The adapter's selected messages, read through its selection manager.
     */
    private fun ConversationMessageAdapter.selectedMessages(): List<ZangiMessage> = getSelectionManager().getMessages()

    companion object {
        // Messages read from storage per page.
        private const val PAGE_SIZE = 40
        // 5 s without a keystroke ends typing.
        private const val TYPING_TIMEOUT = 5000L
        private const val RECORD_PERMISSION_REQUEST = 1012
        private const val GALLERY_REQUEST = 1013
        // The 6 dp spacing around the smile icon, in pixels.
        private val PADDING = com.zalrebex.zangi.dpToPx(6)
    }
}

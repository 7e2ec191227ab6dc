/*
 * Shows a list of per-conversation media cache usage and lets the user clear chosen media types
 * from it. Positions 0 and 1 are fixed rows: a footer with the summed size of every entry, and a
 * sub heading. Each later row is one ConversationSize taken from the sizes list. Tapping the
 * footer or a row opens the cache usage dialog; the chosen types are deleted on a worker thread
 * through the storage service, the stored sizes are saved and a CONVERSATION_CHANGED event is
 * posted. The fresh size list is then handed back to the adapter and to DataStorageActivity on the
 * UI thread.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.utils.AvatarInitialLoader
import com.zalrebex.zangi.utils.AlertView
import com.zalrebex.zangi.utils.DialogUtils
import kotlin.concurrent.thread

/**
 * The activity is used only to get back onto the UI thread after clearing and to push sizes to
 * DataStorageActivity; when it is null the list is not refreshed. The flag is passed unchanged to
 * every row view.
 */
class   CacheAdapter(
    _context: Context, private var activity: Activity?, conMap: HashMap<String, Conversation>, flag: Boolean?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var context: Context

    /**
     * View type ids returned by getItemViewType and matched again in createItemViewHolder and
     * bindItemViewHolder.
     */
    private val TYPE_FOOTER = 1
    private val TYPE_SUB = 2
    private val TYPE_CACHE = 3
    private var flag: Boolean? = false


    /**
     * Cache row at adapter position p shows entry p - 2 of this list.
     */
    private var sizes: List<ConversationSize>? = null
    /**
     * Keyed by the jid stored in a ConversationSize; used to swap that jid for the conversation's
     * own conversationJid before clearing.
     */
    private var conversations: HashMap<String, Conversation>? = null
    private var rootContext: Context

    /**
     * setConversations ignores a null map, so conversations then stays null until getConversations
     * creates an empty one.
     */
    init {
        rootContext = _context
        this.flag = flag
        context = rootContext
        setConversations(conMap)
        AvatarInitialLoader(rootContext, R.drawable.chat_default_avatar)

    }

    /**
     * getSizes creates an empty list when none is set, so the count comes from the sizes list.
     * With three sizes this gives 5 rows, and an empty list still shows the two fixed rows.
     */
    override fun getItemCount(): Int {
        var count = 0
        if (getSizes() != null) {
            count = getSizes()!!.size
        } else {
            count = getConversations()!!.size
        }

        // rows 0 and 1 are the footer and the sub view
        return count + 2
    }

    /**
     * Creates and keeps an empty map on first use, so callers never get null.
     */
    fun getConversations(): HashMap<String, Conversation>? {
        if (conversations == null) {
            conversations = HashMap()
        }
        return conversations
    }

    /**
     * Creates and keeps an empty list on first use, so callers never get null.
     */
    fun getSizes(): List<ConversationSize>? {
        if (sizes == null) {
            sizes = ArrayList()
        }
        return sizes
    }

    /**
     * Sums each media type across every entry into one ConversationSize for the dialog. The totals
     * are fixed when the footer is bound and are only refreshed when the footer is bound again.
     */
    private fun setupFooterClick(holder: FooterViewHolder) {
        var totalImageSize = 0L
        var totalVideosSize = 0L
        var totalFilesSize = 0L
        var totalVoiceSize = 0L

        for (item in getSizes()!!) {
            totalImageSize += item.imagesSize
            totalVideosSize += item.videosSize
            totalFilesSize += item.filesSize
            totalVoiceSize += item.voiceSize
        }

        val totalSize = ConversationSize(totalImageSize, totalVideosSize, totalFilesSize, totalVoiceSize)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DialogUtils.showCacheUsageDialog(
                    context,
                    totalSize,
                    AlertView.AlertType.CACHE_USAGE_MEDIA_TYPE,
                    object : AlertView.AlertListener {
                        override fun onListSelected(strList: MutableList<String>) {
                            // Deleting messages and saving sizes goes through storage, so it runs
                            // on a new thread rather than the UI thread. It walks the stored
                            // ConversationSize list, not the adapter's copy.
                            thread(start = true) {
                                for (size in ConversationSize.getList()) {
                                    // If the conversation is not in the map, the stored jid of
                                    // this size is used instead.
                                    val conversation = getConversations()?.get(size.jid)
                                    val jid = conversation?.conversationJid ?: size.jid
                                    // Each selected label is compared with the localized strings.
                                    // A label that matches none of them clears nothing, and a
                                    // repeated label clears the same type again.
                                    for (item in strList) {
                                        if (item == context.getString(R.string.photos)) {
                                            size.imagesSize = 0
                                            // Photos, videos, files and voice map to these
                                            // message types. Both clearing paths must
                                            // use the same pairs.
                                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_IMAGE)
                                        } else if (item == context.getString(R.string.videos)) {
                                            size.videosSize = 0
                                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_VIDEO)
                                        } else if (item == context.getString(R.string.files)) {
                                            size.filesSize = 0
                                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_FILE)
                                        } else if (item == context.getString(R.string.voice)) {
                                            size.voiceSize = 0
                                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_VOICE)
                                        }
                                    }
                                    // Saves the zeroed counters for this entry before the
                                    // conversation is looked up and the change event is posted.
                                    ConversationSize.updateConversationSize(size)
                                    // If storage has no conversation for this jid, one is fetched
                                    // or created and passed to the contact repository before
                                    // listeners are told of the change.
                                    if (ZangiEngine.getInstance().storageService.getConversation(jid) == null) {
                                        openConversation(jid!!)
                                    }
                                    notifyConversationChanged(jid!!)
                                }

                                // Reloaded after every entry is processed, so the UI receives the
                                // saved values. setSizes calls notifyDataSetChanged, which is why
                                // it runs inside runOnUiThread.
                                val sizes = ConversationSize.getList()

                                activity?.runOnUiThread{
                                    setSizes(sizes)
                                     if (activity is DataStorageActivity) {
                                        (activity as DataStorageActivity).setCaches(getSizes())
                                    }
                                }
                            }
                        }

                        override fun onItemSelected(itemStr: String) {
                        }
                    }
                )
            }
        })
    }

    /**
     * Position 0 gives the footer, 1 the sub heading, and 2 or more a cache row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TYPE_FOOTER
        } else if (position == 1) {
            return TYPE_SUB
        } else {
            return TYPE_CACHE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemViewHolder(holder, position)
    }

    /**
     * The casts hold because createItemViewHolder builds the matching holder class for each view
     * type.
     */
    private fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.getItemViewType()) {
            TYPE_FOOTER -> {
                bindFooter(holder as FooterViewHolder)
            }
            TYPE_SUB -> {
                bindSubView(holder as SubTextViewHolder)
            }
            else -> {
                bindCacheItem(holder as CacheViewHolder, position)
            }
        }
    }


    private fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_FOOTER) {
            return createFooterViewHolder(parent)
        } else if (viewType == TYPE_SUB) {
            return createSubViewHolder(parent)
        } else {
            return createCacheViewHolder(parent)
        }
    }

    /**
     * The views are built in code from the adapter context and flag; parent is not used to inflate
     * them.
     */
    private fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val v = FooterView(context, flag)
        return FooterViewHolder(v)
    }

    private fun createSubViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val v = SubView(context, flag)
        return SubTextViewHolder(v)
    }

    private fun createCacheViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val v = CacheItemView(context, flag)
        // The holder receives the adapter's conversation map itself, from getConversations.
        return CacheViewHolder(v, getConversations())
    }

    fun getContext(): Context {
        return rootContext
    }

    /**
     * getSizes never returns null, so an empty list still formats a total of zero. The click
     * listener is set again on every bind so the dialog totals match the current sizes.
     */
    private fun bindFooter(holder: FooterViewHolder) {
        var sizeStr = ""
        if (getSizes() != null) {
            var totalSize = 0L
            for (size in getSizes()!!) {
                totalSize += size.total
            }
            sizeStr = PhoneUtils.formatFileSize(totalSize)
        }
        setupFooterClick(holder)
        holder.bindValue(sizeStr)
    }

    private fun bindSubView(holder: SubTextViewHolder) {
        val currStr = context.resources.getString(R.string.indicator_messages)
        holder.setText(currStr)
    }

    private fun setItemClick(holder: CacheViewHolder, size: ConversationSize) {
        holder.itemView.setOnClickListener(CacheItemClickListener(size))
    }

    /**
     * Captures one entry. The jid is resolved the same way as in the footer path: conversationJid
     * when the map has the conversation, otherwise the entry's stored jid.
     */
    inner class CacheItemClickListener(val size: ConversationSize) : View.OnClickListener {
        override fun onClick(v: View?) {
            val conversation = getConversations()?.get(size.jid)
            val jid = conversation?.conversationJid ?: size.jid
            DialogUtils.showCacheUsageDialog(
                context,
                size,
                AlertView.AlertType.CACHE_USAGE_MEDIA_TYPE,
                MediaTypeCallback(jid)
            )
        }

        inner class MediaTypeCallback(val jid: String?) : AlertView.AlertListener {
            override fun onListSelected(strList: MutableList<String>) {
                // Clearing runs off the UI thread, like the footer path.
                thread(start = true) {
                    ClearMediaTask(strList).clearSelectedMedia()
                }
            }

            override fun onItemSelected(itemStr: String) {
            }

            /**
             * Clears the selected types for this one entry. Unlike the footer path, it looks up
             * and opens the conversation before saving the zeroed sizes.
             */
            inner class ClearMediaTask(val selected: MutableList<String>) {
                fun clearSelectedMedia() {
                    for (item in selected) {
                        if (item == context.getString(R.string.photos)) {
                            size.imagesSize = 0
                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_IMAGE)
                        } else if (item == context.getString(R.string.videos)) {
                            size.videosSize = 0
                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_VIDEO)
                        } else if (item == context.getString(R.string.files)) {
                            size.filesSize = 0
                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_FILE)
                        } else if (item == context.getString(R.string.voice)) {
                            size.voiceSize = 0
                            clearMedia(jid!!, ZangiMessage.MESSAGE_TYPE_VOICE)
                        }
                    }
                    if (ZangiEngine.getInstance().storageService.getConversation(jid) == null) {
                        openConversation(jid!!)
                    }
                    ConversationSize.updateConversationSize(size)
                    notifyConversationChanged(jid!!)
                    // With a null activity the sizes are still saved and the event is posted, but
                    // the list is not reloaded.
                    activity?.runOnUiThread(UpdateUiRunnable())
                }

                inner class UpdateUiRunnable: Runnable{
                    override fun run() {
                        // setSizes only notifies when the new list is non-empty; the explicit
                        // notifyDataSetChanged below also redraws when it is empty.
                        setSizes(ConversationSize.getList())
                        notifyDataSetChanged()
                        if (activity is DataStorageActivity) {
                            (activity as DataStorageActivity).setCaches(getSizes())
                        }
                    }

                }
            }
        }
    }

    fun getActivity(): Activity? {
        return activity
    }


    /**
     * A null map leaves the current map in place.
     */
    fun setConversations(conversationMap: HashMap<String, Conversation>?) {
        if (conversationMap != null) {
            conversations = conversationMap
        }
    }

    /**
     * A null argument keeps the current list. The adapter redraws only when the resulting list has
     * at least one entry.
     */
    fun setSizes(newSizes: List<ConversationSize>?) {
        if (newSizes != null) {
            sizes = newSizes
        }
        if (sizes!!.size > 0) {
            notifyDataSetChanged()
        }
    }

    /**
     * Fetches or creates the stored conversation for the jid and passes it to the shared contact
     * repository.
     */
    private fun openConversation(jid: String) {
        val engine = ZangiEngine.getInstance()
        val conversationByChat = engine.storageService.getOrCreateConversation(jid)
        BaseScreenFragment.getContactRepository().updateConversation(conversationByChat)
    }

    /**
     * A null jid clears that message type in every chat. Otherwise only the ids of that chat and
     * type are fetched, and each is deleted with the flag set to true.
     */
    private fun clearMedia(jid: String?, type: Int) {
        if (jid == null) {
            clearAllMediaOfType(type)
        } else {
            val zangiStorage = ZangiEngine.getInstance().storageService
            val jids = zangiStorage.getMessageIdsByChatAndType(jid, type)

            for (item in jids) {
                ZangiEngine.getInstance().storageService.deleteNonGifMessage(item, true)
            }
        }
    }

    /**
     * Position 2 maps to sizes[0], position 3 to sizes[1], matching the two fixed rows counted in
     * getItemCount.
     */
    private fun bindCacheItem(holder: CacheViewHolder, position: Int) {
        val size = getSizes()!!.get(position - 2)
        setItemClick(holder, size)
        holder.bindCacheSize(context, size)
    }

    /**
     * The Intent carries only the jid extra for event bus listeners; it is never started.
     */
    private fun notifyConversationChanged(jid: String) {
        val i = Intent()
        i.putExtra("com.atomcall.atom.c_jid", jid)
        NotificationCenter.eventBus.post(NotificationCenter.EventType.CONVERSATION_CHANGED, i)
    }

    /**
     * Deletes every message of the given type in all chats, through the same call the per-chat
     * path uses.
     */
    private fun clearAllMediaOfType(type: Int) {
        val jids = ZangiEngine.getInstance().storageService.getMessageIdsByType(type)

        for (jid in jids) {
            ZangiEngine.getInstance().storageService.deleteNonGifMessage(jid, true)
        }
    }

}

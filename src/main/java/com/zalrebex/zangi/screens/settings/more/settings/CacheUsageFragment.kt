/*
 * Shows how much cache each conversation uses, as a list backed by CacheAdapter, or shows an
 * empty-state text when there are no sizes. Callers may pass in conversations and sizes through
 * the setters before or after the view is created. Before creation the values are only stored;
 * after creation they are also forwarded to the adapter. onCreateView fills in whatever is still
 * missing from ConversationSize.getList() and the storage service, builds CacheFragmentUi and
 * connects its recycler view to the adapter. onResume sets the activity title.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.CacheAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.SimpleTextView

class CacheUsageFragment : BaseScreenFragment() {
    /**
     * Keyed by jid; onCreateView fills it with one storage lookup per size entry.
     */
    private var conversations: HashMap<String, Conversation>? = null
    private var cacheUi: CacheFragmentUi? = null
    private var adapter: CacheAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var emptyCacheInfo: SimpleTextView? = null
    /**
     * Read from LayoutDirectionManager in onCreateView and handed to the adapter; it stays false
     * until then.
     */
    private var rtl: Boolean? = false
    private var conversationSizes: List<ConversationSize>? = null

    /**
     * Nothing in this class makes the list visible again, so the empty state stays until the view
     * is rebuilt.
     */
    fun showEmptyCacheInfo() {
        recyclerView?.visibility = View.GONE
        emptyCacheInfo?.visibility = View.VISIBLE
    }

    /**
     * Before onCreateView the adapter is null, so the map is only stored, and onCreateView then
     * uses it instead of building its own.
     */
    fun setConversations(conv: HashMap<String, Conversation>?) {
        this.conversations = conv
        adapter?.setConversations(conversations)
    }

    /**
     * When the adapter exists, the sizes are pushed to it, and an empty list switches to the
     * empty-state text while a non-empty one refreshes the rows.
     */
    fun setConversationSizes(conv: List<ConversationSize>?) {
        this.conversationSizes = conv
        adapter?.let {
            it.setSizes(conversationSizes)
            if ( conversationSizes!!.size==0) {
            showEmptyCacheInfo()
        } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment may have no context at this point, and in that case the application's main
        // context is used for the UI and the adapter.
        val context = context
        // When conversations was not supplied, it is built from conversationSizes, which are
        // loaded here if they were not set either.
        if (conversations == null) {
            conversations = HashMap()
            if (conversationSizes == null) conversationSizes = ConversationSize.getList()
            for (con in conversationSizes!!) {
                // For example, sizes for two jids give a map with two entries, each holding the
                // conversation fetched from storage for that jid.
                if (conversations != null) conversations!!.put(con.jid, ZangiEngine.getInstance().getStorageService().getConversation(con.jid))
            }
        }


        if (context != null) {
            rtl = LayoutDirectionManager.isRtl()
            cacheUi = CacheFragmentUi(context)
            adapter = CacheAdapter(context, activity, conversations!!, rtl)
        } else {
            rtl = LayoutDirectionManager.isRtl()
            val appCon = MainApplication.getMainContext()
            cacheUi = CacheFragmentUi(appCon)
            adapter = CacheAdapter(MainApplication.getMainContext(), activity, conversations!!, rtl)
        }
        recyclerView = cacheUi?.recyclerView
        emptyCacheInfo=cacheUi?.emptyCacheInfo
        recyclerView?.adapter = adapter
        // The sizes can only be null here if conversations was supplied without sizes; the run
        // branch then loads them.
        conversationSizes?.let {
            if (it.size == 0) {
                showEmptyCacheInfo()
            } else {
                adapter!!.setSizes(it)
            }
        } ?: run {
            // setConversationSizes already gives the sizes to the adapter and chooses between the
            // empty state and a refresh; the lines that follow make the same choice again.
            setConversationSizes(ConversationSize.getList())
            if (conversationSizes!!.size == 0) {
                showEmptyCacheInfo()
            } else {
                adapter!!.setSizes(conversationSizes)
            }
        }
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        return cacheUi
    }

    override fun onResume() {
        super.onResume()
        // Setting the title on every resume restores it when the screen comes back to the front.
        activity!!.setTitle(R.string.cache_usage)
    }
}

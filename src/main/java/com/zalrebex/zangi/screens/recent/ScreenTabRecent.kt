/*
 * Builds the list view and adapter in onCreateView, then reloads the whole history on an
 * UPDATE_RECENT_ITEM notice, on the update broadcast and after a delete. Each load sets the
 * loading flag and the spinner, reads the recents on the app executor, and posts the result back
 * to the main thread. The result is shown there only if the view still exists. The typed query is
 * kept in searchText so that each reload passes it along with the new list. The observer and
 * receiver registered in onCreateView are removed in onDestroyView, so the two methods must stay
 * paired.
 */
package com.zalrebex.zangi.screens.recent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.adapter.RecentGroupAdapter
import com.zalrebex.zangi.calls.CallLauncher
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DialogUtils

/**
 * The recent tab: the call history grouped by number and day. A tap calls the number back, the
 * info button opens its contact info, a long press offers to delete the number's calls.
 */
class ScreenTabRecent : BaseScreenFragment(), RecentTabContract, RecentGroupAdapter.OnRecentItemListener {

    /**
     * Set in onCreateView and cleared in onDestroyView. A null here is how a late load result
     * learns that the screen is gone.
     */
    private var view: ScreenTabRecentView? = null
    private var adapter: RecentGroupAdapter? = null
    /**
     * True from the start of a load until its result is posted; isListLoaded and isLoading report
     * it.
     */
    private var loading = false
    /**
     * The latest query typed, handed to setRecents on every reload.
     */
    private var searchText = ""

    /**
     * Any broadcast that matches the filter registered in onCreateView triggers a full reload; the
     * intent's contents are not read.
     */
    private val recentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadRecents()
        }
    }

    init {
        setCurrentScreen(ScreenName.TAB_RECENT_T)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, the fragment's onCreateOptionsMenu, which builds the search item,
        // would not be called.
        setHasOptionsMenu(true)
        val root = ScreenTabRecentView(inflater.context)
        view = root
        val recentAdapter = RecentGroupAdapter(inflater.context)
        recentAdapter.listener = this
        adapter = recentAdapter
        root.recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        root.recyclerView.adapter = recentAdapter
        // Both registrations are undone in onDestroyView, so a recreated view does not leave an
        // older observer or receiver behind.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.UPDATE_RECENT_ITEM) { loadRecents() }
        activity?.registerReceiver(recentReceiver, IntentFilter("com.atomcall.atom.UPDATE_RECENT_LIST_UI_KEY"))
        loadRecents()
        return root
    }

    /**
     * The search item, as the chat list has it: each change of the text filters the list in the
     * adapter, which keeps the text for the lists loaded after it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.shared_media_menu, menu)
        val searchView = menu.findItem(R.id.search).actionView as SearchView
        // Lets the expanded search field take the full toolbar width instead of the default
        // maximum.
        searchView.maxWidth = Int.MAX_VALUE
        val searchInput = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        searchInput.setTextColor(ContextCompat.getColor(searchView.context, R.color.color_white))
        searchInput.setHintTextColor(ContextCompat.getColor(searchView.context, R.color.search_view_text_color))
        searchInput.setHint(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                // A null text counts as empty and is passed to the filter as the empty string.
                searchText = newText ?: ""
                adapter?.filter?.filter(searchText)
                // Returning false leaves the default handling of the query in place.
                return false
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
        activity?.unregisterReceiver(recentReceiver)
        view = null
    }

    /**
     * Reads the grouped history off the main thread and shows it.
     */
    fun loadRecents() {
        // Marks loading before the background work starts, so isListLoaded reads false until the
        // result is posted.
        showProgress(true)
        MainApplication.getExecutor().execute {
            // This read runs on the executor thread, so it does not block the UI.
            val recents = NotificationHelper.getInstance().recentService.getRecents(false)
            MainApplication.mainHandler.post {
                showProgress(false)
                // The spinner is reset first, even when the view was destroyed during the read. In
                // that case the result is dropped.
                if (view != null) setRecents(recents, searchText)
            }
        }
    }

    /**
     * True only once a load has finished and the adapter holds at least one item.
     */
    fun isListLoaded(): Boolean = !loading && hasRecents()

    /**
     * Scrolls a list that is not at its top back to the top; false when it already is there.
     */
    fun scrollToTop(): Boolean {
        val manager = view?.recyclerView?.layoutManager as? LinearLayoutManager ?: return false
        // Position 0 fully visible counts as already at the top. So does -1, which is returned
        // when no item is fully visible, for example on an empty list.
        if (manager.findFirstCompletelyVisibleItemPosition() <= 0) return false
        view?.recyclerView?.smoothScrollToPosition(0)
        return true
    }

    override fun setRecents(recentConversations: List<RecentConversation>, searchText: String) {
        // Stores the query so that the next reload keeps filtering with it.
        this.searchText = searchText
        // filterRecents with false returns the list unchanged, so the adapter gets every group.
        adapter?.updateGroups(filterRecents(recentConversations, searchText, false))
        // The empty layout follows the list as loaded, not the search. With calls present it stays
        // hidden even when the query matches none of them.
        view?.noRecentLayout?.visibility = if (recentConversations.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun clearList() {
        adapter?.updateGroups(ArrayList())
        view?.noRecentLayout?.visibility = View.VISIBLE
    }

    /**
     * Counts the adapter's items. Before an adapter exists this is 0, so the result is false.
     */
    override fun hasRecents(): Boolean = (adapter?.itemCount ?: 0) > 0

    /**
     * The search runs in the adapter's filter, which keeps the text; the calls carry no media
     * kind, so there are no video calls to keep apart.
     */
    override fun filterRecents(recentList: List<RecentConversation>, searchText: String, showOnlyCallVideo: Boolean): List<RecentConversation> {
        // With showOnlyCallVideo true an empty list comes back. Otherwise the input list itself
        // comes back, and searchText goes unused.
        return if (showOnlyCallVideo) ArrayList() else recentList
    }

    override fun isLoading(): Boolean = loading

    override fun showProgress(show: Boolean) {
        loading = show
        // The spinner appears only while loading and while the list is still empty. A reload over
        // groups already shown keeps them visible without it.
        view?.progressLayout?.visibility = if (show && !hasRecents()) View.VISIBLE else View.GONE
    }

    override fun onGroupsUpdated(zangiRecentGroups: List<RecentConversation>, isFullLoaded: Boolean) {
        view?.noRecentLayout?.visibility = if (zangiRecentGroups.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onRecentGroupClick(zangiRecentGroup: RecentConversation?) {
        // The group's title is used as the number to dial. A null group or a null title does
        // nothing.
        val number = zangiRecentGroup?.title ?: return
        CallLauncher.makeCall(activity, number, "")
    }

    override fun onInfoClick(position: Int) {
        val group = adapter?.getItem(position) ?: return
        // The lookup uses the title with every plus sign removed; for example, +15550100 becomes
        // 15550100.
        val contact = ContactsManager.getContactByNumber(group.title?.replace("+", ""))
        // The shared ContactsManager state is filled in before the start call. The flag passed to
        // that call is true when no contact matched the number.
        ContactsManager.currentContact = contact
        ContactsManager.currentContactExtId = contact?.extId
        ContactsManager.openedFromChat = false
        ContactsManager.setContactInfoParams(group.title)
        AbstractZangiActivity.startContactInfoACtivity(context, contact == null)
    }

    override fun onItemLongClick(position: Int) {
        val group = adapter?.getItem(position) ?: return
        val number = group.title ?: return
        val builder = DialogUtils.createBuilder(activity)
        builder.setMessage(R.string.delete_recent)
        builder.setPositiveButton(getString(R.string.delete).toUpperCase()) { _, _ ->
            // The calls are stored under the number normalized as it was when they were added.
            NotificationHelper.getInstance().recentService.removeRecent(PhoneUtils.normalizeNumber(number, PhoneUtils.getCountryCode(), true) ?: number)
            // The removal runs before this reload, so the new read no longer holds the number. If
            // normalizing gave null, the raw title was used as the key instead.
            loadRecents()
        }
        // Cancel has no listener, so it only closes the dialog.
        builder.setNegativeButton(getString(R.string.cancel).toUpperCase(), null)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}

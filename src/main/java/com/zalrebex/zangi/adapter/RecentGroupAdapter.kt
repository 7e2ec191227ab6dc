/*
 * Shows a list of recent call conversations in a RecyclerView, lets the user filter it by text,
 * and passes clicks and long presses to a listener. updateGroups stores the caller's list as the
 * unfiltered source and a copy as the shown list, then runs RecentFilter again with the last
 * query. The filter's publishResults swaps the shown list for the matches and redraws everything.
 * Binding, counting and filtering all use one lock object around the two lists. Clicks are
 * debounced and may go through a permission check before the listener is called.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.content.Context
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.recent.RecentItemView
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.ViewUtils
import java.util.Locale
import org.jsoup.helper.StringUtil

class RecentGroupAdapter(private val context: Context) : RecyclerView.Adapter<RecentGroupAdapter.RecentViewHolder>(), Filterable {
    /**
     * Rows currently shown, which may be a filtered subset; binding, clicks and removal index into
     * this list.
     */
    private var recentGroups = ArrayList<RecentConversation>()
    /**
     * Unfiltered source list, kept as the same reference the caller passed to updateGroups;
     * filtering always reads from here.
     */
    private var recentGroupList: List<RecentConversation> = ArrayList()
    /**
     * Guards swaps and reads of recentGroups and recentGroupList between the filter's background
     * thread and the UI thread.
     */
    private val lock = Any()
    /**
     * Colors are resolved once in init so binding does not look up resources for every row.
     */
    private var missedColor: Int = 0
    private var outgoingColor: Int = 0
    private var outCallTextColor: Int = 0

    var listener: OnRecentItemListener? = null

    /**
     * Last query that finished filtering; stays null until the first filter pass, and updateGroups
     * filters again with it.
     */
    private var searchText: String? = null

    /**
     * elapsedRealtime of the last accepted click, used by handleItemClick to drop clicks that come
     * too close together.
     */
    private var lastClickTime: Long = 0

    init {
        initColors()
    }

    /**
     * Caches the row's child views so binding does not look them up each time. networkNameObserver
     * holds the LiveData observer attached during the last bind, so the next bind of this recycled
     * holder can detach it.
     */
    class RecentViewHolder(itemView: RecentItemView) : RecyclerView.ViewHolder(itemView) {
        val displayNumberView: TextView
        val dateView: TextView
        val callCountView: TextView
        val infoImageView: ImageView
        val avatarView: AvatarImageView
        var networkNameObserver: Observer<String>? = null
        init {
            itemView.recentInfoLayout
            displayNumberView = itemView.tvDisplayNumber
            dateView = itemView.recentDate
            callCountView = itemView.tvRecentCallCount
            infoImageView = itemView.recentInfoImg
            avatarView = itemView.avatarImg
        }
    }

    fun getContext():Context {
        return context
    }

    /**
     * Returns a new RecentFilter on each call, and updateGroups reads it through the filter
     * property; all instances share the adapter's lists and searchText.
     */
    override fun getFilter(): Filter {
        return RecentFilter()
    }

    /**
     * Out-of-range positions, such as -1 for a holder no longer in the list, give null instead of
     * throwing.
     */
    fun getItem(position: Int): RecentConversation? {
        return synchronized(lock) { if (position < recentGroups.size && position >= 0) recentGroups[position] else null }
    }

    override fun getItemCount(): Int {
        return synchronized(lock) { recentGroups.size }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        return RecentViewHolder(RecentItemView(parent.context))
    }

    @SuppressLint("SetTextI18n")
    private fun bindItem(holder: RecentViewHolder, position: Int) {
        synchronized(lock) {
            val pos = holder.adapterPosition
            // The holder may be recycled from another conversation; without this, the old observer
            // would keep overwriting this row's label with another row's network name.
            holder.networkNameObserver?.let { UserSettings.networkStateHolder.getNetworkName().removeObserver(it) }
            holder.networkNameObserver = null
            val recentGroup = recentGroups[position]
            ViewUtils.enableMarquee(holder.displayNumberView)
            holder.dateView.text = recentGroup.name

            // Stays empty for call types not handled below; in that case the text color and icon
            // keep whatever an earlier bind set on this holder.
            var callTypeStr = ""
            when (recentGroup.type) {
                CallType.MISSED -> {
                    callTypeStr = context.resources.getString(R.string.status_missed)
                    holder.callCountView.setTextColor(missedColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missing, 0, 0, 0)
                }
                CallType.OUTGOING -> {
                    callTypeStr = context.resources.getString(R.string.status_outgoing)
                    holder.callCountView.setTextColor(outgoingColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
                }
                CallType.INCOMING -> {
                    callTypeStr = context.resources.getString(R.string.status_incoming)
                    // Incoming shares outgoingColor with outgoing; only the icon differs.
                    holder.callCountView.setTextColor(outgoingColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming, 0, 0, 0)
                }
                CallType.CALL_OUT -> {
                    // If the row belongs to the current virtual network, its live network name is
                    // used, or the out_call string when that is null. Otherwise the row's
                    // avatarUrl is used when non-empty, else out_call.
                    callTypeStr = if (UserSettings.networkStateHolder.virtualNetwork.value != null && UserSettings.networkStateHolder.virtualNetwork.value!!.networkId == recentGroup.networkId) {
                        UserSettings.networkStateHolder.getNetworkName().value ?: context.resources.getString(R.string.out_call)
                    } else {
                        if (!TextUtils.isEmpty(recentGroup.avatarUrl)) recentGroup.avatarUrl else context.resources.getString(R.string.out_call)
                    }
                    holder.callCountView.setTextColor(outCallTextColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
                    val currentContext = holder.callCountView.context
                    // The observer is attached only when the view's context is an
                    // AppCompatActivity, which is the lifecycle owner. It also needs the row's
                    // network to be the current virtual network with an id above 0. Any observer
                    // from an earlier bind of this holder is removed first.
                    if (currentContext is AppCompatActivity && UserSettings.networkStateHolder.virtualNetwork.value != null
                            && UserSettings.networkStateHolder.run { virtualNetwork.value!! }.networkId == recentGroup.networkId && recentGroup.networkId > 0) {
                        // Refresh the out-call label whenever the network's out-call text changes
                        val networkNameObserver = Observer<String> { s ->
                            var outValue = s
                            // An empty emitted name falls back to the row's avatarUrl, or to
                            // out_call when that is empty.
                            if (TextUtils.isEmpty(outValue)) {
                                outValue = if (recentGroup.networkId > 0 && !TextUtils.isEmpty(recentGroup.avatarUrl)) recentGroup.avatarUrl else context.resources.getString(R.string.out_call)
                            }
                            // The observer writes callCountView itself, so each later name change
                            // replaces the label that bindItem set below.
                            callTypeStr = outValue!!
                            if (recentGroup.count > 1) {
                                holder.callCountView.text = callTypeStr + String.format(Locale.getDefault(), " (%d)", recentGroup.count)
                            } else {
                                holder.callCountView.text = callTypeStr
                            }
                        }
                        // Kept on the holder so the next bind can remove it from the LiveData.
                        holder.networkNameObserver = networkNameObserver
                        UserSettings.networkStateHolder.getNetworkName().observe(currentContext, networkNameObserver)
                    }
                }
                else -> {
                }
            }
            // A count above 1 adds a suffix. For example, a missed row with count 3 shows the
            // missed label followed by " (3)". A count of 1 shows the label alone.
            if (recentGroup.count > 1) {
                holder.callCountView.text = callTypeStr + String.format(Locale.getDefault(), " (%d)", recentGroup.count)
            } else {
                holder.callCountView.text = callTypeStr
            }
            // Rows with a non-empty displayEmail are matched by email; other rows are matched by
            // title with every "+" removed, e.g. "+37455123" becomes "37455123".
            var contact: ZangiContact? = null
            if (recentGroup.displayEmail != null && recentGroup.displayEmail != "")
                contact = ZangiEngine.getInstance().contactService.contactCache.findContactByNumbers(null, recentGroup.displayEmail)
            else
                contact = ZangiEngine.getInstance().contactService.contactCache.findContactByNumbers(recentGroup.title.replace("+", ""), null)
            // Avatar key: the contact's pp suffix when present, otherwise the title without "+".
            var ppUri: String?
            var displayNumberName: String? = null
            if (contact != null) {
                displayNumberName = contact.displayName
                ppUri = contact.getPpUriSuffix()
                if (ppUri == null || ppUri.isEmpty()) {
                    var ppUriString = recentGroup.title
                    ppUriString = ppUriString.replace("+", "")
                    ppUri = ppUriString
                }
            } else {
                var ppUriString = recentGroup.title
                ppUriString = ppUriString.replace("+", "")
                ppUri = ppUriString
                // With no contact, the profile is looked up by the raw title. When none exists, a
                // Profile keyed by the stripped number is cached under the raw title, which is the
                // same key the filter's profile lookup uses.
                var profile = ZangiEngine.getInstance().profileService.getProfile(recentGroup.title)
                if (profile == null) {
                    profile = Profile(ppUri)
                    ZangiEngine.getInstance().profileService.cacheProfile(recentGroup.title, profile)
                }

                displayNumberName = ProfileServiceImpl.getDisplayNameOrDefault(profile, recentGroup.title)
                // For email rows, a name that is all digits once "+" is removed, with no profile
                // displayName, is replaced by the email. For example, "+37455" becomes "37455",
                // which is numeric, so the email is shown.
                if (recentGroup.displayEmail != null && recentGroup.displayEmail != "") {
                    if (StringUtil.isNumeric(displayNumberName?.replace("+", "")) && TextUtils.isEmpty(profile?.displayName))
                        displayNumberName = recentGroup.displayEmail
                }
            }
            // A contact's extId takes precedence over ppUri for the avatar.
            if (contact != null) {
                holder.avatarView.loadAvatar(contact.extId)
            } else {
                if (ppUri != null && !ppUri.isEmpty()) {
                    holder.avatarView.loadAvatar(ppUri)
                }
            }
            holder.displayNumberView.text = ScreenUtils.getShortName(displayNumberName)

            // The long click and the click handlers read adapterPosition when they fire.
            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    if (listener != null) {
                        listener!!.onItemLongClick(holder.adapterPosition)
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true
                }
            })

            // The row and the info image share handleItemClick, which tells them apart by the
            // clicked view's id.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleItemClick(v, holder.adapterPosition)
                }
            })
            holder.infoImageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleItemClick(v, holder.adapterPosition)
                }
            })
        }
    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * Returns the indexes, within the shown list, of rows whose normalized title equals
     * displayNumber. The argument must already be normalized the same way, with the default
     * region, to match. Rows whose title normalizes to empty are skipped.
     */
    fun findPositionsByNumber(displayNumber: String): List<Int> {
        val ret = ArrayList<Int>()

        synchronized(lock) {
            val size = recentGroups.size

            for (i in 0 until size) {
                val recentZangiGroup = recentGroups[i]
                val title = recentZangiGroup.title
                var normalizedTitle = PhoneUtils.normalizeNumber(title, PhoneUtils.getDefaultRegion(), true)

                if (TextUtils.isEmpty(normalizedTitle)) {
                    continue
                }
                if (normalizedTitle == displayNumber) {
                    ret.add(i)
                }
            }
        }

        return ret
    }

    /**
     * An inner class, so that it reads and writes the adapter's lists and searchText directly.
     */
    inner class RecentFilter : Filter() {

        /**
         * Android's Filter calls this on a worker thread; the list it builds is handed to
         * publishResults on the UI thread.
         */
        override fun performFiltering(filterValue: CharSequence?): FilterResults {
            // Filter passes null for no query, which is the same as an empty one.
            var filterValue: CharSequence = filterValue ?: ""

            // The raw query is kept so it can be stored in searchText after filtering.
            val query = filterValue.toString()
            filterValue = filterValue.toString()
            val newList = ArrayList<RecentConversation>()

            // An empty query returns a copy of the full source list without taking the lock.
            if (filterValue == "") {
                this@RecentGroupAdapter.searchText = query
                val results = FilterResults()
                results.values = ArrayList(recentGroupList)
                results.count = recentGroupList.size
                return results
            }

            // Held while iterating so that updateGroups cannot swap recentGroupList in the middle
            // of the loop.
            synchronized(lock) {
                // Each row is tested in order against its title, its title with a leading "0" or
                // "+" dropped from the query, its email, its contact's name, and finally its
                // profile's display, first and last names. The first match adds the row, and all
                // tests ignore case using the default locale.
                for (item in recentGroupList) {
                    // A row with neither a title nor an email can never match, so it is skipped.
                    if (item.title == null && item.displayEmail == null)
                        continue

                    // Title matches apply only to rows without an email. For example, with query
                    // "077" and title "37477123" this test fails, but the next one matches "77".
                    // Most tests also need searchText to be non-null, which holds once any filter
                    // pass has finished.
                    if (searchText != null && item.title.toLowerCase().contains(filterValue.toLowerCase())
                            && (item.displayEmail == null || item.displayEmail == "")) {
                        newList.add(item)
                    } else if ((filterValue.startsWith("0") || filterValue.startsWith("+"))
                                    && (item.displayEmail == null || item.displayEmail == "")
                                    && searchText != null && item.title.toLowerCase().contains(filterValue.substring(1).toLowerCase())) {
                        // A leading "0" or "+" is dropped before matching the number
                        newList.add(item)
                    } else if (searchText != null && item.displayEmail != null && item.displayEmail.toLowerCase().contains(filterValue.toLowerCase())) {
                        newList.add(item)
                    } else {
                        // The contact is found the same way bindItem finds it, with the title
                        // stripped of "+" plus the email.
                        val contact = ZangiEngine.getInstance().contactService.contactCache.findContactByNumbers(item.title.replace("+", ""), item.displayEmail)
                        if (contact?.name?.toLowerCase()?.contains(filterValue.toLowerCase()) == true) {
                            newList.add(item)
                        } else {
                            // Profiles are keyed by the raw title, matching what bindItem caches.
                            val profile = ZangiEngine.getInstance().profileService.getProfile(item.title)
                            if (profile != null) {
                                val displayNumberName = profile.displayName
                                val firstName = profile.firstName
                                val lastName = profile.lastName

                                if (searchText != null &&
                                        ((displayNumberName != null && displayNumberName.toLowerCase().contains(filterValue.toLowerCase())) ||
                                                (firstName != null && firstName.toLowerCase().contains(filterValue.toLowerCase())) ||
                                                (lastName != null && lastName.toLowerCase().contains(filterValue.toLowerCase())))) {
                                    newList.add(item)
                                }
                            }
                        }
                    }
                }
            }
            // Stored after the loop so that the next updateGroups filters again with this query.
            this@RecentGroupAdapter.searchText = query
            val results = FilterResults()
            results.values = newList
            results.count = newList.size
            return results
        }

        /**
         * A null or wrongly typed value becomes an empty list in replaceGroups. The full redraw is
         * needed because the shown list may have changed in any way.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            replaceGroups(results.values as? ArrayList<RecentConversation>)
            notifyDataSetChanged()
        }
    }

    /**
     * Holds both the adapter monitor and the lock. The copy lets removeGroupAt change the shown
     * list without touching the caller's list. Filtering runs asynchronously, so the unfiltered
     * copy is shown until publishResults applies the last query. The listener gets the full list
     * right away, with isFullLoaded set to true.
     */
    @Synchronized
    fun updateGroups(zangiRecentGroups: List<RecentConversation>) {
        synchronized(lock) {
            recentGroups = ArrayList(zangiRecentGroups)
            recentGroupList = zangiRecentGroups
        }
        filter.filter(searchText)
        listener?.onGroupsUpdated(zangiRecentGroups, true)
    }

    private fun handleItemClick(v: View, position: Int) {
        // Ignore clicks that come within 500 ms of the previous one
        if (SystemClock.elapsedRealtime() - lastClickTime >= 500) {
            // position is the holder's adapter position at click time. If it is not valid for
            // the list, the click is dropped and lastClickTime is not updated.
            if (position >= 0 && position < recentGroups.size) {
                lastClickTime = SystemClock.elapsedRealtime()

                val recentGroup = recentGroups[position]

                // Views other than the info button open the conversation. If checkPermissions
                // returns true, the listener is called at once. Otherwise the callback calls it
                // later, but only when shouldShowRequestPermissionRationale is true.
                if (v.id != R.id.recent_info_button) {
                    if (PermissionUtils.checkPermissions(context, 1001, true, object : PermissionUtils.PermissionCallback {
                                override fun onResult(result: java.util.ArrayList<Pair<String, Boolean>>, shouldShowRequestPermissionRationale: Boolean) {
                                    if (shouldShowRequestPermissionRationale) {
                                        listener?.onRecentGroupClick(recentGroup)
                                    }
                                }
                            })) {
                        listener?.onRecentGroupClick(recentGroup)
                    }
                } else {
                    // The info button reports the position rather than the item, so the listener
                    // has to resolve it, for example with getItem.
                    if (listener != null) {
                        listener!!.onInfoClick(position)
                    }
                }
            }
        }
    }

    /**
     * Finds the row by equals in the shown list, not in the unfiltered source.
     */
    fun notifyGroupChanged(zangiRecentGroup: RecentConversation) {
        synchronized(lock) {
            val index = recentGroups.indexOf(zangiRecentGroup)
            notifyItemChanged(index)
        }
    }

    /**
     * Adopts the given list without copying it, so later removals change that list. Redrawing is
     * left to the caller, as publishResults does.
     */
    fun replaceGroups(groups: ArrayList<RecentConversation>?) {
        synchronized(lock) {
            if (groups != null) {
                this.recentGroups = groups
            } else {
                recentGroups = ArrayList<RecentConversation>()
            }
        }
    }

    /**
     * Removes the row only from the shown list; recentGroupList keeps it, so a later filter pass
     * shows it again unless the source has changed.
     */
    fun removeGroupAt(position: Int) {
        synchronized(lock) {
            if (position < recentGroups.size) {
                recentGroups.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    private fun initColors() {
        missedColor = ContextCompat.getColor(context, R.color.screen_recent_missed_text_color)
        outgoingColor = ContextCompat.getColor(context, R.color.screen_recent_outgoing_incoming_color)
        outCallTextColor = ContextCompat.getColor(context, R.color.zangi_out_text_color_in_recent_list)
    }

    /**
     * Callbacks for list updates, row clicks, info clicks and long presses; all are optional
     * because listener may be null.
     */
    interface OnRecentItemListener {
        fun onGroupsUpdated(zangiRecentGroups: List<RecentConversation>, isFullLoaded: Boolean)

        fun onRecentGroupClick(zangiRecentGroup: RecentConversation?)

        fun onInfoClick(position: Int)

        fun onItemLongClick(position: Int)
    }
}

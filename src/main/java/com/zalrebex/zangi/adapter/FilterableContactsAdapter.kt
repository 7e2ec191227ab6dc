/*
 * Shows a filterable list of contacts, each a pair of display name and memberJid, with an
 * initial-based avatar per row and taps reported to a delegate. The full list captured at
 * construction is the source for every filter pass, while groupChatMembers holds the rows
 * currently shown. ContactFilter builds the matching subset, then publishResults swaps it in,
 * resizes the host ListView to match the row count and notifies the list.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.screens.utils.AvatarInitialLoader
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * groupChatMembers is reassigned by each filter result, so getCount, getItem and getView read
 * whichever subset was published last; contactsListView may be null, in which case no resizing
 * happens.
 */
class FilterableContactsAdapter(private val context: Context?, private var groupChatMembers: List<Pair<String, String>>, private val contactsListView: ListView?) : BaseAdapter(), Filterable {

    private val avatarInitialLoader: AvatarInitialLoader

    override fun getItem(position: Int): Pair<String, String> {
        return groupChatMembers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return groupChatMembers.size
    }

    private var valueFilter: ContactFilter? = null
    /**
     * Set once in init and never reassigned, so clearing the constraint brings back every original
     * entry even after narrower filters.
     */
    private var mStringFilterList: List<Pair<String, String>>
    var delegate: ContactSelectListener? = null

    /**
     * Builds the filter on first use and returns that same instance on later calls.
     */
    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ContactFilter()
        }
        return valueFilter!!
    }

    init {
        mStringFilterList = groupChatMembers
        avatarInitialLoader = AvatarInitialLoader(context, R.drawable.ic_default_contact_avatar)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        val viewHolder: ViewHolder
        if (convertView == null) {
            convertView = inflater?.inflate(R.layout.filterable_contact_row, parent, false)
            viewHolder = ViewHolder()
            viewHolder.avatarView = convertView?.findViewById<View>(R.id.profile_pic) as? ImageView
            viewHolder.nameView = convertView?.findViewById<View>(R.id.contact_name) as? TextView
            convertView?.tag = viewHolder
        } else {
            // Recycled rows already hold the ViewHolder stored in their tag, which skips the
            // findViewById lookups.
            viewHolder = convertView.tag as ViewHolder
        }
        // The listener is set again on every bind because a recycled row may have shown another
        // position; the entry is read from groupChatMembers when the tap happens, not when the row
        // is bound.
        convertView?.setOnClickListener(View.OnClickListener { view ->
            delegate?.onSelect(groupChatMembers[position])
        })
        val contactName = groupChatMembers[position].first
        val memberJid = groupChatMembers[position].second
        // An entry with no name shows its memberJid instead, e.g. ("", "x") displays "x".
        if (contactName.isEmpty())
            viewHolder.nameView!!.text = memberJid
        else
            viewHolder.nameView!!.text = contactName
        avatarInitialLoader.load(memberJid, viewHolder.avatarView, R.drawable.ic_default_contact_avatar)
        return convertView!!
    }

    interface ContactSelectListener {
        fun onSelect(obj: Any)
    }

    private inner class ContactFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty constraint returns the full list unchanged.
            if (constraint != null && constraint!!.length > 0) {
                val filterList = ArrayList<Pair<String, String>>()
                var i = 0
                val l = mStringFilterList.size
                while (i < l) {
                    val contactName = mStringFilterList[i].first
                    val memberJid = mStringFilterList[i].second
                    // The name is matched when present, otherwise the memberJid,
                    // case-insensitively by comparing upper-cased text; e.g. constraint "an"
                    // matches name "Dana", and an entry with a name is not matched on its
                    // memberJid.
                    if (contactName.isNotEmpty()) {
                        if (contactName.toUpperCase().contains(constraint!!.toString().toUpperCase())) {
                            filterList.add(mStringFilterList[i])
                        }
                    } else if (memberJid.toUpperCase().contains(constraint!!.toString().toUpperCase())) {
                        filterList.add(mStringFilterList[i])
                    }
                    i++
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            groupChatMembers = results.values as List<Pair<String, String>>
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // Height grows 40dp per row and is capped at 120dp, so 2 matches give 80dp, 5 matches
            // give 120dp and 0 matches collapse the list.
            when (groupChatMembers.size) {
                0 -> params.height = ScreenUtils.dpToPx(0)
                1 -> params.height = ScreenUtils.dpToPx(40)
                2 -> params.height = ScreenUtils.dpToPx(80)
                else -> params.height = ScreenUtils.dpToPx(120)
            }
            if (contactsListView != null) {
                contactsListView!!.layoutParams = params
            }
            // Needed so the ListView calls getCount and getView again against the new list.
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder {
        var avatarView: ImageView? = null
        var nameView: TextView? = null
    }
}

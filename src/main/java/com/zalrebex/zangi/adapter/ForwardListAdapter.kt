/*
 * Backs a RecyclerView of forward targets (contacts, favorites, chats, personal rows and a
 * create-contact row) and tracks which of them the user has selected. Each row is a
 * ForwardListItem whose clicks come back through onItemClick, which either asks the listener to
 * create a contact or runs toggleSelection. Selection is keyed by number string or conversation
 * jid: selectNumber and deselectNumber scan the whole dataSource, update each matching
 * ForwardItemInfo's numbers and selected flag, tick visible rows through layoutManager and
 * maintain selectedItems. The owner must set listener and layoutManager, both held weakly, or
 * callbacks and on-screen checkmarks are skipped.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ForwardItemInfo
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class ForwardListAdapter(private val context: Context, private var dataSource: List<ForwardItemInfo>) : RecyclerView.Adapter<ItemViewHolder>(), ForwardListItem.OnItemClickListener {
    /**
     * Holds rows with at least one selected number, with no two entries sharing a number;
     * deselectItem takes indexes into this list, not dataSource positions.
     */
    val selectedItems = ArrayList<ForwardItemInfo>()
    /**
     * Held weakly, so the owner must keep its own strong reference; once it is cleared, every
     * onItemChecked and onCreateContactRequested call is dropped.
     */
    var listener: WeakReference<ForwardListListener>? = null
    /**
     * Used only to reach rows currently laid out; rows off screen get their data changed but no
     * view update here.
     */
    var layoutManager: WeakReference<LinearLayoutManager>? = null


    interface ForwardListListener {
        fun onItemChecked(position: Int, isChecked: Boolean)
        fun onCreateContactRequested()
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * The view type is the ContentType ordinal, so onCreateViewHolder can rebuild the type from
     * the same number.
     */
    override fun getItemViewType(position: Int): Int {
        return dataSource[position].contentType.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // The !! throws if the lookup by ordinal yields null.
        val type = ForwardItemInfo.ContentType[viewType]!!
        return ItemViewHolder(ForwardListItem(context, type).apply { delegate = WeakReference(this@ForwardListAdapter)
        })
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val holderItem = holder.itemView as ForwardListItem
        holderItem.configureItem(dataSource[position], position)
    }

    /**
     * Replaces the list and redraws every row; selectedItems is left unchanged.
     */
    fun setDataSource(dataSource: List<ForwardItemInfo>) {
        this.dataSource = dataSource
        notifyDataSetChanged()
    }

    /**
     * CREATE_CONTACT_TYPE only notifies the listener; the four selectable types share
     * toggleSelection, and any other type is ignored.
     */
    override fun onItemClick(position: Int, item: ForwardListItem) {
        when (item.type) {
            ForwardItemInfo.ContentType.CREATE_CONTACT_TYPE -> listener?.get()?.onCreateContactRequested()
            ForwardItemInfo.ContentType.PERSONAL_TYPE -> toggleSelection(position, item, dataSource[position])
            ForwardItemInfo.ContentType.FAVORITE_TYPE -> toggleSelection(position, item, dataSource[position])
            ForwardItemInfo.ContentType.CONTACT_TYPE -> toggleSelection(position, item, dataSource[position])
            ForwardItemInfo.ContentType.CHAT_TYPE -> toggleSelection(position, item, dataSource[position])
            else -> {
            }
        }
    }

    /**
     * Contacts and favorites with several numbers clear all when all are selected, otherwise pick
     * a number through a dialog or the only Zangi number; with one number the click toggles it.
     * Other types toggle the conversation jid by the row's isChecked. After a change the listener
     * receives the row's isChecked.
     */
    fun toggleSelection(position: Int, item: ForwardListItem, info: ForwardItemInfo) {
        if (item.type == ForwardItemInfo.ContentType.CONTACT_TYPE || item.type == ForwardItemInfo.ContentType.FAVORITE_TYPE) {
            // The condition reduces to the numbers being an ArrayList; entries whose number,
            // fullNumber and email are all empty are dropped and the filtered copy replaces the
            // contact's list.
            if (info.contact?.numbers != null && (info.contact?.numbers == null || info.contact?.numbers is ArrayList<*>)) {
                info.contact?.numbers = filterValidNumbers(info.contact?.numbers as java.util.ArrayList<ZangiNumber>?)
            }

            if (info.contact?.numbers != null && info.contact!!.numbers!!.size > 1) {
                // Every number of the contact is already selected, so the click clears them all;
                // the clone lets deselectNumber remove from info.numbers while this loop walks the
                // copy.
                if (info.contact?.numbers!!.size == info.numbers.size) {

                    (info.numbers.clone() as ArrayList<String>).forEach {
                        deselectNumber(it)
                    }

                    listener?.get()?.onItemChecked(position, item.isChecked)
                    return
                }

                // Nothing selected yet: the flags are cleared and control falls through to the
                // !info.selected branch below, which picks a number.
                if (info.numbers.size == 0) {
                    info.selected = false
                    item.isChecked = false

                } else if (info.numbers.size + 1 == info.contact!!.numbers.size) {


                    // All but one number is selected, and only the first selected number is
                    // checked: if it is one of the contact's numbers it is deselected, otherwise
                    // selected again. Example: numbers A, B, C with A and B selected gives 2 + 1
                    // == 3, A matches, so A is deselected and only B stays.
                    val iterator = info.numbers.iterator()

                    if (iterator.hasNext()) {
                        val next = iterator.next()
                        var flag = true

                        for (zangiNumber in info.contact!!.numbers) {
                            if (next == zangiNumber.number) {
                                flag = false
                            }
                        }

                        if (flag) {
                            selectNumber(next)
                        } else {
                            deselectNumber(next)
                        }

                        listener?.get()?.onItemChecked(position, item.isChecked)
                    }
                    return
                }

                if (!info.selected) {
                    // Only Zangi numbers are offered; if this list is null or empty the click
                    // changes nothing and the listener is not called.
                    val onlyZangiNumbersList = info.contact!!.onlyZangiNumbersList
                    if (onlyZangiNumbersList != null && onlyZangiNumbersList.isNotEmpty()) {
                        if (onlyZangiNumbersList.size > 1) {
                            // Several numbers: let the user pick the one to select
                            val title = TextView(context)
                            val layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                            title.textSize = 20f
                            title.layoutParams = layoutParams
                            title.textColor = ContextCompat.getColor(context, R.color.color_black)
                            title.setPadding(dpToPx(20), dpToPx(12), 0, 0)
                            title.setTypeface(null, Typeface.BOLD)
                            title.setText(R.string.indicator_messages)
                            val builder = DialogUtils.createBuilder(context)
                            builder.setCustomTitle(title)
                            // The dialog lists the contact's Zangi numbers; tapping one selects it
                            // in every row that holds it and then reports the row's state.
                            val adapter = AledtDialogAdapter(context,
                                    info.contact,
                                    AledtDialogAdapter.NumberDisplayMode.ZANGI_CONTACTS)
                            builder.setAdapter(adapter) { _, i ->
                                adapter.zangiNumbers[i].number?.let {
                                    selectNumber(it)
                                }
                                listener?.get()?.onItemChecked(position, item.isChecked)
                            }

                            val alertDialog = builder.create()
                            alertDialog.show()
                            val window = alertDialog.window
                            window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                        } else if (onlyZangiNumbersList.size == 1) {
                            // A single Zangi number needs no dialog and is selected directly.
                            selectNumber(onlyZangiNumbersList[0].number)
                            listener?.get()?.onItemChecked(position, item.isChecked)
                        }
                    }
                } else {


                    // Already selected with some numbers chosen: the same first-number rule as the
                    // all-but-one case applies, so a number of the contact is deselected.
                    val iterator = info.numbers.iterator()

                    if (iterator.hasNext()) {
                        val next = iterator.next()
                        var flag = true

                        for (zangiNumber in info.contact!!.numbers) {
                            if (next == zangiNumber.number) {
                                flag = false
                            }
                        }

                        if (flag) {
                            selectNumber(next)
                        } else {
                            deselectNumber(next)
                        }

                        listener?.get()?.onItemChecked(position, item.isChecked)
                    }

                }

            } else if (info.contact!!.numbers != null && info.contact!!.numbers!!.size == 1) {
                if (info.selected) {
                    deselectNumber(info.contact!!.numbers[0].number)
                } else {
                    selectNumber(info.contact!!.numbers[0].number)
                }
                listener?.get()?.onItemChecked(position, item.isChecked)
            }

        } else {
            // Chats and personal rows take their state from the view's isChecked; the jid-based
            // select or deselect also updates any other row with the same jid.
            info.selected = item.isChecked
            if (info.selected) {
                selectNumber(info.conversation?.conversationJid)
            } else {
                deselectNumber(info.conversation?.conversationJid)
            }
            listener?.get()?.onItemChecked(position, item.isChecked)
        }

    }

    /**
     * position indexes selectedItems; an empty list or out-of-range index is ignored. The numbers
     * are deselected from a copy because deselectNumber shrinks info.numbers, then the row is
     * rebound if it is still in dataSource.
     */
    fun deselectItem(position: Int) {
        if (selectedItems.size == 0 || position > selectedItems.size - 1) {
            return
        }
        val info = selectedItems[position]
        (info.numbers.clone() as ArrayList<String>).forEach {
            deselectNumber(it)
        }
        val row = dataSource.indexOf(info)
        if (row >= 0) {
            notifyItemChanged(row)
        }
    }


    /**
     * Marks every row that owns this number, so a contact shown both as favorite and as contact
     * becomes selected in both places.
     */
    private fun selectNumber(number: String?) {
        if (number == null) return

        for (cur in dataSource) {
            if (cur.contact != null) {
                if (cur.contact?.numbers != null && cur.contact!!.numbers!!.size > 0) {
                    for (zangiNumber in cur.contact!!.numbers!!) {
                        if (zangiNumber.number == number) {
                            cur.selected = true
                            if (!cur.numbers.contains(number)) {
                                cur.numbers.add(number)
                            }
                            val position = dataSource.indexOf(cur)
                            // findViewByPosition yields null for rows not laid out, and those are
                            // skipped here.
                            val item = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                            item?.isChecked = true
                            addSelectedItem(cur)
                        }
                    }
                }
            } else if (cur.conversation?.conversationJid == number) {
                cur.selected = true
                if (!cur.numbers.contains(number)) {
                    cur.numbers.add(number)
                }
                val position = dataSource.indexOf(cur)
                val item = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                item?.isChecked = true
                addSelectedItem(cur)
            }
        }
    }

    /**
     * Adds cur unless it is already listed or an existing entry shares any selected number with
     * it. Example: a favorite row and a contact row both holding X; after selectNumber(X) only the
     * one earlier in dataSource is in selectedItems.
     */
    private fun addSelectedItem(cur: ForwardItemInfo) {
        var bool = true
        selectedItems.forEach {
            if (it == cur) {
                bool = false
                return@forEach
            }
            cur.numbers.forEach { item ->
                if (it.numbers.contains(item)) {
                    bool = false
                    return@forEach
                }
            }
        }
        if (bool) {
            selectedItems.add(cur)
        }
    }

    /**
     * Removes the number from every row holding it; a row is unchecked and dropped from
     * selectedItems only once its numbers list is empty, so a contact with two selected numbers
     * stays selected after one is removed.
     */
    private fun deselectNumber(number: String?) {
        if (number == null) return

        for (cur in dataSource) {
            if (cur.contact != null) {
                if (cur.contact?.numbers != null && cur.contact!!.numbers!!.size > 0) {
                    for (zangiNumber in cur.contact!!.numbers!!) {
                        if (zangiNumber.number == number) {
                            cur.numbers.remove(number)
                            if (cur.numbers.size == 0) {
                                cur.selected = false
                                val position = dataSource.indexOf(cur)
                                val item = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                                item?.isChecked = false
                                selectedItems.remove(cur)
                            }
                        }
                    }
                }
            } else if (cur.conversation?.conversationJid == number) {
                cur.numbers.remove(number)
                if (cur.numbers.size == 0) {
                    cur.selected = false
                    val position = dataSource.indexOf(cur)
                    val item = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                    item?.isChecked = false
                    selectedItems.remove(cur)
                }
            }
        }
    }

    /**
     * Returns a new list keeping entries with at least one of number, fullNumber or email
     * non-empty; null input gives an empty list.
     */
    private fun filterValidNumbers(foo: ArrayList<ZangiNumber>?): ArrayList<ZangiNumber> {
        val arrayList = ArrayList<ZangiNumber>()
        if (foo == null) return arrayList
        for (zNumber in foo) {
            if (!TextUtils.isEmpty(zNumber.number) || !TextUtils.isEmpty(zNumber.fullNumber) || !TextUtils.isEmpty(zNumber.email)) {
                arrayList.add(zNumber)
            }
        }
        return arrayList
    }
}

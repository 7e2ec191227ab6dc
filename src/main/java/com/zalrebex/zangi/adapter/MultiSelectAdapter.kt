/*
 * Shows selected items as MultiSelectHorizontalListItem cells. Each bound cell gets this adapter
 * as a weakly held delegate, and its deletions are passed on, with the same position, to a weakly
 * held selection listener.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.screens.contacts.MultiSelectHorizontalListItem
import java.lang.ref.WeakReference

class MultiSelectAdapter(private val context: Context, list:List<MultiSelectListItem>) : RecyclerView.Adapter<MultiSelectAdapter.MultiSelectViewHolder>(), MultiSelectHorizontalListItem.OnItemDeletedListener {
    interface OnItemSelectionListener{
        fun onItemSelected(position:Int)
    }
    /**
     * Held weakly, so once the listener is collected, deletions are silently dropped.
     */
    var delegate: WeakReference<OnItemSelectionListener>? = null
    private var items:List<MultiSelectListItem> = list

    /**
     * Swaps the list without a redraw, so the caller must notify the adapter before the shown rows
     * can differ from items.
     */
    fun setItemsWithoutNotify(items:List<MultiSelectListItem>){
        this.items = items
    }
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A deletion is reported to the listener as a selection at that position.
     */
    override fun onItemDeleted(position: Int) {
        delegate?.get()?.onItemSelected(position)
    }


    class MultiSelectViewHolder(itemview: MultiSelectHorizontalListItem) :RecyclerView.ViewHolder(itemview) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiSelectViewHolder {
        val item = MultiSelectHorizontalListItem(context)
        return MultiSelectViewHolder(item)
    }

    fun setItems(listItem: List<MultiSelectListItem>) {
        items = listItem
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: MultiSelectViewHolder, position: Int) {
        val item = holder.itemView as MultiSelectHorizontalListItem
        item.configureItem(items[position], position)
        // The delegate is set again on every bind, so recycled cells always report to this
        // adapter.
        item.setDelegate(WeakReference(this))
    }

}

/*
 * Binds SelectOwnerInfoItem entries to rows of SelectOwnerAdapterItem, each created with this
 * adapter as its OnItemClickListener. A row click reaches onItemClicked with its position and is
 * passed, with the row's source, through onOwnerSelected to delegate.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder

class SelectOwnerAdapter(private val delegate: OwnerSelectionListener, var items: List<SelectOwnerInfoItem>? = null): RecyclerView.Adapter<ItemViewHolder>(), OnItemClickListener, OwnerSelectionListener {

    /**
     * Replaces the list without notifying the RecyclerView; the caller must refresh it.
     */
    fun updateItems(list: List<SelectOwnerInfoItem>?) {
        items = list
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return items?.size ?: 0
    }

    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        onOwnerSelected(position, item.source)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as SelectOwnerAdapterItem
        // Throws if items is null when a row is bound.
        item.configureItem(position, items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val context = parent.context
        val item = SelectOwnerAdapterItem(context, this)
        return ItemViewHolder(item)
    }

    /**
     * The item is nullable, so the delegate can receive null.
     */
    override fun onOwnerSelected(position: Int, item: SelectOwnerInfoItem?) {
        delegate.onOwnerSelected(position, item)
    }
}

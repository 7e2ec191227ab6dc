/*
 * Feeds a fixed list of forward targets into horizontal list items and passes avatar clicks on to
 * a listener. Each bound item gets a weak reference to this adapter as its click delegate, and
 * onAvatarClick hands the clicked position to the listener, which is also held weakly.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ForwardHorizontalListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.ForwardItemInfo
import java.lang.ref.WeakReference

class ForwardHorizontalListAdapter(val context: Context, val items: List<ForwardItemInfo>) : RecyclerView.Adapter<ItemViewHolder>(), ForwardHorizontalListItem.ClickDelegate {

    /**
     * Because the listener is held weakly, a click is dropped if no listener is set or if it has
     * been garbage collected.
     */
    var listener: WeakReference<ItemSelectionListener>? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as ForwardHorizontalListItem
        item.configureItem(items.get(position), position)
        item.delegate = WeakReference<ForwardHorizontalListItem.ClickDelegate>(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        var itemView = ForwardHorizontalListItem(context)
        return ItemViewHolder(itemView)
    }

    interface  ItemSelectionListener{
        fun onItemSelected(position: Int)
    }

    override fun onAvatarClick(position: Int) {
        listener?.get()?.onItemSelected(position)
    }

}

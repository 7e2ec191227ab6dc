/*
 * Shows a list of InfoNumberItemSource rows and forwards each row's click, long-click and
 * more-button events to an InfoNumberListener. Rows reach this adapter through a weak delegate
 * reference, and the adapter reaches its listener the same way, so the listener must be kept alive
 * elsewhere.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.items.InfoNumberItem
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class InfoNumberAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>(), InfoNumberItem.InfoNumberItemDelegate {
    private var items: List<InfoNumberItemSource> = ArrayList()
    /**
     * Weak, so callbacks stop once the owner's listener is collected.
     */
    private var listener: WeakReference<InfoNumberListener>? = null

    interface InfoNumberListener {
        fun onItemViewClicked(item: InfoNumberItemSource, view: View)
        fun onItemClicked(item: InfoNumberItemSource)
        fun onItemLongClicked(item: InfoNumberItemSource)
    }

    fun setListener(listener: WeakReference<InfoNumberListener>?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val infoNumberItem = InfoNumberItem(context)
        infoNumberItem.delegate = WeakReference(this)
        return ItemViewHolder(infoNumberItem)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val holderItem = holder.itemView as InfoNumberItem
        holderItem.configureItem(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(items: List<InfoNumberItemSource>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list with one row and redraws all rows.
     */
    fun setSingleItem(item: InfoNumberItemSource) {
        items = arrayListOf(item)
        notifyDataSetChanged()
    }

    /**
     * Each callback requires the row's itemSource to be non-null, since the !! throws otherwise.
     */
    override fun onItemClick(item: InfoNumberItem, view: View) {
        listener?.get()?.onItemViewClicked(item.itemSource!!, view)
    }

    /**
     * A long press is passed on as onItemClicked.
     */
    override fun onItemLongClick(item: InfoNumberItem) {
        listener?.get()?.onItemClicked(item.itemSource!!)
    }

    /**
     * The more button is passed on as onItemLongClicked.
     */
    override fun onMoreClick(item: InfoNumberItem) {
        listener?.get()?.onItemLongClicked(item.itemSource!!)
    }
}

/*
 * Lists ForwardItemInfo entries as TransferContactListItem rows, with the adapter itself
 * registered as each row's click delegate. A row reports its position, and the adapter passes it
 * on to the listener set through setListener or drops it when no listener is set.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.zalrebex.zangi.items.TransferContactListItem
import com.zalrebex.zangi.utils.ForwardItemInfo

class TransferContactAdapter(private val activity: Activity,
                             dataSource: List<ForwardItemInfo>) : RecyclerView.Adapter<TransferContactAdapter.TransferContactViewHolder>(), TransferContactListItem.ItemClickListener {
    override fun onItemClick(position: Int?) {
        listener?.onItemClick(position)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int?)
    }

    private var listener: OnItemClickListener? = null

    fun setListener(listener1: OnItemClickListener?) {
        listener = listener1
    }

    /**
     * Assigning a new list refreshes every row through notifyDataSetChanged; changing the list's
     * contents in place does not trigger that refresh.
     */
    var mDataSource: List<ForwardItemInfo> = dataSource
        get() = field
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return mDataSource.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransferContactViewHolder {
        val transferContactListItem = TransferContactListItem(activity)
        transferContactListItem.delegate = this
        return TransferContactViewHolder(transferContactListItem)
    }

    override fun onBindViewHolder(holder: TransferContactViewHolder, position: Int) {
        val contactListItem = holder.itemView as TransferContactListItem
        val item = mDataSource[position]
        // The row receives its position so that its click callback can report which entry was
        // tapped.
        contactListItem.configureItem(item, position)
    }

    class TransferContactViewHolder(itemView: TransferContactListItem) : RecyclerView.ViewHolder(itemView) {
        init {
            val avatarImageView = itemView.avatarImg
            val infoTextView = itemView.name
        }
    }
}

/*
 * Shows ContactDescription rows in KeyPadItemView cells. Each cell is configured with its item,
 * its index and the shared query string. A click reports the holder's current adapter position to
 * an optional listener.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.KeyPadItemView
import com.zalrebex.zangi.screens.utils.ContactDescription
import java.util.ArrayList

class KeypadAdapter(private val context: Context, private val showAvatars: Boolean) : RecyclerView.Adapter<KeypadAdapter.KeypadViewHolder>() {
    private var items = ArrayList<ContactDescription>()
    var listener:OnKeypadItemClickListener? = null
    /**
     * Read at bind time, so a new query only appears after the rows are rebound.
     */
    var query = ""
    /**
     * Adopts the given list itself and redraws every row.
     */
    fun setItems(listKeypadContacts: java.util.ArrayList<ContactDescription>) {
        this.items = listKeypadContacts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeypadViewHolder {
        val itemView = KeyPadItemView(context, showAvatars)
        return KeypadViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class KeypadViewHolder(itemview: KeyPadItemView) : RecyclerView.ViewHolder(itemview) {
        val avatar:AvatarImageView = itemview.avatarImageView
        val name:TextView = itemview.name
        val number:TextView = itemview.number
    }

    override fun onBindViewHolder(holder: KeypadViewHolder, position: Int) {
        val view = holder.itemView as KeyPadItemView
        view.setOnClickListener{
            // adapterPosition is read at click time, so it reflects any moves since binding and
            // can be RecyclerView.NO_POSITION while an update is pending.
            listener?.onItemClick(holder.adapterPosition)
        }
        view.configItem(items[position], position, query)
    }

    interface OnKeypadItemClickListener{
        fun onItemClick(position: Int)
    }
}

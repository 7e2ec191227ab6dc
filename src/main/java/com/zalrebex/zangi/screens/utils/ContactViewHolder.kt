package com.zalrebex.zangi.screens.utils

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R

/**
 * A contact row of the chat search results: avatar, app badge, name and the divider below.
 */
class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @JvmField val avatarView: ImageView = itemView.findViewById(R.id.contact_avatar)
    @JvmField val zangiIconView: ImageView = itemView.findViewById(R.id.contact_zangi_icon)
    @JvmField val nameView: TextView = itemView.findViewById(R.id.contact_name)
    @JvmField val dividerView: View = itemView.findViewById(R.id.contact_item_divider)
}

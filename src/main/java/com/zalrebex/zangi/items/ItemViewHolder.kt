/*
 * Wraps a RecyclerView row view and adds nothing to the base holder.
 */
package com.zalrebex.zangi.items

import android.support.v7.widget.RecyclerView
import android.view.View

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

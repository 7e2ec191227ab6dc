/*
 * RecyclerView adapter that draws a nullable list of paid-list items, one
 * PaidAndCreditListItemView per row. setItems swaps the list and refreshes the rows. Subtitle and
 * caption are stored and handed to every row when it binds, but setting them does not refresh
 * anything. Set them before setItems, or notify the adapter yourself afterwards.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.PaidAndCreditListItemView

class PaidAndCreditListAdapter(private val context: Context) : RecyclerView.Adapter<PaidAndCreditListAdapter.PaidAndCreditViewHolder>() {

    /**
     * Read once when the adapter is built, so a layout-direction change after that has no effect
     * on rows it creates.
     */
    private val compact = LayoutDirectionManager.isRtl()
    private var subtitle: String? = null
    private var items: List<PaidListInfoItem>? = null
    private var caption = ""

    fun setItems(items: List<PaidListInfoItem>?) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getItems(): List<PaidListInfoItem>? {
        return items
    }

    fun setSubtitle(s: String?) {
        this.subtitle = s
    }

    fun setCaption(s: String) {
        caption = s
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaidAndCreditViewHolder {
        val itemView = PaidAndCreditListItemView(context, compact)
        return PaidAndCreditViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PaidAndCreditViewHolder, position: Int) {
        // Only reached when items is non-null, because getItemCount reports zero rows for a null
        // list.
        val item = items?.get(position)
        val view = holder.itemView as PaidAndCreditListItemView
        view.configurationPaidItem(item, subtitle, caption)
    }

    override fun getItemCount(): Int {
        // A null list and an empty list both give zero rows.
        return items?.size ?: 0
    }

    class PaidAndCreditViewHolder(itemView: PaidAndCreditListItemView) : RecyclerView.ViewHolder(itemView)
}

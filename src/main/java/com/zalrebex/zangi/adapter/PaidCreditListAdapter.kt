/*
 * Shows a list of credit items, each drawn by a PaidAndCreditListItemView with the adapter's
 * currency and prefix.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.PaidAndCreditListItemView

class PaidCreditListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<CreditListInoItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var currency: String? = null
    var prefix = ""
    /**
     * Read once when the adapter is built, so the RTL layout direction at that moment decides
     * whether new item views show the balance.
     */
    private val showBalance = LayoutDirectionManager.isRtl()

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items?.get(position)
        val itemView = holder.itemView as PaidAndCreditListItemView
        itemView.configurationCreditItem(item, currency, prefix)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = PaidAndCreditListItemView(context, showBalance)
        return ItemViewHolder(itemView)
    }
}

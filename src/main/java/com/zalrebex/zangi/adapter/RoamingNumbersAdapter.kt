/*
 * RecyclerView adapter listing roaming numbers, each with its country name, formatted number and a
 * check mark on the active one. updateRoamingNumbers replaces the adapter's own list and redraws
 * every row. Binding a row resolves the country through common storage and stores the active row's
 * formatted number in the storage service. Row clicks are passed by position to whatever listener
 * is set when the click happens.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber
import com.zalrebex.zangi.items.RoamingRecyclerItem
import com.zalrebex.zangi.utils.ScreenUtils

class RoamingNumbersAdapter(private val activity: Activity) : RecyclerView.Adapter<RoamingNumbersAdapter.RoamingViewHolder>() {
    /**
     * The adapter owns this list, and updateRoamingNumbers copies callers' entries into it, so
     * later changes to the caller's list don't reach the adapter.
     */
    private val roamingNumbers = mutableListOf<ZangiRoamingNumber>()
    private var listener: RoamingItemClickListener? = null

    fun setListener(listener: RoamingItemClickListener?) {
        this.listener = listener
    }

    fun getListener(): RoamingItemClickListener? {
        return listener
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until getItemCount().
     */
    fun getItem(position: Int): Any {
        return roamingNumbers[position]
    }

    class RoamingViewHolder(itemView: RoamingRecyclerItem) : RecyclerView.ViewHolder(itemView) {
        private val numberView: TextView
        private val countryView: TextView
        private val checkView: ImageView

        fun getCheckView(): ImageView {
            return checkView
        }

        fun getNumberView(): TextView {
            return numberView
        }

        fun getCountryView(): TextView {
            return countryView
        }

        init {
            // The item view must have its number, country and check children built by the time it
            // is constructed, or these lines throw.
            numberView = itemView.roamingNumber!!
            countryView = itemView.roamingCountry!!
            checkView = itemView.checkImage!!
        }
    }

    override fun getItemCount(): Int {
        return roamingNumbers.size
    }

    override fun onBindViewHolder(holder: RoamingViewHolder, position: Int) {
        // MainApplication.commonStorageService must be set before any row binds.
        val commonStorage = MainApplication.commonStorageService!!
        // getCountry looks the country up by ISO code or name; one not in the table shows as given.
        val countryName = commonStorage.getCountry(roamingNumbers[position].countryName)?.name ?: roamingNumbers[position].countryName
        val roamingNumber = roamingNumbers[position].roamingNumber
        // Each number must carry a non-null active flag; a null one throws here.
        val activeRoaming = roamingNumbers[position].active!!
        holder.getCountryView().text = countryName
        val formattedNum = ScreenUtils.formatNumber(roamingNumber)
        holder.getNumberView().text = formattedNum

        if (activeRoaming) {
            // Runs on every bind of an active row, including rebinds while scrolling, so the
            // stored value follows the last active row drawn.
            NotificationHelper.getInstance().getStorageService().putString("ACTIV_ROAMING_NUMBER", formattedNum)
            holder.getCheckView().visibility = View.VISIBLE
        } else {
            holder.getCheckView().visibility = View.GONE
        }

        val checkViewIsShown = holder.getCheckView().isShown

        // The listener is read when the click happens, so setListener takes effect without
        // rebinding; the position is the one captured at bind time.
        holder.itemView.setOnClickListener {
            getListener()?.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RoamingViewHolder {
        val view = RoamingRecyclerItem(activity)
        return RoamingViewHolder(view)
    }

    fun updateRoamingNumbers(roamingContacts: List<ZangiRoamingNumber>) {
        roamingNumbers.clear()
        roamingNumbers.addAll(roamingContacts)
        // Full refresh; every visible row rebinds and may write the active number again.
        notifyDataSetChanged()
    }

    interface RoamingItemClickListener {
        fun onItemClick(position: Int)
    }
}

/*
 * Loads and filters the data for the paid-calls page (0) and the credit page (1). initialize
 * builds the adapters, hands them the currency and starts both async requests. Each request's
 * callback stores its list, pushes the list to its adapter and reports the page number to the
 * listener. The callbacks can arrive in either order. After loading, filterPage narrows a stored
 * list with a case-insensitive substring match and passes the result and the caption to the
 * adapter. An empty caption restores the full list.
 */
package com.zalrebex.zangi.screens

import android.arch.lifecycle.ViewModel
import android.content.Context

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.PaidAndCreditListAdapter
import com.zalrebex.zangi.adapter.PaidAndCreditPagerAdapter
import com.zalrebex.zangi.adapter.PaidCreditListAdapter
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

import java.lang.ref.WeakReference

class PaidAndCreditViewModel: ViewModel() {

    /**
     * All four lateinit fields are set only by initialize, so filterPage or a load callback
     * running before initialize would throw.
     */
    lateinit var pagerAdapter: PaidAndCreditPagerAdapter
    lateinit var recyclerAdapterPag1: PaidAndCreditListAdapter
    lateinit var recyclerAdapterPag2: PaidCreditListAdapter
    lateinit var mContext: Context
    /**
     * Stays null until a request succeeds with a non-null body; the filters treat null like an
     * empty list.
     */
    private var paidList: List<PaidListInfoItem>? = null
    private var creditList: List<CreditListInoItem>? = null
    val TAG = "PaidAndCreditViewModel"
    /**
     * Notified with page number 0 or 1 when a load ends. This happens after success with a body, a
     * non-ok response or an error, but not when an ok response has a null body.
     */
    var listener: DataLoadListener? = null

    private fun loadCreditData() {
        ZangiEngine.getInstance().accountService.requestCreditData(object : AsyncCallback {
            override fun onResponse(result: ServiceResult<*>?): Any? {
                // Unchecked cast; a null result would throw here rather than reach the else
                // branch.
                val response = result as ServiceResult<MutableList<CreditListInoItem>>
                if (response.isOk()) {
                    if (response.getBody() != null) {
                        val data = response.getBody() as List<CreditListInoItem>
                        creditList = data
                        recyclerAdapterPag2.items = data
                        listener?.onPageLoaded(1)

                    }
                } else {
                    Logger.error(TAG, "response is not successfull")
                    listener?.onPageLoaded(1)
                }
                return null
            }

            // onError also reports the page, with the adapter left as it was.
            override fun onError(): Any? {
                listener?.onPageLoaded(1)
                return null
            }

        })
    }

    private fun loadPaidData() {
        ZangiEngine.getInstance().accountService.requestPaidData(object : AsyncCallback {
            override fun onResponse(result: ServiceResult<*>?): Any? {
                val response = result as ServiceResult<MutableList<PaidListInfoItem>>
                if (response.isOk()) {
                    if (response.getBody() != null) {
                        val data = response.getBody() as List<PaidListInfoItem>
                        paidList = data
                        recyclerAdapterPag1.setItems(data)
                        listener?.onPageLoaded(0)
                    }
                } else {
                    Logger.error(TAG, "response is not successfull")
                    listener?.onPageLoaded(0)
                }
                return null
            }

            override fun onError(): Any? {
                listener?.onPageLoaded(0)
                return null
            }


        })
    }

    // Matches the caption against "country (operator)" and, failing that, the callee.
    private fun filterPaidList(caption: String) {
        // When the stored list is null or empty, only an empty caption does anything: it resets
        // the caption and passes that null or empty list on. A non-empty caption leaves the
        // adapter as it was.
        if (paidList != null) {
            if (!paidList!!.isEmpty()) {
                if (caption.isEmpty()) {
                    recyclerAdapterPag1.setCaption("")
                    recyclerAdapterPag1.setItems(paidList)
                    return
                }
                val filteredList: MutableList<PaidListInfoItem> = mutableListOf()
                paidList!!.forEach { item ->
                    val country = "${item.getCountryName()} (${item.getOperator()})"
                    if (country.toLowerCase().contains(caption.toLowerCase())) {
                        filteredList.add(item)
                    } else {
                        // The callee is checked only when the country text fails. A null callee
                        // never matches. The contains guard skips an item that equals one already
                        // in the filtered list.
                        item.getCallee()?.let {
                            if (it.toLowerCase().contains(caption.toLowerCase())) {
                                if (!filteredList.contains(item))
                                    filteredList.add(item)
                            }
                        }
                    }

                }
                // The caption goes to the adapter together with the filtered list. The reset path
                // passes "" instead.
                recyclerAdapterPag1.setCaption(caption)
                recyclerAdapterPag1.setItems(filteredList)

            } else {
                if (caption.isEmpty()) {
                    recyclerAdapterPag1.setCaption("")
                    recyclerAdapterPag1.setItems(paidList)
                }
            }
        } else {
            if (caption.isEmpty()) {
                recyclerAdapterPag1.setCaption("")
                recyclerAdapterPag1.setItems(paidList)
            }
        }
    }

    /**
     * A null context falls back to MainApplication.getContext(). The currency must be set before
     * the loads start, so the first items are shown with it.
     */
    fun initialize(context: Context?, currency: String?) {
        mContext = context ?: MainApplication.getContext()
        pagerAdapter = PaidAndCreditPagerAdapter(mContext)
        recyclerAdapterPag1 = PaidAndCreditListAdapter(mContext)
        recyclerAdapterPag2 = PaidCreditListAdapter(mContext)
        recyclerAdapterPag1.setSubtitle(currency)
        recyclerAdapterPag2.currency = currency
        loadPaidData()
        loadCreditData()
    }

    fun filterPage(pageNumber: Int, caption: String?) {
        // A null caption is ignored, and so are page numbers other than 0 and 1.
        if (caption == null) return
        when (pageNumber) {
            0 -> {
                filterPaidList(caption)
            }
            1 -> {
                filterCreditList(caption)
            }
        }
    }

    // Matches the caption against the credit method.
    private fun filterCreditList(caption: String) {
        // Mirrors filterPaidList, with the caption stored in the adapter's prefix instead of
        // setCaption.
        if (creditList != null) {
            if (!creditList!!.isEmpty()) {
                if (caption.isEmpty()) {
                    recyclerAdapterPag2.prefix = ""
                    recyclerAdapterPag2.items = creditList
                    return
                }

                val filteredList = mutableListOf<CreditListInoItem>()
                creditList!!.forEach { item ->
                    item.getMethod()?.let {
                        if (it.toLowerCase().contains(caption.toLowerCase())) {
                            filteredList.add(item)
                        }
                    }
                }
                recyclerAdapterPag2.prefix = caption
                recyclerAdapterPag2.items = filteredList

            } else {
                if (caption.isEmpty()) {
                    recyclerAdapterPag2.prefix = ""
                    recyclerAdapterPag2.items = creditList
                }
            }
        } else {
            if (caption.isEmpty()) {
                recyclerAdapterPag2.prefix = ""
                recyclerAdapterPag2.items = creditList
            }
        }
    }

    // The reference is not kept.
    fun setActivityReference(reference: WeakReference<AppModeNotifierActivity>) {
    }

    /**
     * The page number is 0 for paid data and 1 for credit data.
     */
    interface DataLoadListener {
        fun onPageLoaded(pageNumber: Int)
    }

    companion object
}

/*
 * Shows the services the user has joined, as fetched from the account service, and lets the user
 * leave one. A list view and a detail view are stacked in one FrameLayout, and only one of them is
 * visible at a time: showService switches to the detail, and the leave callback switches back. A
 * token in the launching intent is consumed once; it is resolved to a service id, that id is
 * joined, and only then is the list loaded. Every path, whether it succeeds or fails, ends in
 * loadServices. Fetched entries live in the services field, which the adapter reads by position.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * The services the user joined, from the server. Opened with a service token (the "id" extra) it
 * joins that service first. A tap on a service shows its description and the button that leaves
 * it.
 */
class ServicesFragment : BaseScreenFragment() {
    /**
     * Kept as fields so the async callbacks can reach the views; loadServices drops its result
     * while listView is null.
     */
    private var listView: ServiceFragmentView? = null
    private var itemView: ServiceItemView? = null
    /**
     * Each entry is one service as a string-to-string map. The adapter reads name; showService
     * reads description, name and serviceId.
     */
    private val services = ArrayList<Map<String, String>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = FrameLayout(inflater.context)
        val list = ServiceFragmentView(inflater.context)
        // The detail view starts hidden, so the list shows first.
        val item = ServiceItemView(inflater.context).apply { visibility = View.GONE }
        listView = list
        itemView = item
        root.addView(list)
        root.addView(item)
        list.joinedServiceRecyclerView?.adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
            override fun getItemCount() = services.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(ServiceAdapterItemView(parent.context))

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                val service = services[position]
                (holder.itemView as ServiceAdapterItemView).serviceName?.setText(service["name"] ?: "")
                // The click captures this position's map, so a reused holder opens the service it
                // now shows.
                holder.itemView.setOnClickListener { showService(service) }
            }
        }
        val token = activity?.intent?.getStringExtra("id")
        // The extra is removed after it is read, so a recreated fragment on the same activity does
        // not join the service a second time.
        activity?.intent?.removeExtra("id")
        // An absent or empty token only loads the list.
        if (token.isNullOrEmpty()) loadServices() else joinService(token)
        return root
    }

    private fun joinService(token: String) {
        val account = ZangiEngine.getInstance().accountService
        // Two steps: the token is first turned into a service id, and that id is then joined.
        account.requestGetServicesByToken(token, object : AsyncCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                // The id is read from a map body. A body of another shape, or a serviceId that is
                // not a String, counts as a failure just like a failed request.
                val serviceId = (result?.body as? Map<*, *>)?.get("serviceId") as? String
                if (result == null || !result.isOk || serviceId == null) {
                    showToastRes(com.atomcall.atom.R.string.not_connected_system_error)
                    // Even after a failed lookup the list is loaded, so the screen still shows
                    // what was already joined.
                    loadServices()
                } else {
                    account.joinService(serviceId, object : AsyncCallback {
                        override fun onResult(result: ServiceResult<*>?): Any? {
                            // A failed join only shows a toast; the list is reloaded either way.
                            if (result == null || !result.isOk) showToastRes(com.atomcall.atom.R.string.not_connected_system_error)
                            loadServices()
                            return null
                        }
                    })
                }
                return null
            }
        })
    }

    private fun loadServices() {
        // The spinner stays visible until the callback hides it.
        listView?.progressBar?.visibility = View.VISIBLE
        ZangiEngine.getInstance().accountService.requestGetJoinedServiceList(object : AsyncCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                val view = listView ?: return null
                // Cleared before parsing, so a failed request leaves zero services and the
                // not-joined message shows.
                services.clear()
                if (result != null && result.isOk) {
                    (result.body as? List<*>)?.forEach { (it as? Map<*, *>)?.let { s -> services.add(s.entries.associate { e -> e.key.toString() to e.value.toString() }) } }
                }
                view.progressBar?.visibility = View.GONE
                // The message and the list with its heading are in opposite states: zero services
                // shows only the message, one or more shows only the list.
                view.notJoinedService?.visibility = if (services.isEmpty()) View.VISIBLE else View.GONE
                view.joinedDesc?.visibility = if (services.isEmpty()) View.GONE else View.VISIBLE
                view.joinedServiceRecyclerView?.visibility = if (services.isEmpty()) View.GONE else View.VISIBLE
                view.joinedServiceRecyclerView?.adapter?.notifyDataSetChanged()
                view.requestLayout()
                return null
            }
        })
    }

    private fun showService(service: Map<String, String>) {
        val item = itemView ?: return
        // Falls back to the name when the service has no description.
        item.serviceDesctiption?.text = service["description"] ?: service["name"]
        // The listener is replaced on each call, so the button leaves the service shown last.
        item.leaveService?.setOnClickListener {
            // A missing serviceId is sent as an empty string, together with the user's country
            // code.
            ZangiEngine.getInstance().accountService.liveService(service["serviceId"] ?: "", PhoneUtils.getCountryCode(), object : AsyncCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    if (result == null || !result.isOk) showToastRes(com.atomcall.atom.R.string.not_connected_system_error)
                    // Whatever the outcome, the detail closes, the list returns and is reloaded.
                    item.visibility = View.GONE
                    listView?.visibility = View.VISIBLE
                    loadServices()
                    return null
                }
            })
        }
        listView?.visibility = View.GONE
        item.visibility = View.VISIBLE
    }
}

/*
 * Lists the stored virtual networks in a plain ListView and, after the user confirms, leaves the
 * one tapped. reload reads the list from local storage and keeps the networks field in the same
 * order as the adapter's labels, so a click position maps back to a network. Leaving goes to the
 * server first; local storage is rewritten without that network only when the server call
 * succeeds, and then the list is read again.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DialogUtils

/**
 * The virtual networks the user joined. A tap asks to leave the network, on the server first.
 */
class VirtualNetworkFragment : BaseScreenFragment() {
    private var listView: ListView? = null
    /**
     * Kept in step with the adapter, so index i here is row i in the view.
     */
    private var networks: List<VirtualNetwork> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = ListView(inflater.context)
        listView = list
        list.setOnItemClickListener { _, _, position, _ ->
            val network = networks[position]
            DialogUtils.showConfirmDialog(activity, R.string.virtual_network, R.string.leave_virtual_network_text, R.string.ok, R.string.cancel,
                    { _, _ -> leave(network) }, null, true)
        }
        reload()
        return list
    }

    private fun leave(network: VirtualNetwork) {
        ZangiEngine.getInstance().accountService.leaveVirtualNetwork(network.networkId, object : AsyncCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                if (result == null || !result.isOk) {
                    showToastRes(R.string.not_connected_system_error)
                    return null
                }
                val storage = ZangiEngine.getInstance().storageService
                // Storage is cleared and then written again with the remaining networks, rather
                // than having one entry removed.
                val rest = networks.filter { it.networkId != network.networkId }
                storage.clearVirtualNetworks()
                storage.saveVirtualNetworks(rest)
                // If the network left was the current one, the first remaining network takes its
                // place, or null when none remain.
                if (UserSettings.NetworkStateHolder.virtualNetwork.value?.networkId == network.networkId) {
                    UserSettings.NetworkStateHolder.virtualNetwork.value = rest.firstOrNull()
                }
                reload()
                return null
            }
        })
    }

    private fun reload() {
        networks = ZangiEngine.getInstance().storageService.virtualNetworks ?: emptyList()
        // Each row shows the label, else the nickname, else an empty string.
        listView?.adapter = ArrayAdapter(listView!!.context, android.R.layout.simple_list_item_1, networks.map { it.label ?: it.nickname ?: "" })
    }
}

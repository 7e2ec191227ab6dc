/*
 * Builds a small form in code: a text line, and a join button that stays disabled until the
 * invited network is known. The token from the intent is used twice, first to fetch the network
 * for display and then to join it. A successful join stores the network, makes it the current one
 * and closes the activity. A failed join re-enables the button so the user can try again.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.AsyncCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * Opened with an invitation token (the "id" extra): shows the virtual network it invites to, and
 * joins it. A joined network pays the user's calls, which then go out under its name.
 */
class VirtualNetworkSignInFragment : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp on each side, converted to pixels for the screen density.
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        }
        val name = TextView(context)
        val join = Button(context).apply {
            setText(R.string.join_virtual_network)
            isEnabled = false
        }
        root.addView(name)
        root.addView(join)
        // A missing token is sent as an empty string.
        val token = activity?.intent?.getStringExtra("id") ?: ""
        val account = ZangiEngine.getInstance().accountService
        account.requestGetVirtualNetwork(token, object : AsyncCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                val network = result?.body as? VirtualNetwork
                // A failed request, a failed status or a body that is not a VirtualNetwork all put
                // the error text where the name goes and leave the button disabled.
                if (result == null || !result.isOk || network == null) {
                    name.setText(R.string.not_connected_system_error)
                    return null
                }
                // The label first, the nickname when there is no label.
                name.text = network.label ?: network.nickname
                join.isEnabled = true
                return null
            }
        })
        join.setOnClickListener {
            // Disabled at once so repeated taps do not send several joins while one is pending.
            join.isEnabled = false
            account.requestJoinVirtualNetwork(token, object : AsyncCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    val network = result?.body as? VirtualNetwork
                    if (result == null || !result.isOk || network == null) {
                        join.isEnabled = true
                        showToastRes(R.string.not_connected_system_error)
                        return null
                    }
                    // The network is stored before it becomes the current one in the state holder.
                    ZangiEngine.getInstance().storageService.saveVirtualNetwork(network)
                    UserSettings.NetworkStateHolder.virtualNetwork.value = network
                    // The activity closes only after a successful join.
                    activity?.finish()
                    return null
                }
            })
        }
        return root
    }
}

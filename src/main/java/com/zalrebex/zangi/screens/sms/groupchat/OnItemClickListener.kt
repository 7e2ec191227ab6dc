/*
 * Callback that reports a clicked row's position and its item view.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface OnItemClickListener {

    fun onItemClicked(position: Int, item: SelectOwnerAdapterItem)
}

/*
 * Callback for a chosen owner row; the item may be null.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface OwnerSelectionListener {

    fun onOwnerSelected(position: Int, item: SelectOwnerInfoItem?)
}

/*
 * Declares callbacks with no shared state; each takes a list position and a
 * ConversationMessageAdapter.BaseMessageHolder, so the implementer knows which row is meant.
 */
package com.zalrebex.zangi

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrebex.zangi.adapter.ConversationMessageAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface MessageActionListener {
    fun onItemSelected(position: Int, mHolder: ConversationMessageAdapter.BaseMessageHolder)
    
    fun onItemSelectedWithMessage(position: Int, mHolder: ConversationMessageAdapter.BaseMessageHolder, zangiMessage: ZangiMessage)
    
    /**
     * Hands over one message with its holder's sender, status, body and details views to fill.
     */
    fun bindMessageViews(
        message: ZangiMessage, 
        senderTextView: TextView, 
        statusImageView: ImageView, 
        bodyTextView: TextView, 
        detailsContainer: LinearLayout, 
        holder: ConversationMessageAdapter.BaseMessageHolder, 
        position: Int
    )
}

package com.zalrebex.zangi.listeners

import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * Shows the option list (string resource ids) for a tapped message, with the contact and number
 * the message names, if any.
 */
interface ContactSelectionListener {
    fun showOptions(options: List<Int>, message: ZangiMessage?, contact: ZangiContact?, number: ZangiNumber?)
}

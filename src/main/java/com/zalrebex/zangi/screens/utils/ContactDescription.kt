/*
 * Pairs a possibly null contact with a description string, both held as read-only values.
 */
package com.zalrebex.zangi.screens.utils

import com.zalrebex.zangi.core.model.contact.ZangiContact

class ContactDescription(contact: ZangiContact?, description: String) {
    val contact: ZangiContact? = contact
    val description: String = description
}

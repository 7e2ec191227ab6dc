package com.zalrebex.zangi.items

/**
 * One number of a contact in the invite list: the contact's name, the number as stored and in
 * international form (null when it is not a valid number).
 */
class InviteContactItem {
    var name: String? = null
    var number: String? = null
    var normalizedNumber: String? = null
}

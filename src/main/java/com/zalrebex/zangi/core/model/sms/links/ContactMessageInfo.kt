package com.zalrebex.zangi.core.model.sms.links

import java.io.Serializable

/**
 * Serializable holder for a shared contact's number, email, type and flag. The no-argument
 * constructor leaves every field null so the fields can be set later.
 */
class ContactMessageInfo : Serializable {
    var fullNumber: String? = null
    var number: String? = null
    var email: String? = null
    var type: String? = null
    var zangi: Boolean? = null

    constructor(fullNumber: String, number: String, email: String, type: String, zangi: Boolean) {
        this.fullNumber = fullNumber
        this.number = number
        this.email = email
        this.type = type
        this.zangi = zangi
    }

    constructor()
}

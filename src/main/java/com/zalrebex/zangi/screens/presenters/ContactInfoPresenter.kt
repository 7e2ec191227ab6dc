package com.zalrebex.zangi.screens.presenters

import com.zalrebex.zangi.screens.contracts.ContactInfoOpener

/**
 * Has its host show the contact info as soon as it is made.
 */
class ContactInfoPresenter(opener: ContactInfoOpener) {
    init {
        opener.openContactInfoFragment()
    }
}

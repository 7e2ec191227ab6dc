package com.zalrebex.zangi.screens.contracts

/**
 * A host that shows the contact info screen when told to.
 */
interface ContactInfoOpener {
    fun openContactInfoFragment()
}

package com.zalrebex.zangi.addcontact

import android.view.View

/**
 * What the add-contact rows ask of their screen: row taps, and the keyboard for a field.
 */
interface AddContactCallbacks : OnItemClickListener {
    fun openKeyPad(view: View)
}

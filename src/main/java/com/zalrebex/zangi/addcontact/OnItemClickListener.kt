package com.zalrebex.zangi.addcontact

import android.view.View

/**
 * A tap on a view of the row at position of a number or email list.
 */
interface OnItemClickListener {
    fun onClick(position: Int, view: View)
}

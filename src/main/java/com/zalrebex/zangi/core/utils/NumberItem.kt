package com.zalrebex.zangi.core.utils

/**
 * A phone number row of the contact editor: the number, its label and whether it is an app user's.
 */
class NumberItem(var number: String?, var label: String?, var isZangi: Boolean)

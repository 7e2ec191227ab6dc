/*
 * Holds one contact's details as a data class whose properties are all mutable and nullable, so an
 * instance can be filled in step by step.
 */
package com.zalrebex.zangi.items

import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * isEdit defaults to false rather than null; every other field defaults to null.
 */
data class ContactInfoItem(var firstName: String? = null,
                           var lastName: String? = null,
                           var numbers: MutableList<ZangiNumber>? = null,
                           var extId: Long? = null,
                           var id: Long? = null,
                           var zNumbers:  ArrayList<ZangiNumber>? = null,
                           var emails: ArrayList<ContactEmail>? = null,
                           var bitmap: Bitmap? = null,
                           var isEdit: Boolean? = false)

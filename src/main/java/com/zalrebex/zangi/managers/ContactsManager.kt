package com.zalrebex.zangi.managers

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ZangiContact

/**
 * The contacts as the screens reach them, and what the contact screens hand on to each other
 * (the contact a notification or a list opened, the one picked to send).
 */
object ContactsManager {

    private var selectedContact: ZangiContact? = null
    /** The list row the picked contact was shown in, and what its contact screen shows; typed by the screens. */
    private var selectedContactItem: Any? = null
    private var contactInfoParams: Any? = null
    private var selectedContactAvatar: Bitmap? = null
    private var needsBlockedListDownload = true

    var notifiedContact: ZangiContact? = null
    var notifiedContactExtId: Long? = null
    var notifiedContactOpened = false
    var currentContact: ZangiContact? = null
    var currentContactExtId: Long? = null
    var openedFromChat = false
    var editMode = false

    /** Contact sync runs only while enabled, and not while registration is in progress. */
    private var enabled = false
    private var registrationMode = false

    /** Loads the stored contacts into the contact cache. */
    fun load() {
        ZangiEngine.getInstance().contactService.contactCache.reload()
    }

    /** Reads the address book again, which syncs its changes with the server. */
    fun updateContacts(force: Boolean) {
        if (force || enabled && !registrationMode) {
            ZangiEngine.getInstance().contactService.reloadContacts()
        }
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setRegistrationMode(registrationMode: Boolean) {
        this.registrationMode = registrationMode
    }

    fun getContactByNumber(number: String?): ZangiContact? =
            if (number.isNullOrEmpty()) null else ZangiEngine.getInstance().contactService.getContactByNumber(number)

    /**
     * The address-book photo of a contact scaled to size pixels, or null when it has none.
     */
    fun getContactPhoto(extId: Long, size: Int, context: Context): Bitmap? {
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId)
        val input = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, true) ?: return null
        val bitmap = input.use { BitmapFactory.decodeStream(it) } ?: return null
        return if (size > 0) Bitmap.createScaledBitmap(bitmap, size, size, true) else bitmap
    }

    fun getSelectedContact(): ZangiContact? = selectedContact

    fun setSelectedContact(contact: ZangiContact?) {
        selectedContact = contact
    }

    fun onContactClicked(contact: ZangiContact?) = setSelectedContact(contact)

    @Suppress("UNCHECKED_CAST")
    fun <T> getSelectedContactItem(): T? = selectedContactItem as T?

    fun setSelectedContactItem(item: Any?) {
        selectedContactItem = item
    }

    fun onItemClicked(item: Any?) = setSelectedContactItem(item)

    fun setContactInfoParams(params: Any?) {
        contactInfoParams = params
    }

    /** What contact info shows for a contact card or a number that is not in the address book. */
    fun getContactInfoParams(): Any? = contactInfoParams

    fun setSelectedContactAvatar(avatar: Bitmap?) {
        selectedContactAvatar = avatar
    }

    fun needsBlockedListDownload(): Boolean = needsBlockedListDownload

    fun setNeedsBlockedListDownload(needed: Boolean) {
        needsBlockedListDownload = needed
    }
}

/*
 * Maps between the label texts the contact editor shows and the address book's phone and email
 * type codes. It also writes and deletes contacts through the platform's contacts provider.
 * LabelType ties each label's string resource to its phone type and email type. saveContact uses
 * fromLabel to choose those types while it builds a single batch of inserts, which is applied with
 * one applyBatch call. rawContactId finds the raw contact to add rows to when merging into an
 * existing contact.
 */
package com.zalrebex.zangi.addcontact

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NumberItem

/**
 * The labels of numbers and emails, and the writes of the contact editor to the device's address
 * book.
 */
object ContactFields {
    private const val TAG = "ContactFields"

    /**
     * MAIN has a phone type of its own but no email type, so for emails it maps to TYPE_OTHER.
     */
    enum class LabelType(val textRes: Int, val phoneType: Int, val emailType: Int) {
        MOBILE(R.string.title_mobile, CommonDataKinds.Phone.TYPE_MOBILE, CommonDataKinds.Email.TYPE_MOBILE),
        HOME(R.string.title_home, CommonDataKinds.Phone.TYPE_HOME, CommonDataKinds.Email.TYPE_HOME),
        WORK(R.string.title_work, CommonDataKinds.Phone.TYPE_WORK, CommonDataKinds.Email.TYPE_WORK),
        MAIN(R.string.title_main, CommonDataKinds.Phone.TYPE_MAIN, CommonDataKinds.Email.TYPE_OTHER),
        OTHER(R.string.title_other, CommonDataKinds.Phone.TYPE_OTHER, CommonDataKinds.Email.TYPE_OTHER);

        companion object {
            /**
             * Reads the string through MainApplication's context, so the text follows the app's
             * current language.
             */
            fun toLabel(type: LabelType): String = MainApplication.getContext().getString(type.textRes)

            /**
             * The type shown as label, in the app's language or as its English name; other labels
             * are OTHER.
             */
            fun fromLabel(label: String?): LabelType =
                    values().firstOrNull { toLabel(it) == label || it.name.equals(label, ignoreCase = true) } ?: OTHER
        }
    }

    /**
     * Number labels come in this order: mobile, home, work, main, other. Email labels leave out
     * mobile and main.
     */
    fun getNumberLabels(): Array<String> = arrayOf(LabelType.MOBILE, LabelType.HOME, LabelType.WORK, LabelType.MAIN, LabelType.OTHER)
            .map { LabelType.toLabel(it) }.toTypedArray()

    fun getEmailLabels(): Array<String> = arrayOf(LabelType.HOME, LabelType.WORK, LabelType.OTHER)
            .map { LabelType.toLabel(it) }.toTypedArray()

    /**
     * A label stored under a type's English name ("mobile", "Home") in the app's language; any
     * other label, or none, as the mobile label or as it is.
     */
    fun getLocalizedLabel(label: String?, context: Context): String? {
        // Null or empty gives the mobile label. Example: " Work " gives the localized work label,
        // while a custom label such as "Gym" comes back untrimmed and unchanged.
        if (label.isNullOrEmpty()) return context.getString(R.string.title_mobile)
        val type = LabelType.values().firstOrNull { it.name.equals(label.trim(), ignoreCase = true) }
        return if (type != null) context.getString(type.textRes) else label
    }

    /**
     * Writes the contact. Mode 2 with contacts of the same name adds the numbers, emails and photo
     * to the first of them; otherwise a new contact is made. Blank rows are left out. True when the
     * address book took the write.
     */
    fun saveContact(context: Context, name: String, numbers: List<NumberItem>, emails: List<ContactEmail>?,
                    photo: ByteArray?, sameNameIds: ArrayList<Int>, mode: Int): Boolean {
        val ops = ArrayList<ContentProviderOperation>()
        // A merge needs mode 2 and at least one same-name id. If the contact has no raw contact,
        // the result is also null, and a new contact is made instead.
        val rawId = if (mode == 2 && sameNameIds.isNotEmpty()) rawContactId(context, sameNameIds[0].toLong()) else null
        // Every data row must point at its raw contact. For a new contact this is a back reference
        // to the result of operation 0, the raw contact insert added first below. For a merge it
        // is the existing raw id.
        fun data(mime: String): ContentProviderOperation.Builder {
            val b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            if (rawId == null) b.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            else b.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
            return b.withValue(ContactsContract.Data.MIMETYPE, mime)
        }
        // These inserts must stay at the front of ops, because every data row's back reference
        // reads index 0. A null account type and name leave the new raw contact without an
        // account.
        if (rawId == null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build())
            ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build())
        }
        for (number in numbers) {
            // Null or blank numbers are skipped. A label that matches no type is saved with the
            // phone's TYPE_OTHER.
            if (number.number.isNullOrBlank()) continue
            ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, number.number)
                    .withValue(CommonDataKinds.Phone.TYPE, LabelType.fromLabel(number.label).phoneType).build())
        }
        for (email in emails.orEmpty()) {
            if (email.getEmail().isNullOrBlank()) continue
            ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, email.getEmail())
                    .withValue(CommonDataKinds.Email.TYPE, LabelType.fromLabel(email.getLabel()).emailType).build())
        }
        if (photo != null) {
            ops.add(data(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Photo.PHOTO, photo).build())
        }
        // Any exception thrown while applying the batch is logged and reported as false.
        return try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: Exception) {
            Logger.error(TAG, "saveContact: " + e.message)
            false
        }
    }

    /**
     * A negative id returns false without touching the provider. Otherwise the result is true only
     * when at least one row was deleted.
     */
    fun deleteContact(context: Context, extId: Long): Boolean {
        if (extId < 0) return false
        return try {
            context.contentResolver.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId), null, null) > 0
        } catch (e: Exception) {
            Logger.error(TAG, "deleteContact: " + e.message)
            false
        }
    }

    /**
     * Takes the first raw contact of the given contact, in the order the provider returns them.
     * Returns null when the query gives no cursor or no rows. use closes the cursor on both paths.
     */
    private fun rawContactId(context: Context, contactId: Long): Long? {
        context.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
                ContactsContract.RawContacts.CONTACT_ID + " = ?", arrayOf(contactId.toString()), null)?.use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return null
    }
}

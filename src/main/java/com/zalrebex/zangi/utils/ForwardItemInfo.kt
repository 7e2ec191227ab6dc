/*
 * Holds one entry of a forward-target list: an optional contact or conversation, a content type,
 * optional text, a mutable selection flag and a list of numbers. Equality and hashing go by
 * itemId, except for the id -100.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation

class ForwardItemInfo(
        private val itemId: Long,
        val contact: ZangiContact?,
        val conversation: Conversation?,
        val contentType: ContentType,
        val text: String?,
        selected: Boolean
) {

    var selected = selected
    val numbers = ArrayList<String>()

    // Items with id -100 are compared by identity
    override fun equals(other: Any?): Boolean {
        // The id checked against -100 is the other item's; the cast throws if other is null or not
        // a ForwardItemInfo.
        val id = (other as ForwardItemInfo).itemId
        if (id == -100L) {
            return super.equals(other)
        }
        return id == this.itemId
    }

    override fun hashCode(): Int {
        if (this.itemId == -100L) {
            return super.hashCode()
        }
        // Every id other than -100 shares this constant, so items with equal ids always have equal
        // hashes.
        return 1234567
    }

    enum class ContentType(val value: Int) {
        FAVORITE_TYPE(0), CONTACT_TYPE(1), CHAT_TYPE(2), CREATE_CONTACT_TYPE(3), PERSONAL_TYPE(4), TITLE_TYPE(5), SEARCH_TYPE(6);

        /**
         * The lookup is built from every constant, keyed by its Int value.
         */
        companion object ContentTypeMap : LookupMap<Int, ContentType>(values().associateBy(ContentType::value))
    }
}

/*
 * Typing-indicator entry whose equality, hash code and ordering use only the sender, so sets and
 * sorted collections keep one entry per sender.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.RepeatableItem
import java.io.Serializable

class TypingObject (var from: String,var email: String,var jid: String?,var isGroup: Boolean,
) :Comparable<TypingObject>, RepeatableItem, Serializable{
    override var createTime: Long = 0
    override fun equals(other: Any?): Boolean {
        return from == (other as TypingObject).from
    }

    override fun hashCode(): Int {
        return from.hashCode()
    }

    override fun compareTo(other: TypingObject): Int {
        return from.compareTo(other.from)
    }
}

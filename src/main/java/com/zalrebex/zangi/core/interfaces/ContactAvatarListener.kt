package com.zalrebex.zangi.core.interfaces

/**
 * Drops the avatar pictures kept for a contact key.
 */
interface ContactAvatarListener {
    fun deleteContactAvatars(key: String?)
}

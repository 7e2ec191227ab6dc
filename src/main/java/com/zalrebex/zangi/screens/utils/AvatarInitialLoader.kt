package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.widget.ImageView
import com.zalrebex.zangi.core.model.contact.ZangiContact

/**
 * Contact avatars by number or contact: the saved picture, else the initials.
 */
class AvatarInitialLoader(context: Context?, defaultImage: Int) : AvatarLoader(context, defaultImage, false) {

    fun loadAvatar(key: String?, imageView: ImageView?, defaultRes: Int) = load(key, imageView, defaultRes)

    /** The contact's picture suffix, else its first number. */
    fun loadAvatar(contact: ZangiContact?, imageView: ImageView?, defaultRes: Int) {
        val key = contact?.ppUriSuffix?.takeIf { it.isNotEmpty() }
                ?: contact?.numbers?.firstOrNull()?.let { if (!it.fullNumber.isNullOrEmpty()) it.fullNumber else it.number }
        load(key, imageView, defaultRes)
    }
}

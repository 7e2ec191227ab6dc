/*
 * Loads a small avatar image for a contact, draws it into a rectangle on a Canvas and checks
 * whether a touch lands on it. Call loadAvatar first; setBounds then sets the rectangle that both
 * draw and isAvatarClicked use. Loaded drawables go into a static map keyed by phone number that
 * every instance shares, so a later load for the same number reuses it.
 */
package com.zalrebex.zangi.utils

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.MotionEvent
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.ChatNavigator

class ContactAvatar {
    companion object {
        /**
         * Keyed by the number passed to loadAvatar, not by the size-qualified BitmapCache key.
         */
        val cache = HashMap<String, BitmapDrawable>()
        private val defaultAvatarSize = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
    }

    private var drawable: BitmapDrawable? = null

    open fun getCurrentSize(): Int {
        return currentSize
    }

    private var currentSize = 0

    private var bounds = Rect()

    /**
     * Reports the small avatar size once a drawable is loaded, otherwise 0; it must be called
     * again after loadAvatar or reset to stay current.
     */
    open fun updateSize() {
        if (drawable != null) {
            currentSize = ContactAvatar.defaultAvatarSize
        } else {
            currentSize = 0
        }
    }

    /**
     * Clearing the drawable makes draw paint nothing and isAvatarClicked return false; currentSize
     * is left unchanged until updateSize runs.
     */
    open fun reset() {
        drawable = null
        bounds = Rect()
    }

    // Tries the drawable cache, the bitmap cache, the avatar file, a generated avatar and finally the default image.
    open fun loadAvatar(number: String, email: String) {
        // A hit here skips every later lookup, and because bitmapInner then stays null, the map
        // entry is not rewritten.
        drawable = ContactAvatar.cache[number]
        val coreService = ZangiEngine.getInstance().getContactService()
        val contact = coreService.getContactByNumber(number) ?: coreService.getContactByEmail(email)
        // Uses the contact's extId when a contact matches the number or email, otherwise the
        // number itself.
        val avatarId = contact?.extId?.toString() ?: number
        val cacheInner = BitmapCache.instance
        // Avatar id followed by the small size: with id 42 and a size of 96, the key is "4296".
        val keyInner = "$avatarId${AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)}"
        var bitmapInner = if ((drawable == null)) cacheInner.getBitmap(keyInner) else null
        if (bitmapInner == null && drawable == null) {
            val optionsInner = BitmapFactory.Options()
            optionsInner.outWidth = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
            optionsInner.outHeight = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
            // A sample size of 1 decodes the file at full resolution.
            optionsInner.inSampleSize = 1
            // These two options are only set below Lollipop, where the platform still honours
            // them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                optionsInner.inPurgeable = true
                optionsInner.inInputShareable = true
            }
            bitmapInner = BitmapFactory.decodeFile(AvatarImageView.getAvatarFilePath(avatarId, AvatarImageView.Companion.AvatarSizeType.SMALL), optionsInner)
            if (bitmapInner == null) {
                bitmapInner = AvatarImageView.loadAvatarBitmap(MainApplication.getContext(), number, contact?.extId, false, AvatarImageView.Companion.AvatarSizeType.SMALL)
            }
        }
        if (bitmapInner == null && drawable == null) {
            // Last fallback, so after a load a drawable exists unless even this resource fails to
            // decode.
            bitmapInner = BitmapFactory.decodeResource(MainApplication.getContext().getResources(), R.drawable.default_contact_avatar_big)
        }
        if (bitmapInner != null) {
            drawable = BitmapDrawable(MainApplication.getContext().getResources(), bitmapInner)
            val drawableInner = drawable
            if (drawableInner != null) {
                ContactAvatar.cache[number] = drawableInner
            }
        }
    }

    open fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.left = left
        bounds.right = right
        bounds.top = top
        bounds.bottom = bottom
    }

    open fun draw(canvas: Canvas) {
        val drawableInner = drawable
        if (drawableInner != null) {
            drawableInner.setBounds(bounds)
            drawableInner.draw(canvas)
        }
    }

    /**
     * True only for an ACTION_DOWN event whose point falls inside the bounds, while the current
     * conversation is not from the server and an avatar has been loaded.
     */
    open fun isAvatarClicked(event: MotionEvent?): Boolean {
        if (ChatNavigator.getCurrentConversation() != null) {
            val conversation = ChatNavigator.getCurrentConversation()
            if (!conversation?.isFromServer!! && drawable != null && event != null) {
                val result = event.getAction() == MotionEvent.ACTION_DOWN && bounds.contains(event.getX().toInt(), event.getY().toInt())
                if (result) {
                    return true
                }
            }
        }
        return false
    }
}

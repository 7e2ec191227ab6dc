/*
 * Turns drawable resources into cached Drawable and Bitmap values for the chat screens and nearby
 * UI. Each property is a Kotlin lazy value, built the first time it is read, either through one of
 * the three private loaders or directly with ContextCompat.getDrawable. The nested BitmapManager
 * reads groups of these properties so that they are built ahead of first use. The loaders catch
 * every exception and return null, and the two public getBitmap overloads render a resource on
 * demand without caching anything.
 */
package com.zalrebex.zangi.managers

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.content.res.AppCompatResources

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication

object ChatDrawables {

    /**
     * Lazy keeps one instance, so every reader gets the same Drawable object, and bounds, tint or
     * alpha set by one caller are seen by the others.
     */
    val trashImageDrawable: Drawable? by lazy { loadDrawable(R.drawable.deletet_file) }

    /**
     * A null result from loadBitmap is cached like any other value, so a failed load is not
     * retried on later reads.
     */
    val statusEmptyBitmap: Bitmap? by lazy { loadBitmap(R.drawable.status_empty) }

    /**
     * FONT_SCALE_SIZE is read only once, on first access, so changing that setting later does not
     * redraw this cached bitmap.
     */
    val serverDeliveredBitmap by lazy { loadScaledBitmap(R.drawable.status_sent, true) }

    val serverDeliveredWhiteBitmap by lazy { loadScaledBitmap(R.drawable.white_status_sent, true) }

    val userDeliveredBitmap by lazy { loadScaledBitmap(R.drawable.status_delivered, true) }

    val seenBitmap by lazy { loadScaledBitmap(R.drawable.status_seen, true) }

    val editedMessageBitmap by lazy { loadBitmap(R.drawable.ic_edited_message) }

    /**
     * This property and the other direct ContextCompat.getDrawable properties have no try block,
     * so a missing resource throws to the first reader, and because lazy does not store an
     * exception, the next read tries again.
     */
    val smallBubbleIncomingDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_incoming) }

    val timeLayoutDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_item_time_layout_background) }

    val bubbleIncomingShapeDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_incoming_shape) }

    val bubbleVoiceOutgoingShapeDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_voice_outgoing_shape) }

    val smallBubbleForVoiceDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_for_voice) }

    val smallBubbleOutgoingDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_outgoing) }

    val bubbleOutgoingShapeDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_outgoing_shape) }

    val bottomSheetShapeDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bottom_sheet_background) }

    val linkBackgroundDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.link_shape) }

    /**
     * Check box icons are flattened to Bitmap by loadBitmap and are drawn at the resource's
     * intrinsic size.
     */
    val checkBoxChecked by lazy { loadBitmap(R.drawable.ic_selected_check_box) }

    val forwardIcon by lazy { loadBitmap(R.drawable.ic_share_from_chat) }

    val checkBoxUnChecked by lazy { loadBitmap(R.drawable.ic_checkbox_unchecked) }

    val checkBoxEnabled by lazy { loadBitmap(R.drawable.ic_selected_enable_check_box) }

    /**
     * If loadBitmap returns null, the BitmapDrawable is still created with no bitmap and draws
     * nothing, so this property itself is not null.
     */
    val bottomSheetOpenMenuContainerDrawable: Drawable? by lazy { BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_plus_action)) }

    val clearGifButton: Drawable? by lazy { BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_clear_search)) }

    val cancelSelectedDrawable: Drawable? by lazy { BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_close_action)) }

    /**
     * Declared as BitmapDrawable rather than Drawable, so callers can reach its bitmap without a
     * cast.
     */
    val bottomSheetEmotionsButtonDrawable: BitmapDrawable? by lazy { BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_stickerpanel_emoji)) }

    val openKeyBoardDrawable: BitmapDrawable? by lazy { BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_chat_keyboard)) }

    val playVoiceFileDrawable by lazy { loadBitmap(R.drawable.ic_play_voice) }

    val pauseVoiceFileDrawable by lazy { loadBitmap(R.drawable.ic_pause_voice) }

    val deleteVoiceFileDrawable by lazy { loadBitmap(R.drawable.ic_delete_voice) }

    val bottomSheetCenterContainerDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_edit_text_input_background) }

    val sendBtnBackgroundDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.send_button_background) }

    val takePhotoBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.take_photo_background) }

    val locationBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.location_background) }

    val fileBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.file_background) }

    val playVideoDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.play_button) }

    val cancelBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.cancel_background) }

    val contactBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.contact_background) }

    val selectedStateBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.selected_state_background) }

    /**
     * Uses the same resource as selectedStateBackground but has its own lazy, so the two are
     * separate Drawable objects that can hold different bounds.
     */
    val chatGalleryItemBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.selected_state_background) }

    val itemForgroundTranspatent: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.item_forground_black_transparency) }

    val statusViewBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.message_date_background) }

    val permissionBtnBackground: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.app_color_button) }

    val galleryFloatingDrawable by lazy { loadBitmap(R.drawable.ic_send_gallery) }

    val chatGalleryUnSelectedIcon by lazy { loadBitmap(R.drawable.not_selected_image) }

    val editFloatingBtnIcon by lazy { loadBitmap(R.drawable.ic_send_preview) }

    val takePhotoBtnIcon by lazy { loadBitmap(R.drawable.ic_send_camera) }

    val sendMessageDrawable by lazy { loadBitmap(R.drawable.ic_send_big) }

    val createLocationDrawable by lazy { loadBitmap(R.drawable.ic_send_location) }

    val createShareDrawable by lazy { loadBitmap(R.drawable.ic_action_share) }

    val filesOpenDrawable by lazy { loadBitmap(R.drawable.ic_send_file) }

    val createContactsDrawable by lazy { loadBitmap(R.drawable.ic_send_contact) }

    /**
     * Its type is inferred from loadDrawable as Drawable?.
     */
    val inviteFriendDrawable by lazy { loadDrawable(R.drawable.ic_invite_frand_heart_cont_tab) }

    val favoriteDrawable: Drawable? by lazy { loadDrawable(R.drawable.ic_favorite_user_cont_tab) }

    val defaultAvatarDrawable: Drawable? by lazy { loadDrawable(R.drawable.ic_default_contact_avatar) }

    val groupIconDrawable: Drawable? by lazy { loadDrawable(R.drawable.ic_group_icon) }

    /**
     * Builds the values of each group ahead of their first use, e.g. while the engine starts.
     */
    object BitmapManager {
        /**
         * Each property read inside listOf runs its lazy initializer if it has not run yet; a
         * second call only returns the cached values, and the list may hold nulls.
         */
        fun preloadCore() = listOf(trashImageDrawable, defaultAvatarDrawable, groupIconDrawable, favoriteDrawable, inviteFriendDrawable, checkBoxChecked, checkBoxUnChecked, checkBoxEnabled)

        /**
         * Covers the bubble shapes, the time and link backgrounds, the bottom sheet and the send
         * icon.
         */
        fun preloadChat() = listOf(smallBubbleIncomingDrawable, smallBubbleOutgoingDrawable, smallBubbleForVoiceDrawable, bubbleIncomingShapeDrawable, bubbleOutgoingShapeDrawable, bubbleVoiceOutgoingShapeDrawable, timeLayoutDrawable, linkBackgroundDrawable, bottomSheetShapeDrawable, sendMessageDrawable)

        fun preloadFiles() = listOf(fileBackground, filesOpenDrawable, playVoiceFileDrawable, pauseVoiceFileDrawable, deleteVoiceFileDrawable, playVideoDrawable, cancelBackground)

        fun preloadStickers() = listOf(bottomSheetEmotionsButtonDrawable, openKeyBoardDrawable, clearGifButton)

        /**
         * Reading the three scaled status bitmaps here fixes their size with the font scale stored
         * at that moment.
         */
        fun preloadStatus() = listOf(statusEmptyBitmap, serverDeliveredBitmap, serverDeliveredWhiteBitmap, userDeliveredBitmap, seenBitmap, editedMessageBitmap, statusViewBackground)

        fun preloadLocation() = listOf(locationBackground, createLocationDrawable)
    }

    // Before Lollipop the drawable is wrapped so it can be tinted without affecting shared state.
    @Suppress("Deprecation")
    private fun loadDrawable(id: Int): Drawable? {
        // Any failure, including a bad resource id, ends in the catch below and returns null.
        try {
            var drawable = AppCompatResources.getDrawable(MainApplication.getContext(), id)
            // On Lollipop and later the drawable is returned as loaded, which may be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return drawable
            }
            if (drawable != null) {
                // mutate gives the wrapped drawable its own state, so a tint set on it does not
                // reach other drawables built from the same resource.
                drawable = DrawableCompat.wrap(drawable).mutate()
                return drawable
            } else {
                // The throw sends a null drawable into the catch, which returns null.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            // The exception is dropped without logging, so a caller sees only the null.
            return null
        }
    }

    @Suppress("Deprecation")
    private fun loadBitmap(id: Int): Bitmap? {
        try {
            var drawable = AppCompatResources.getDrawable(MainApplication.getContext(), id)
            // The empty branch lets Lollipop and later skip wrapping; a null drawable is then
            // caught by the check below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            } else if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable).mutate()
            } else {
                throw NullPointerException()
            }
            if (drawable != null) {
                // The bitmap takes the drawable's intrinsic size: a 24 by 24 icon uses 24 * 24 * 4
                // = 2304 bytes in ARGB_8888. A drawable with no intrinsic size reports -1,
                // createBitmap throws, and null is returned.
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Bounds cover the whole canvas, so the drawable fills the bitmap.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            return null
        }
    }

    // Draws the drawable shrunk by the stored font scale when that scale is below 1.
    @Suppress("Deprecation")
    private fun loadScaledBitmap(id: Int, divideOnPhi: Boolean): Bitmap? {
        try {
            var drawable = AppCompatResources.getDrawable(MainApplication.getContext(), id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            } else if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable).mutate()
            } else {
                throw NullPointerException()
            }
            if (drawable != null) {
                // The bitmap keeps the full intrinsic size even when scaled; only the drawn area
                // shrinks.
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val zangiEngine: ZangiEngine = ZangiEngine.getInstance()
                // Defaults to 1 when no value is stored, which leads to the unscaled branch.
                val scale = zangiEngine.configurationService.getFloat("FONT_SCALE_SIZE", 1f)
                if (scale < 1) {
                    // Drawn from the top-left corner, with the rest left transparent: a 30 by 30
                    // icon at scale 0.85 gets bounds of 25 by 25, since 25.5 is truncated by
                    // toInt.
                    drawable.setBounds(0, 0, (canvas.width * scale).toInt(), (canvas.height * scale).toInt())
                } else {
                    // A scale of 1 or more never enlarges the drawing; it fills the bitmap
                    // exactly.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                }
                drawable.draw(canvas)
                return bitmap
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            return null
        }
    }

    @Suppress("Deprecation")
    fun getBitmap(activity: Activity?, id: Int): Bitmap? {
        // A null activity returns null at once, with no fallback to the application context as the
        // Context overload has.
        activity ?: return null
        try {
            // The activity is passed as the context, so theme attributes in the drawable resolve
            // against that activity's theme.
            var drawable = AppCompatResources.getDrawable(activity, id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            } else if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable).mutate()
            } else {
                throw NullPointerException()
            }
            if (drawable != null) {
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            return null
        }
    }

    @Suppress("Deprecation")
    fun getBitmap(context: Context?, id: Int): Bitmap? {
        try {
            // A null context falls back to the application context, so this overload returns null
            // only when loading or drawing fails.
            var drawable = AppCompatResources.getDrawable(context ?: MainApplication.getContext(), id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            } else if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable).mutate()
            } else {
                throw NullPointerException()
            }
            if (drawable != null) {
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            return null
        }
    }
}

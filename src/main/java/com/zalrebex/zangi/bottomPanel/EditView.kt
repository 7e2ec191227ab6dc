/*
 * Builds the bar shown while a message is being edited. It holds an edit icon at the start edge, a
 * container with a bold title above a one-line preview of the message, and a close button at the
 * end edge. The init block creates all children in code, and the preview is positioned below the
 * title's id inside the container. Callers set editText to show the preview, which also switches
 * the bar between the emoji height and the normal height, and use editCancel to react to the close
 * button.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.setMarginEndCompat

class EditView(context: Context) : RelativeLayout(context) {
    /**
     * Normal bar height in pixels; the editText setter switches the height between this resource
     * and the smile-height resource.
     */
    private val thisMinHeight: Int = context.resources.getDimensionPixelOffset(R.dimen.reply_view_height)
    /**
     * Public and nullable so the host can attach a click listener after construction.
     */
    var editCancel: ImageView? = null
    private lateinit var titleAndMessageContainer: RelativeLayout
    private lateinit var editIcon: ImageView
    private lateinit var editMessage: TextView
    private lateinit var editTitle: TextView

    init {
        // Fixed id so sibling views in a RelativeLayout parent can be positioned relative to this
        // bar.
        id = R.id.edit_message_container
        layoutParams = RelativeLayout.LayoutParams(org.jetbrains.anko.wrapContent, thisMinHeight)
        // Children are added in this order, so the close button is drawn last and appears on top
        // of the others where they overlap.
        createEditIcon()
        createTitleAndMessageContainer()
        createEditCancel()
    }

    private fun createEditCancel() {
        editCancel = ImageView(context)
        val params = RelativeLayout.LayoutParams(dpToPx(36), dpToPx(36))
        // Start and end rules exist from API 17; older versions align to the right edge instead.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        params.setMarginEndCompat(dpToPx(11))
        editCancel?.layoutParams = params
        editCancel?.setImageResource(R.drawable.ic_close_action)
        editCancel?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        addView(editCancel)
    }

    private fun createEditIcon() {
        editIcon = ImageView(context)
        val params = RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24))
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        // On API 17 and up, the start margin follows layout direction; below that, a left margin
        // of the same 13dp is used.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            params.marginStart = dpToPx(13)
        } else {
            params.leftMargin = dpToPx(13)
        }
        params.bottomMargin = dpToPx(10)
        editIcon?.layoutParams = params
        editIcon?.setImageResource(R.drawable.ic_action_edit)
        addView(editIcon)
    }

    private fun createEditMessage() {
        editMessage = TextView(context)
        val params = RelativeLayout.LayoutParams(org.jetbrains.anko.wrapContent, org.jetbrains.anko.wrapContent)
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        // Places the preview under the sibling that has id edit_message_text, which
        // createEditTitle assigns to the title.
        params.addRule(RelativeLayout.BELOW, R.id.edit_message_text)
        editMessage?.layoutParams = params
        editMessage?.gravity =
                if (LayoutDirectionManager.isRtl()) Gravity.END or Gravity.BOTTOM
                else Gravity.START or Gravity.BOTTOM
        editMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        editMessage?.ellipsize = TextUtils.TruncateAt.END
        // One line with an end ellipsis, so long messages are cut short rather than making the bar
        // taller.
        editMessage?.maxLines = 1
        editMessage?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        titleAndMessageContainer?.addView(editMessage)
    }

    private fun createEditTitle() {
        editTitle = TextView(context)
        // Anchor id for the preview's BELOW rule in createEditMessage.
        editTitle?.id = R.id.edit_message_text
        val params = RelativeLayout.LayoutParams(org.jetbrains.anko.wrapContent, org.jetbrains.anko.wrapContent)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        editTitle?.layoutParams = params
        editTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        editTitle?.maxLines = 1
        editTitle?.typeface = Typeface.SANS_SERIF
        editTitle?.typeface = Typeface.DEFAULT_BOLD
        editTitle?.ellipsize = TextUtils.TruncateAt.END
        // The title text is fixed; only the preview under it changes with editText.
        editTitle?.text = context.resources.getString(R.string.edit)
        editTitle?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        titleAndMessageContainer.addView(editTitle)
    }

    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(org.jetbrains.anko.wrapContent, org.jetbrains.anko.wrapContent)
        // A 61dp left margin clears the icon, which occupies 13dp to 37dp from the left; the right
        // margin comes from a dimension resource.
        params.setMargins(dpToPx(61),
                dpToPx(4),
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin),
                0)
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        titleAndMessageContainer?.layoutParams = params
        createEditTitle()
        createEditMessage()
        addView(titleAndMessageContainer)
    }

    /**
     * Non-null text updates the preview and the bar height; null clears the preview but keeps the
     * current height and isEmojy.
     */
    var editText: String? = null
        set(value) {
            field = value
            if (field != null) {
                editMessage?.text = value.toString()
                // The result picks which height resource applies, and the StringBuilder passed in
                // is discarded after the call.
                isEmojy = SmileGetterItem.parseEmojisResult(field, StringBuilder())
                if (isEmojy) {
                    // Height falls back to 0 when the main context is unavailable; nothing changes
                    // if layoutParams is null, which the init block prevents by setting it.
                    this.layoutParams?.height = MainApplication.getMainContext()?.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt()
                            ?: 0
                } else {
                    this.layoutParams?.height = MainApplication.getMainContext()?.resources?.getDimension(R.dimen.reply_view_height)?.toInt()
                            ?: 0
                }
            } else {
                editMessage?.text = ""
            }
        }

    /**
     * Holds the classification from the last non-null editText; it stays false until non-null text
     * is set.
     */
    var isEmojy = false
}

/*
 * Builds the whole view tree for one incoming chat row in code: a vertical LinearLayout with a
 * bold single-line group label on top and a RelativeLayout cloud below it. The cloud holds an
 * avatar pinned to its bottom start and a relative container that holds the message card and a
 * small bubble tail. The constructor runs each builder once, and the avatar must exist before the
 * card container refers to its id. The built children are kept in fields so configureWithReply and
 * configureWithoutReply can restyle the card later. Lollipop and newer get a CardView as the card
 * and older releases a RelativeLayout, while JELLY_BEAN_MR1 checks choose start/end rules or
 * left/right fallbacks.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

/**
 * isRTL is read only while the children are built in init, so changing it afterwards does not
 * re-lay out an existing row.
 */
class IncomingMessagesContainer(context: Context, private var isRTL: Boolean) : LinearLayout(context) {

    /**
     * These fields are nullable because the builders called from init fill them, not the
     * declarations.
     */
    private var cloudLayout: RelativeLayout? = null
    private var cardRelative: RelativeLayout? = null
    private var contactAvatar: AvatarImageView? = null
    private var groupText: TextView? = null
    private var messagesCardView: View? = null
    private var smallBubble: View? = null

    init {
        orientation = LinearLayout.VERTICAL
        id = R.id.incoming_messages_container
        // These are the layout params AbsListView expects for its children; width fills the parent
        // and height follows the content.
        layoutParams = AbsListView.LayoutParams(matchParent, wrapContent)
        backgroundColor = ContextCompat.getColor(context, R.color.color_dark_gray_full_trans)
        isClickable = context.resources.getBoolean(R.bool.chat_item_is_clickable)
        // Blocking descendant focus keeps the label, avatar and card from taking focus, so focus
        // and clicks stay on this container.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        isFocusable = false
        // With clipping off, children may draw past this layout's bounds.
        clipChildren = false
        // Touch-mode focus follows the two-pane resource flag, so only two-pane configurations can
        // highlight the row through focus.
        isFocusableInTouchMode = context.resources.getBoolean(R.bool.has_two_panes)
        // createView runs last in init because it reads isRTL and the context.
        createView()
    }

    private fun createView() {
        // The label is added first so the vertical orientation places it above the cloud.
        createGroupText()
        createCloudLayout()
    }


    private fun createGroupText() {
        groupText = TextView(context)
        groupText?.id = R.id.incoming_messages_group_text
        val textParam = LinearLayout.LayoutParams(wrapContent, matchParent)
        textParam.gravity = Gravity.CENTER_HORIZONTAL
        // Each resource lookup falls back to 0, so a missing context gives zero margins rather
        // than an exception.
        textParam.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_top_padding) ?: 0
        textParam.bottomMargin = context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_bottom_padding) ?: 0
        groupText?.layoutParams = textParam
        groupText?.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
        groupText?.let { it.singleLine = true }
        groupText?.textColor = ContextCompat.getColor(context, R.color.color_white)
        // The pixel unit stops the already-converted dimension from being scaled a second time;
        // getDimensionPixelOffset truncates, so 14.6px becomes 14.
        groupText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size) ?: 0).toFloat())
        groupText?.setTypeface(null, Typeface.BOLD)
        addView(groupText)
    }

    private fun createCloudLayout() {
        cloudLayout = RelativeLayout(context)
        cloudLayout?.id = R.id.incoming_messages_cloud_layout
        val cloudLayoutParam = LinearLayout.LayoutParams(matchParent, matchParent)
        // Only in RTL is the cloud given bottom|end gravity; otherwise it keeps the default
        // gravity of the LinearLayout.
        if (isRTL) cloudLayoutParam.gravity = Gravity.BOTTOM or Gravity.END
        cloudLayout?.layoutParams = cloudLayoutParam
        // The avatar has to be built before the card container, because createCardRelative reads
        // contactAvatar!!.id; swapping these two calls throws a null-pointer exception.
        createContactAvatar()
        createCardRelative()
        this.addView(cloudLayout)
    }

    private fun createCardRelative() {
        cardRelative = RelativeLayout(context)
        cardRelative?.id = R.id.incoming_messages_card_relative
        val cardRelativeParam = RelativeLayout.LayoutParams(matchParent, wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            // The container starts after the avatar and is also aligned to the parent's end, so it
            // spans from the avatar's edge to the far side of the cloud.
            cardRelativeParam.addRule(RelativeLayout.END_OF, contactAvatar!!.id)
        else
            cardRelativeParam.addRule(RelativeLayout.RIGHT_OF, contactAvatar!!.id)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            cardRelativeParam.addRule(RelativeLayout.ALIGN_PARENT_END)
        else
            cardRelativeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        cardRelative?.layoutParams = cardRelativeParam
        createMessagesCardView()
        // The small bubble is added after the card, so it draws above the card where the two
        // overlap.
        createSmallBubble()
        cloudLayout?.addView(cardRelative)
    }

    private fun createContactAvatar() {
        contactAvatar = AvatarImageView(context)
        contactAvatar?.id = R.id.incoming_messages_contact_avatar
        // The same dimension is used for width and height, which makes the avatar square.
        val contactParam = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0)
        val marginStartEnd = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings) ?: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            contactParam.marginStart = marginStartEnd
        else
            contactParam.leftMargin = marginStartEnd
        // Pinning the avatar to the bottom lines it up with the small bubble, which is also
        // aligned to the bottom.
        contactParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        contactAvatar?.layoutParams = contactParam
        cloudLayout?.addView(contactAvatar)
    }

    private fun createMessagesCardView() {
        // CardView is used on Lollipop and above, older versions get a plain RelativeLayout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messagesCardView = CardView(context)
            messagesCardView?.id = R.id.incoming_messages_main_card
            val mainLayoutParam = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            mainLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            // There is 1dp of space above the card and 3dp below it.
            mainLayoutParam.topMargin = dpToPx(1)
            mainLayoutParam.bottomMargin = dpToPx(3)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                mainLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START)
            else
                mainLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            // In RTL the start spacing becomes left padding inside the card; otherwise it becomes
            // a start (or left) margin outside the card, which moves the card itself.
            if (isRTL) {
                messagesCardView?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0, 0, 0, 0)
            } else {
                val mainLayparm = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding)
                        ?: 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mainLayoutParam.marginStart = mainLayparm
                else
                    mainLayoutParam.leftMargin = mainLayparm
            }
            messagesCardView?.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            // After the params are applied, the CardView gets no corner-overlap inset, elevation
            // and radius from dimens, and a null card background color.
            messagesCardView?.layoutParams = mainLayoutParam
            (messagesCardView as CardView).setPreventCornerOverlap(false)
            (messagesCardView as CardView).cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0.0f
            (messagesCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
            (messagesCardView as CardView).setCardBackgroundColor(null)
        } else {
            // The fallback card gets the same params, margins and padding, but no radius or
            // elevation.
            messagesCardView = RelativeLayout(context)
            messagesCardView?.id = R.id.incoming_messages_main_card
            val mainLayoutParam = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            mainLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            mainLayoutParam.topMargin = dpToPx(1)
            mainLayoutParam.bottomMargin = dpToPx(3)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                mainLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START)
            else
                mainLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            if (isRTL) {
                messagesCardView?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0, 0, 0, 0)
            } else {
                val mainLayparm = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding)
                        ?: 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mainLayoutParam.marginStart = mainLayparm
                else
                    mainLayoutParam.leftMargin = mainLayparm
            }
            messagesCardView?.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            messagesCardView?.layoutParams = mainLayoutParam
        }
        cardRelative?.addView(messagesCardView)
    }

    private fun createSmallBubble() {
        smallBubble = View(context)
        smallBubble?.id = R.id.incoming_messages_small_bubble
        val smallBubbleParam = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0)
        // The tail sits at the bottom-start corner of the card container, next to the avatar.
        smallBubbleParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            smallBubbleParam.addRule(RelativeLayout.ALIGN_PARENT_START)
        else
            smallBubbleParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        smallBubble?.layoutParams = smallBubbleParam
        smallBubble?.background = ContextCompat.getDrawable(context, R.drawable.conversation_small_bubble_incoming)
        cardRelative?.addView(smallBubble)
    }

    /**
     * Sets the bubble drawable as the card's background and reapplies radius and elevation. The
     * CardView casts only run on Lollipop and newer, the same condition under which
     * createMessagesCardView built a CardView.
     */
    fun configureWithReply() {
        messagesCardView?.background = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (this.messagesCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat()
                    ?: 0f
            (this.messagesCardView as CardView).cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat()
                    ?: 0f
        }
    }

    /**
     * Removes the background and, on Lollipop and newer, sets elevation to 0 while the radius
     * stays as it was. Calling this and configureWithReply in turn switches the card between both
     * looks, because each one sets the background and the elevation itself.
     */
    fun configureWithoutReply() {
        messagesCardView?.background = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (this.messagesCardView as CardView).setCardBackgroundColor(null)
            (this.messagesCardView as CardView).cardElevation = 0f
        }
    }

}

/*
 * Builds a recent-call list row in code: an avatar on the start side, a vertical block with the
 * display number and a call-count line, a date plus info button anchored to the end, and a
 * one-pixel bottom divider. The init block calls the builders in a fixed order, and each container
 * must exist before the helpers that fill it, because those helpers add views straight into the
 * lateinit layouts. Views are placed by RelativeLayout rules that point at the ids set here, so
 * ids and rule targets must stay in step.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView

import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class RecentItemView(context: Context) : RelativeLayout(context) {

    lateinit var avatarImg: AvatarImageView
    lateinit var tvDisplayNumber: TextView
    lateinit var tvRecentCallCount: TextView
    lateinit var recentDate: TextView
    lateinit var recentInfoImg: ImageView
    lateinit var recentInfoLayout: LinearLayout
    lateinit var divider: View
    lateinit var displayNumberLayout: LinearLayout

    init {
        // The row is never shorter than dpToPx(75), even when its texts are empty.
        minimumHeight = dpToPx(75)
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        layoutParams = ViewGroup.LayoutParams(wrapContent, wrapContent)

        // Order matters only for initialisation: sibling ids used in rules are resolved when
        // RelativeLayout lays out, so the display block may point at recent_info before that
        // layout has been added.
        createAvatarImage()
        createDisplayNumberLayout()
        createRecentInfoLayout()
        createDivide()
    }

    fun createAvatarImage() {
        avatarImg = AvatarImageView(context).apply {
            id = R.id.avatar_image
            avatarSizeType = AvatarImageView.Companion.AvatarSizeType.BIG

            val w = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
            val h = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
            layoutParams = RelativeLayout.LayoutParams(w, h).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                leftMargin = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
                rightMargin = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)

                // Left and right margins cover older platforms; on API 17 and above the start and
                // end margins are also set so the spacing mirrors in right-to-left layouts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginEnd = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
                    marginStart = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
                }
            }


        }
        addView(avatarImg)
    }

    fun createDisplayNumber() {
        tvDisplayNumber = TextView(context).apply {
            id = R.id.recent_display_number
            ellipsize = TextUtils.TruncateAt.END
            this.singleLine = true
            TextViewCompat.setTextAppearance(this, R.style.ContactNameSemiBold)

            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        displayNumberLayout.addView(tvDisplayNumber)
    }

    fun createDisplayNumberLayout() {
        displayNumberLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL

            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Fills the gap between the avatar and the info block; without both anchors a
                    // long number could run under the date and button.
                    addRule(RelativeLayout.START_OF, R.id.recent_info)
                } else {
                    addRule(RelativeLayout.LEFT_OF, R.id.recent_info)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.END_OF, R.id.avatar_image)
                } else {
                    addRule(RelativeLayout.RIGHT_OF, R.id.avatar_image)
                }

                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }

        // The number is added before the call count, so in this vertical layout it sits on top;
        // both helpers need displayNumberLayout assigned first or reading it throws.
        createDisplayNumber()
        createRecentCallCount()
        addView(displayNumberLayout)
    }

    fun createDivide() {
        divider = View(context).apply {
            setBackgroundResource(R.color.divider_color)
            // Height is 1 pixel, and the divider runs from the avatar's end edge to the parent's
            // far side, leaving the area under the avatar without a line.
            layoutParams = RelativeLayout.LayoutParams(matchParent, 1).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.END_OF, R.id.avatar_image)
                } else {
                    addRule(RelativeLayout.RIGHT_OF, R.id.avatar_image)
                }
            }
            // View has no addView, so inside apply this call goes to the row itself, with the
            // divider as the argument.
            addView(this)
        }
    }

    fun createRecentCallCount() {
        tvRecentCallCount = TextView(context).apply {
            id = R.id.recent_call_count

            setCompoundDrawablePadding(dpToPx(6))
            this.bottomPadding = dpToPx(2)
            maxLines = 1
            textSize = 14f
            ellipsize = TextUtils.TruncateAt.END
            this.textColor = ContextCompat.getColor(context, R.color.color_black_sub_text_color)

            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
            // The view adds itself to displayNumberLayout inside apply, before it is assigned to
            // tvRecentCallCount; displayNumberLayout must already be set.
            displayNumberLayout.addView(this)
        }
    }

    fun createRecentDate() {
        recentDate = TextView(context).apply {
            id = R.id.recent_date
            textSize = 12f
            this.textColor = ContextCompat.getColor(context, R.color.color_black_sub_text_color)
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                // The gap on the left comes from the padding dimension, and 8 dp sits between the
                // date and the info button.
                leftMargin = resources.getDimensionPixelOffset(R.dimen.padding)
                rightMargin = dpToPx(8)
            }
        }

        recentInfoLayout.addView(recentDate)
    }

    fun createRecentInfoImage() {
        recentInfoImg = ImageView(context).apply {
            id = R.id.recent_info_button
            setBackgroundResource(R.drawable.circle_backgrount_ripple)
            setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            setImageResource(R.drawable.ic_recent_call_info)
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        }

        recentInfoLayout.addView(recentInfoImg)
    }

    fun createRecentInfoLayout() {
        recentInfoLayout = LinearLayout(context).apply {
            id = R.id.recent_info
            gravity = Gravity.CENTER
            // The padding dimension is reused here as a minimum height.
            minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.padding)
            this.horizontalPadding = dpToPx(8)
            // Anchored to the parent's end edge and centred vertically, which gives the display
            // block its end anchor through the recent_info id.
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }

        // LinearLayout defaults to horizontal, so the date is placed before the info button along
        // the row.
        createRecentDate()
        createRecentInfoImage()
        addView(recentInfoLayout)
    }

}

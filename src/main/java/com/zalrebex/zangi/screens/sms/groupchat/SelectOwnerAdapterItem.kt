/*
 * Draws one row of the member list used to pick an owner: a small avatar, the member's name or
 * number, a role label that has text only for roles other than MEMBER, and an optional looping
 * loading animation beside the label. configureItem binds a SelectOwnerInfoItem and starts or
 * stops the animation. onMeasure gives each child a fixed or text-derived size inside a 52dp row,
 * and onLayout places the children, swapping sides for right-to-left layouts. The animation is
 * created the first time a loading item is bound and is then kept, so measure and layout test the
 * backing field before including it. Clicks go to the delegate with the stored position and the
 * row.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.setGoneOrVisible
import com.zalrebex.zangi.utils.TextMeasureUtils

class SelectOwnerAdapterItem(context: Context, private val delegate: OnItemClickListener) :
    ViewGroup(context), OnItemClickListener {

    var position: Int = 0
    /**
     * Null until configureItem runs; click receivers get the row and may read it.
     */
    var source: SelectOwnerInfoItem? = null

    private val avatarImageView: AvatarImageView
    private val numberTextView: TextView
    private val roleTextView: TextView  // "Admin" label

    // Progress bar (like RoomSettingsAdapterItem)
    private var _progressBar: LottieAnimationView? = null
    private val progressBarWidth = dpToPx(30)
    private val progressBarLeftMargin = dpToPx(10)

    private val itemHeight = dpToPx(52)

    /**
     * Pixel gap between the avatar and the name.
     */
    private val numberTextViewLeftMargin = dpToPx(18)

    /**
     * Read once at construction, so a recycled row keeps its original direction.
     */
    private val isRtl = LayoutDirectionManager.isRtl()

    init {
        val textSize = 16f
        numberTextView = TextView(context)
        // The textSize property takes sp, so these sizes follow the user's font scale.
        numberTextView.textSize = textSize
        numberTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        numberTextView.maxLines = 1
        numberTextView.ellipsize = TextUtils.TruncateAt.END
        addView(numberTextView)

        avatarImageView = AvatarImageView(context)
        avatarImageView.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView)

        // Role label
        roleTextView = TextView(context)
        roleTextView.textSize = 14f
        roleTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        roleTextView.maxLines = 1
        addView(roleTextView)

        // Sends the position stored by the last configureItem call.
        setOnClickListener {
            onItemClicked(this.position, this)
        }

        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    /**
     * The first call builds and attaches the animation; later calls reuse it.
     */
    private fun getProgressBar(): LottieAnimationView {
        if (_progressBar == null) {
            _progressBar = LottieAnimationView(context)
            _progressBar!!.setAnimation("blue_loading_animation.json")
            addView(_progressBar)
        }
        return _progressBar!!
    }

    fun configureItem(position: Int, item: SelectOwnerInfoItem) {
        this.position = position
        this.source = item

        // TextUtils.isEmpty treats null and an empty string alike, so an unnamed member shows the
        // number.
        if (!TextUtils.isEmpty(item.name)) {
            numberTextView.text = item.name
        } else {
            numberTextView.text = item.number
        }
        val extId = item.extId
        // Members with an extId load their avatar by it; the others load it by number.
        if (extId != null) {
            avatarImageView.loadAvatar(extId)
        } else {
            avatarImageView.loadAvatar(item.number, false)
        }

        // Show "Admin" text for any role other than member
        roleTextView.text = if (item.role == MemberRole.MEMBER) {
            ""
        } else {
            this.context?.getString(R.string.member_status_admin)
        }

        // Loading creates the animation if needed and loops it. Otherwise an existing animation is
        // stopped, which matters for recycled rows that were loading before.
        if (item.isLoading) {
            setGoneOrVisible(getProgressBar(), false)
            getProgressBar().loop(true)
            getProgressBar().playAnimation()
        } else {
            // Only manage progress bar if it's already been created
            if (_progressBar != null) {
                setGoneOrVisible(getProgressBar(), true)
                getProgressBar().loop(false)
                getProgressBar().cancelAnimation()
            }
        }
    }

    override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        var top: Int
        var left: Int
        var right: Int

        if (isRtl) {
            top = (measuredHeight - roleTextView.measuredHeight) / 2
            left = 0
            right = left + roleTextView.measuredWidth
            // The label's frame is stretched 2dp above and 3dp below its measured box, so its
            // laid-out height differs from measuredHeight.
            roleTextView.layout(left, top - dpToPx(2), right, top + roleTextView.measuredHeight + dpToPx(3))

            // Place the progress bar beside the role label, vertically centered
            if (_progressBar != null) {
                val progressTop = (measuredHeight - getProgressBar().measuredHeight) / 2
                // The animation sits 10dp to the right of the role label.
                val progressLeft = roleTextView.measuredWidth + progressBarLeftMargin
                getProgressBar().layout(progressLeft, progressTop, progressLeft + getProgressBar().measuredWidth, progressTop + getProgressBar().measuredHeight)
            }

            top = (measuredHeight - avatarImageView.measuredHeight) / 2
            left = measuredWidth - avatarImageView.measuredWidth
            right = left + avatarImageView.measuredWidth
            var bottom = top + avatarImageView.measuredHeight
            avatarImageView.layout(left, top, right, bottom)

            top = ((measuredHeight - numberTextView.measuredHeight) / 2)
            // The frame starts 18dp before the avatar (margin) plus the text width, but no further
            // left than a margin past the role label and progress bar, and ends 10dp before the
            // avatar. At density 1, width 360, avatar 40 and text 200 give left 102 and right 310.
            left = measuredWidth - (avatarImageView.measuredWidth + numberTextViewLeftMargin + numberTextView.measuredWidth)
            var minLeft = roleTextView.measuredWidth + progressBarLeftMargin
            if (_progressBar != null) {
                minLeft += getProgressBar().measuredWidth + progressBarLeftMargin
            }
            left = maxOf(left, minLeft)
            right = measuredWidth - avatarImageView.measuredWidth - progressBarLeftMargin
            bottom = top + numberTextView.measuredHeight
            numberTextView.layout(left, top - dpToPx(1), right, bottom + dpToPx(2))
        } else {
            // Left-to-right: avatar at the left edge, role label flush right, animation left of
            // the label, and the name filling the space between.
            top = (measuredHeight - avatarImageView.measuredHeight) / 2
            left = 0
            right = left + avatarImageView.measuredWidth
            var bottom = top + avatarImageView.measuredHeight
            avatarImageView.layout(left, top, right, bottom)

            top = ((measuredHeight - roleTextView.measuredHeight) / 2)
            left = measuredWidth - roleTextView.measuredWidth
            right = left + roleTextView.measuredWidth
            bottom = top + roleTextView.measuredHeight
            roleTextView.layout(left, top - dpToPx(2), right, bottom + dpToPx(3))

            // Place the progress bar beside the role label, vertically centered
            if (_progressBar != null) {
                val progressTop = (measuredHeight - getProgressBar().measuredHeight) / 2
                // At density 1, width 360, label 50 and animation 30 give 360-50-30-20 = 260. The
                // animation spans 260 to 290 and ends 20 before the label at 310.
                val progressLeft = measuredWidth - roleTextView.measuredWidth - getProgressBar().measuredWidth - progressBarLeftMargin * 2
                getProgressBar().layout(progressLeft, progressTop, progressLeft + getProgressBar().measuredWidth, progressTop + getProgressBar().measuredHeight)
            }

            top = ((measuredHeight - numberTextView.measuredHeight) / 2)
            left = (avatarImageView.measuredWidth + numberTextViewLeftMargin)
            // The name ends 10dp before the label, or, when an animation exists, a further
            // animation width plus 20dp earlier. With width 360, avatar 40 and label 50, left is
            // 58 and right is 300, or 250 with a 30 animation, which is 10 before the animation at
            // 260.
            right = measuredWidth - roleTextView.measuredWidth - progressBarLeftMargin
            if (_progressBar != null) {
                right -= getProgressBar().measuredWidth + progressBarLeftMargin * 2
            }
            bottom = top + numberTextView.measuredHeight
            // The name's frame is stretched 1dp up and 2dp down from its measured box.
            numberTextView.layout(left, top - dpToPx(1), right, bottom + dpToPx(2))
        }
    }

    override fun onMeasure(width: Int, p1: Int) {
        numberTextView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(
                TextMeasureUtils.measureTextHeight(numberTextView.text.toString(), numberTextView.paint)  + (dpToPx(5)),
                MeasureSpec.EXACTLY
            )
        )

        // The avatar always gets the SMALL size, matching the size type set in init.
        val size = AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
        avatarImageView.measure(
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        )

        // The role label gets exactly its text width plus 2dp and its text height plus 4dp; for
        // members its text is empty.
        val roleTextWidth = TextMeasureUtils.measureTextWidth(roleTextView.text.toString(), roleTextView.paint)
        roleTextView.measure(
            MeasureSpec.makeMeasureSpec(roleTextWidth + dpToPx(2), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                TextMeasureUtils.measureTextHeight(roleTextView.text.toString(), roleTextView.paint) + dpToPx(4),
                MeasureSpec.EXACTLY
            )
        )

        if (_progressBar != null) {
            getProgressBar().measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY)
            )
        }

        // Uses the size part of the width spec and a fixed 52dp height.
        setMeasuredDimension(MeasureSpec.getSize(width), itemHeight)
    }

    /**
     * Forwards position and row unchanged to the delegate.
     */
    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        delegate.onItemClicked(position, item)
    }
}

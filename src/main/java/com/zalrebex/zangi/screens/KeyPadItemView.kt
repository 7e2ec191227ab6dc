/*
 * Builds one keypad search-result row as a FrameLayout that positions its children by hand. init
 * creates the avatar, default image, name, number and divider once. configItem fills them from a
 * ContactDescription: a contact gets an avatar and a number line, and any other item gets the
 * default image and its description. The visibilities that configItem sets then drive the branches
 * in layoutRtl and layoutLtr. onMeasure fixes the row at PARENT_VIEW_HEIGHT, and onLayout places
 * every child in one of two mirrored arrangements.
 */
package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.screens.utils.ContactDescription
import com.zalrebex.zangi.utils.ScreenUtils
import java.util.Locale
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

@SuppressLint("ViewConstructor")
class KeyPadItemView(context: Context, isRtl: Boolean) : FrameLayout(context) {
    /**
     * Side of the square avatar in pixels, converted from 40dp; measure and both layouts use it.
     */
    val IMAGE_SIZE = dpToPx(40)
    /**
     * Row height in pixels; onMeasure always reports it, whatever height spec it is given.
     */
    var PARENT_VIEW_HEIGHT = dpToPx(48)
    /**
     * Divider thickness passed to the divider's measure and used in both layouts.
     */
    val LINE_HEIGHT = pxToDp(1)
    var position: Int? = null
    /**
     * Rebuilt by createLayout in onMeasure, first for name and then for number; its height caps
     * each text view's measured height.
     */
    private lateinit var descriptionLayout: StaticLayout
    lateinit var avatarImageView: AvatarImageView
    lateinit var defaultImage: ImageView
    lateinit var name: TextView
    lateinit var number: TextView
    lateinit var divider: View
    /**
     * Set once from the constructor argument; onLayout reads it to choose the arrangement.
     */
    var isRtl: Boolean = false
    /**
     * Every lateinit child must exist before measure or layout reads it; addView order is also the
     * drawing order.
     */
    init {
        this.isRtl = isRtl
        backgroundColor = ContextCompat.getColor(context, R.color.background_color)
        createAvatarImageView()
        createdefaultImage()
        createNameText()
        createNumber()
        createDivider()
    }

    /**
     * Lays out the whole text at the given width with no extra line spacing and no font padding;
     * the result is kept only in descriptionLayout, and the method always returns true.
     */
    private fun createLayout(width: Int, text: TextView): Boolean {
        descriptionLayout = StaticLayout(text.text, 0, text.text.length, text.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, false)
        return true
    }

    /**
     * Sets the text on textView and spans the first case-insensitive match. Returns true when a
     * span was applied or the query is empty. Returns false when the text is null or has no match.
     */
    private fun highlightText(textView: TextView, text: CharSequence?, textToHighlight: String, span: Any, bufferType: TextView.BufferType): Boolean {
        var notFind = false

        // Null text leaves textView untouched.
        if (text == null) return notFind
        val pair = indexOfSearchQuery(text.toString(), textToHighlight)
        if (pair[0] == -1) {
            textView.setText(text, bufferType)
            // pair[0] is -1 both for an empty query and for a query that is not found; only the
            // empty case returns true.
            notFind = TextUtils.isEmpty(textToHighlight)
        } else {
            val spanableText = SpannableString(text)
            // Example: text "+37491" and query "749" give pair = [2, 3], so characters 2 to 4
            // carry the span.
            spanableText.setSpan(span, pair[0], pair[0] + pair[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.setText(spanableText, bufferType)
            notFind = true
        }
        return notFind
    }

    // Returns the start index and length of the search query inside the text; the index is -1 for an empty query.
    private fun indexOfSearchQuery(query: String, searchQuery: String): IntArray {
        val pair = IntArray(2)
        if (!TextUtils.isEmpty(searchQuery)) {
            val lowerQuery = query.toLowerCase(Locale.getDefault())
            val lowerSearchQuery = searchQuery.toLowerCase(Locale.getDefault())
            val startIndex = if (lowerQuery.startsWith(lowerSearchQuery)) 0 else lowerQuery.indexOf(lowerSearchQuery)
            pair[0] = startIndex
            pair[1] = lowerSearchQuery.length
        } else {
            pair[0] = -1
        }
        return pair
    }

    /**
     * Expects the contact's first number to be a ZangiNumber; the cast fails otherwise.
     */
    fun configItem(item: ContactDescription, position: Int, searchKey:String) {
        val contact = item.contact
        if (contact != null) {
            val phone = contact.getNumbers().get(0) as ZangiNumber
            // The email is preferred; fullNumber is used only when the email is null or empty. The
            // chosen value is both the avatar key and the shown number.
            var num = phone.email
            if (num.isNullOrEmpty()) {
                num = phone.fullNumber
            }
            defaultImage.visibility = View.GONE
            avatarImageView.visibility = View.VISIBLE
            avatarImageView.loadAvatar(num, false)
            name.text = contact.getDisplayNameWithoutNumber()
            number.visibility = View.VISIBLE

            // With a search key, highlightText sets the number text itself, with or without a
            // span.
            if (searchKey.isNotEmpty()){

                highlightText(number, num, searchKey, ScreenUtils.highlightTextSpankeyPad, TextView.BufferType.SPANNABLE)
            }else{
                number.text = num
            }
        } else {
            // Only one of the two images is visible at a time.
            defaultImage.visibility = View.VISIBLE
            avatarImageView.visibility = View.GONE
            name.text = item.description
            // A GONE number makes both layouts centre the name vertically.
            number.visibility = View.GONE
        }

    }

    fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        addView(avatarImageView)
    }

    fun createDivider() {
        divider = View(context)
        divider.setBackgroundResource(R.color.divider_color)
        addView(divider)
    }

    fun createNameText() {
        name = TextView(context)
        name.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        // The size is already in pixels, so it is not scaled a second time.
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.register_text_size))
        name.includeFontPadding = false
        name.gravity = Gravity.TOP
        name.ellipsize = TextUtils.TruncateAt.END
        name.maxLines = 1
        addView(name)
    }

    fun createNumber() {
        number = TextView(context)
        // This setter reads the value as sp.
        number.textSize = 13f
        number.ellipsize = TextUtils.TruncateAt.END
        number.maxLines = 1
        number.textColor = ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page)
        addView(number)
    }

    fun createdefaultImage() {
        defaultImage = ImageView(context)
        defaultImage.setImageResource(R.drawable.ic_action_create_new_contact)
        addView(defaultImage)
    }

    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // Despite its name, this is the top offset that centres the avatar vertically: with a 48dp
        // row and 40dp avatar it is 4dp.
        var imageLeft = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatarImageView.layout(width - dpToPx(18) - IMAGE_SIZE, imageLeft, width - dpToPx(18), imageLeft + IMAGE_SIZE)

        // The 24dp default image sits 26dp from the right edge and (48 − 24) / 2 = 12dp from the
        // top.
        defaultImage.layout(width - dpToPx(26) - IMAGE_SIZE, (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2,
                width - dpToPx(26), (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2 + dpToPx(24))
        position = position

        if (number.visibility == View.GONE) {
            imageLeft = (PARENT_VIEW_HEIGHT - name.measuredWidth) / 2
        }

        // With the number visible, the name fills the upper half and ends at the midline.
        var nameTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight
        var nameBottom = PARENT_VIEW_HEIGHT / 2
        if (number.visibility == View.GONE) {
            // The name is centred: with a 48dp row and 20dp name, offset is 14dp, so top is 14dp
            // and bottom is 32dp after 2dp is trimmed.
            val offset = (PARENT_VIEW_HEIGHT - name.measuredHeight) / 2
            nameTop = PARENT_VIEW_HEIGHT - offset - name.measuredHeight
            nameBottom = PARENT_VIEW_HEIGHT - offset - dpToPx(2)
        }

        // The name's right edge is width − 36dp − IMAGE_SIZE, 18dp left of the avatar; its left
        // edge is that minus its measured width.
        name.layout(width - dpToPx(36) - IMAGE_SIZE - name.measuredWidth, nameTop, width - dpToPx(36) - IMAGE_SIZE, nameBottom)
        number.gravity = Gravity.END
        number.gravity = Gravity.RIGHT
        // The number starts 2dp below the name's measured height, offset by imageLeft, and runs to
        // the row's bottom.
        number.layout(width - dpToPx(36) - IMAGE_SIZE - number.measuredWidth, imageLeft + name.measuredHeight + dpToPx(2),
                width - dpToPx(36) - IMAGE_SIZE, PARENT_VIEW_HEIGHT)

        // The divider runs from the left edge and stops 72dp short of the right edge.
        divider.layout(0, PARENT_VIEW_HEIGHT - pxToDp(2), width - dpToPx(72), PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val imageLeft = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2

        avatarImageView.layout(dpToPx(18), imageLeft, dpToPx(18) + IMAGE_SIZE, imageLeft + IMAGE_SIZE)

        // The left edge is 16dp, but the right edge matches the avatar's right at 18dp +
        // IMAGE_SIZE.
        defaultImage.layout(dpToPx(16), (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2,
                dpToPx(18) + IMAGE_SIZE, (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2 + dpToPx(24))

        var nameTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight
        var nameBottom = PARENT_VIEW_HEIGHT / 2
        if (number.visibility == View.GONE) {
            // When the number is hidden, the name is centred on the midline with 2dp added below.
            nameTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight / 2
            nameBottom = PARENT_VIEW_HEIGHT / 2 + name.measuredHeight / 2
            nameBottom += dpToPx(2)
        }
        // The text column starts at 2 × 18dp + IMAGE_SIZE = 76dp and ends 18dp from the right.
        name.layout(dpToPx(18) * 2 + IMAGE_SIZE, nameTop, width - dpToPx(18), nameBottom)
        number.layout(dpToPx(18) * 2 + IMAGE_SIZE, PARENT_VIEW_HEIGHT / 2,
                width - dpToPx(18), PARENT_VIEW_HEIGHT + number.measuredHeight - dpToPx(1))

        // The divider starts under the text column, aligned with the name and number.
        divider.layout(dpToPx(18) * 2 + IMAGE_SIZE, PARENT_VIEW_HEIGHT - pxToDp(2), dpToPx(18) * 2 + IMAGE_SIZE + width, PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // When isRtl is true, layoutRtl mirrors the row: the avatar sits 18dp from the right edge and
        // the text ends 36dp left of it. Otherwise layoutLtr puts the avatar 18dp from the left
        // edge.
        if (isRtl) layoutRtl(changed, left, top, right, bottom)
        else layoutLtr(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, height: Int) {
        // Only the size of the width spec is used; its mode is ignored.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        var size = 0
        val textWidth: Int
        avatarImageView.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))

        defaultImage.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(24), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(24), View.MeasureSpec.EXACTLY))

        // This leaves room for the avatar and three 18dp gaps: a 360dp width gives 266dp.
        textWidth = width - IMAGE_SIZE - dpToPx(18) * 3
        size = width
        // The layout must be rebuilt before each measure that reads descriptionLayout, because the
        // second call replaces the first.
        createLayout(size, name)

        name.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(descriptionLayout.height, View.MeasureSpec.AT_MOST))
        createLayout(size, number)

        // descriptionLayout.width equals the width passed in, here the full row width, so the
        // number's width is exactly the row width minus 18dp.
        number.measure(View.MeasureSpec.makeMeasureSpec(descriptionLayout.width - dpToPx(18), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(descriptionLayout.height, View.MeasureSpec.AT_MOST))

        divider.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(LINE_HEIGHT, View.MeasureSpec.EXACTLY))


        setMeasuredDimension(width, PARENT_VIEW_HEIGHT)
    }
}

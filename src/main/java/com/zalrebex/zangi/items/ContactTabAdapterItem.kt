/*
 * Builds one row of a contacts list as a FrameLayout that creates, measures and places its
 * children by hand. The avatar, the name text and a white top strip are built in the constructor.
 * A check box is built there for the SINGLE_CHAT and GROUP_INFO screens, or later by
 * configureItem. Other children (letter header, separator, invite label, search text,
 * tap-to-select hint, number line, selected image) are created the first time their getter is
 * read, and nothing here removes them. onMeasure sizes whichever children exist, then onLayout
 * hands off to layoutRtl or layoutLtr according to the direction captured at construction. The
 * isSingleLetter and isInviteFreand flags switch the row between a letter header, an invite row
 * and a normal contact row, which changes both the row height and where children go.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.isVisible
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.SimpleTextView

class ContactTabAdapterItem : FrameLayout {
    /**
     * Avatar box size, 40 dp. onMeasure uses it as an AT_MOST bound, and the width budgets
     * subtract it as the space kept for the avatar.
     */
    private val IMAGE_HEIGHT: Int = dpToPx(40)
    /**
     * Height of the name and search fields, scaled by the FONT_SCALE_SIZE setting (default 1) and
     * truncated. For example, if 20 dp is 60 px and the scale is 1.2, this is 72 px.
     */
    private val TEXT_VIEW_HEIGHT: Int = (dpToPx(20) * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
    /**
     * Exact height given to both the letter header and the invite label in onMeasure.
     */
    private val LABEL_TEXT_VIEW_HEIGHT: Int = dpToPx(14)
    /**
     * Inset from the row edges. Multiples of it (2, 3 or 4) are subtracted from the width budgets
     * for text.
     */
    private val LEFT_MARGIN: Int = dpToPx(16)
    /**
     * Inset of the invite label from the side opposite the avatar.
     */
    private val LETTER_LEFT_MARGIN: Int = dpToPx(14)

    /**
     * Set to 0 in the constructor and not read anywhere in this class.
     */
    var viewType: Int
    /**
     * The underscore fields hold lazily created children, and null means the child was never
     * created. Measure and layout test these fields rather than the getters, so a layout pass
     * never creates a view as a side effect.
     */
    var _personalSimpleTextView: SimpleTextView? = null
    lateinit var imageView: AvatarImageView
    lateinit var textView: SimpleTextView
    var _letterTextView: SimpleTextView? = null
    var _labelTextView: SimpleTextView? = null
    var _searchTextView: TextView? = null
    var _tvTapToSelect: SimpleTextView? = null
    var _selectedImageView: ImageView? = null
    var _seperatorLineView: View? = null
    var topWhiteDividerView: View? = null
    /**
     * Not read anywhere in this class.
     */
    var profileNumber: String? = null
    var checkBox: CustomCheckBox? = null
    /**
     * Read once in the constructor. A later direction change does not reach an existing row.
     */
    private var isRtl = false

    /**
     * Decides in the constructor whether a check box is built right away.
     */
    internal var forWhichScreen: ContactsFragment.ContactsScreenType

    /**
     * Setting this to true shows the header and separator (creating them through their getters)
     * and hides the name, avatar and label. Setting it to false shows the name and avatar again
     * but leaves the header and separator as they were. While it is true, onMeasure returns a 30
     * dp height and both layouts stop after the header and separator.
     */
    var isSingleLetter = false
        set(value) {
            // Visibility only changes on a real transition, so setting the same value again does
            // nothing.
            if (value != field) {
                if (value) {
                    letterTextView.visibility = View.VISIBLE
                    seperatorLineView.visibility = View.VISIBLE
                    textView.visibility = View.GONE
                    imageView.visibility = View.GONE
                    _labelTextView?.visibility = View.GONE
                } else {
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.VISIBLE
                }
            }
            // Stored outside the branch, so the field always ends up holding the new value.
            field = value
        }

    /**
     * Marks an invite row. It adds a 10 dp white strip at the top, pins the avatar at 15 dp from
     * the top, moves the name down 5 dp, and keeps the tap-to-select hint out of measure and
     * layout. The setter below only sets it to true.
     */
    var isInviteFreand = false

    /**
     * Creates the hint under the name on first read. It starts as GONE, so it only takes part in
     * measure and layout after configureItem makes it visible. Its gravity becomes END in
     * right-to-left mode.
     */
    private val tvTapToSelect: SimpleTextView
        get() {
            if (_tvTapToSelect == null) {
                _tvTapToSelect = SimpleTextView(context)
                _tvTapToSelect?.textSize = 14
                _tvTapToSelect?.gravity = Gravity.START
                if (isRtl) {
                    _tvTapToSelect?.gravity = Gravity.END
                }
                _tvTapToSelect?.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
                _tvTapToSelect?.text = context.resources.getString(R.string.tap_to_select)
                _tvTapToSelect?.visibility = GONE
                addView(_tvTapToSelect)
            }
            return _tvTapToSelect!!
        }

    /**
     * Creates the "invite" label on first read. Once it exists, onMeasure limits it to its text
     * width, and its width also shrinks the space left for the name.
     */
    val labelTextView: SimpleTextView
        get() {
            if (_labelTextView == null) {
                _labelTextView = SimpleTextView(context)
                _labelTextView?.offsetY = 11f
                _labelTextView?.background = ContextCompat.getDrawable(context, R.drawable.invite_button_rect_ripple_background)

                _labelTextView?.setTextColor(ContextCompat.getColor(context, R.color.tab_icon_active_color))
                _labelTextView?.textSize = 14
                _labelTextView?.textSize = 14
                _labelTextView?.text = context.resources.getString(R.string.invite)
                addView(_labelTextView)
            }
            return _labelTextView!!
        }

    /**
     * Creates the alphabet header on first read. When visible, it raises the row height from 48 dp
     * to 58 dp and pushes the avatar and text down by its height minus 3 dp.
     */
    val letterTextView: SimpleTextView
        get() {
            if (_letterTextView == null) {
                _letterTextView = SimpleTextView(context)
                _letterTextView?.id = R.id.abc_letter
                _letterTextView?.setTextColor(ContextCompat.getColor(context, R.color.contact_tab_title_color))
                _letterTextView?.textSize = 12
                _letterTextView?.typeface = Typeface.DEFAULT_BOLD
                _letterTextView?.isClickable = false
                if (isRtl) {
                    _letterTextView?.gravity = Gravity.START
                }
                addView(_letterTextView)
            }
            return _letterTextView!!
        }

    /**
     * Creates the secondary line under the name on first read. When it is visible, the name and
     * this line are centred vertically as one pair.
     */
    val personalSimpleTextView: SimpleTextView
        get() {
            if (_personalSimpleTextView == null) {
                _personalSimpleTextView = SimpleTextView(context)
                _personalSimpleTextView?.id = R.id.number
                _personalSimpleTextView?.setTextColor(ContextCompat.getColor(context, R.color.app_gray_2))
                _personalSimpleTextView?.textSize = 13
                if (isRtl) {
                    _personalSimpleTextView?.gravity = Gravity.END
                }
                addView(_personalSimpleTextView)
            }
            return _personalSimpleTextView!!
        }

    /**
     * Once created and visible, this field takes the name's place: in that case textView is
     * neither measured nor laid out.
     */
    val searchTextView: TextView
        get() {
            if (_searchTextView == null) {
                _searchTextView = TextView(context)
                _searchTextView?.textSize = 16f
                _searchTextView?.gravity = Gravity.START
                _searchTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
                addView(_searchTextView)
            }
            return _searchTextView!!
        }

    /**
     * Created on first read with its own id and a fixed drawable, then attached to the row.
     */
    val selectedImageView: ImageView
        get() {
            if (_selectedImageView == null) {
                _selectedImageView = ImageView(context)
                _selectedImageView?.id = R.id.selected_image
                _selectedImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_roaming_set))
                addView(_selectedImageView)
            }
            return _selectedImageView!!
        }

    /**
     * Creates the separator on first read. onMeasure gives it exactly the horizontal_line_height
     * dimension as height, and a width of at most the row width minus the header width minus two
     * insets.
     */
    val seperatorLineView: View
        get() {
            if (_seperatorLineView == null) {
                _seperatorLineView = View(context)
                _seperatorLineView?.id = R.id.contact_item_divider
                _seperatorLineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
                _seperatorLineView?.isClickable = false
                addView(_seperatorLineView)
            }
            return _seperatorLineView!!
        }

    /**
     * isRtl has to be set before anything reads a lazy getter, because those getters set gravity
     * from it. The avatar, name and white strip always exist after construction, which is why the
     * layouts use them without null checks.
     */
    constructor(context: Context, forWhichScreen: ContactsFragment.ContactsScreenType): super(context) {
        this.forWhichScreen = forWhichScreen
        viewType = 0
        this.isRtl = LayoutDirectionManager.isRtl()
        createImageView()
        createTextView()
        createView()
        // Comparing ordinals matches the same enum constant, so only these two screen types get a
        // check box up front.
        if (forWhichScreen.ordinal == ContactsFragment.ContactsScreenType.SINGLE_CHAT.ordinal || forWhichScreen.ordinal == ContactsFragment.ContactsScreenType.GROUP_INFO.ordinal) {
            createCheckBox()
        }
    }

    /**
     * The check box is made non-clickable and non-focusable, so it takes no clicks or focus
     * itself. Measure and layout size it from its widthHeight value.
     */
    private fun createCheckBox() {
        checkBox = CustomCheckBox(context)
        checkBox!!.setClickable(false)
        checkBox!!.setFocusable(false)
        checkBox!!.setFocusableInTouchMode(false)
        checkBox!!.setVisibility(View.VISIBLE)
        addView(checkBox)
    }

    /**
     * Sets the name text and the avatar drawable. Reading tvTapToSelect in either branch creates
     * the hint if it is missing. With showSelection, any missing check box is created, unchecked
     * and shown, and the hint copies this row's own visibility. Without it, the hint and check box
     * are set to GONE.
     */
    fun configureItem(text: CharSequence, drawable: Drawable, showSelection: Boolean) {
        textView.text = text
        if (showSelection) {
            if (checkBox == null) {
                createCheckBox()
            }
            checkBox?.setCheked(false)
            checkBox?.visibility = View.VISIBLE
            tvTapToSelect.visibility = visibility
        } else {
            tvTapToSelect.visibility = View.GONE
            checkBox?.visibility = View.GONE
        }
        imageView.setImageDrawable(drawable)
    }

    /**
     * The avatar falls back to defaultImageResId when no other image is set.
     */
    fun createImageView() {
        imageView = AvatarImageView(context)
        imageView.defaultImageResId = R.drawable.ic_default_contact_avatar
        addView(imageView)
    }

    fun createTextView() {
        textView = SimpleTextView(context)
        // Text size is 16 times the font scale, truncated. For example, a scale of 1.3 gives 20.8,
        // which becomes 20.
        textView.textSize = (16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        addView(textView)
    }

    /**
     * This white strip is only measured and laid out when isInviteFreand is true.
     */
    fun createView() {
        topWhiteDividerView = View(context)
        topWhiteDividerView?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        addView(topWhiteDividerView)
    }

    // Layout used for right-to-left direction: avatar on the right, check box on the left.
    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var mTop: Int
        val height = bottom - top
        val width = right - left
        // Header height, or 0 when the header was never created. It is used to centre the
        // separator on the header.
        val searchViewHeight = if (_letterTextView == null) 0 else _letterTextView?.measuredHeight ?: 0

        // The header and separator tops are a literal 16 px, not converted from dp.
        var headerTop = 16
        // Centres the separator line on the header. For example, a 42 px header and a 3 px line
        // give 16 + (42 - 3) / 2 = 35.
        var lineTop = (headerTop + ((searchViewHeight - context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)) / 2))
        var lineLeft = LEFT_MARGIN
        if (_seperatorLineView != null) {
            // In right-to-left mode the separator starts at LEFT_MARGIN. Its right edge is its
            // measured width minus the header's measured height.
            val lineRight = lineLeft + (_seperatorLineView!!.measuredWidth - if (_letterTextView == null) 0 else _letterTextView!!.measuredHeight)
            val lineBottom = lineTop + _seperatorLineView!!.measuredHeight
            _seperatorLineView!!.layout(lineLeft, lineTop, lineRight, lineBottom)
        }

        headerTop = 16
        // The header sits flush against the right inset: left = width - headerWidth - LEFT_MARGIN.
        lineLeft = (width - (if (_letterTextView == null) 0 else _letterTextView!!.measuredWidth)) - LEFT_MARGIN
        if (_letterTextView != null) {
            val letterRight = lineLeft + (_letterTextView!!.measuredWidth)
            val letterBottom = headerTop + _letterTextView!!.measuredHeight
            _letterTextView!!.layout(lineLeft, headerTop, letterRight, letterBottom)
        }

        // Letter-only rows stop here. The avatar and text keep whatever bounds they last had.
        if (isSingleLetter) {
            return
        }

        // With a visible header, the avatar moves down by the header height minus 3 dp, then is
        // centred in the row. At density 1 with height 58, header 14 and avatar 40: 11 + 9 = 20.
        mTop = if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
        mTop += (height - imageView.measuredHeight) / 2
        // Invite rows draw the white strip across the top 10 dp and ignore the centring, placing
        // the avatar at 15 dp.
        if (isInviteFreand) {
            topWhiteDividerView?.layout(0, 0, width, dpToPx(10))
            mTop = dpToPx(15)
        }
        // The avatar hugs the right edge, LEFT_MARGIN in from it.
        lineLeft = (width - imageView.measuredWidth) - LEFT_MARGIN
        val imgRight = lineLeft + imageView.measuredWidth
        val imgBottom = mTop + imageView.measuredHeight
        imageView.layout(lineLeft, mTop, imgRight, imgBottom)

        // The label is centred vertically, raised 6 dp, and given 10 dp more height than it
        // measured. In right-to-left mode it goes on the left, at LETTER_LEFT_MARGIN.
        lineTop = (height - (if (_labelTextView == null) 0 else _labelTextView!!.measuredHeight)) / 2 - dpToPx(6)
        lineLeft = LETTER_LEFT_MARGIN
        if (_labelTextView != null) {
            val labelRight = lineLeft + _labelTextView!!.measuredWidth
            val labelBottom = lineTop + _labelTextView!!.measuredHeight + dpToPx(10)
            _labelTextView!!.layout(lineLeft, lineTop, labelRight, labelBottom)
        }

        var textViewTop: Int
        var textViewLeft: Int
        var textViewRight: Int
        var textViewBottom: Int
        var checkBoxLeft: Int
        var checkBoxRight: Int
        var checkBoxBottom: Int
        // The search field replaces the name. The name is not laid out on this path.
        if (_searchTextView != null && isVisible(_searchTextView!!)) {
            textViewTop = (height - textView.textHeightPaint) / 2
            textViewTop += if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
            // Working through the next lines, the search field's right edge ends up at width - 2 *
            // LEFT_MARGIN - avatarWidth. That leaves one inset of gap before the avatar, with the
            // field growing leftward by its own width.
            textViewRight = width - (if (_searchTextView == null) 0 else _searchTextView!!.measuredWidth) - LEFT_MARGIN * 2
            textViewLeft = textViewRight - imageView.measuredWidth
            _searchTextView!!.gravity = Gravity.END
            textViewRight = textViewLeft + _searchTextView!!.measuredWidth
            textViewBottom = textViewTop + textView.textHeightPaint + dpToPx(3)
            _searchTextView!!.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
            if (checkBox != null) {
                // In right-to-left mode the check box sits at the left inset, with its top aligned
                // to the text top.
                checkBoxLeft = left + LEFT_MARGIN
                checkBoxRight = left + LEFT_MARGIN + checkBox!!.widthHeight
                checkBoxBottom = textViewTop + checkBox!!.widthHeight
                checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
            }
        } else {
            textViewTop = (height - textView.textHeightPaint) / 2
            textViewTop += if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
            textViewRight = width - textView.measuredWidth - LEFT_MARGIN * 2
            textViewLeft = textViewRight - imageView.measuredWidth

            // With a visible number line, the name and number are centred as a pair: top = (height
            // - nameHeight - numberHeight) / 2, plus any header offset.
            if (_personalSimpleTextView != null && isVisible(_personalSimpleTextView!!)) {
                textViewTop = (height - textView.textHeightPaint - personalSimpleTextView!!.textHeightPaint) / 2
                textViewTop += if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
                textViewRight = textViewLeft + textView.measuredWidth
                textViewBottom = textViewTop + textView.textHeightPaint
                textViewBottom += dpToPx(5)
                textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
                if (checkBox != null) {
                    checkBoxLeft = left + LEFT_MARGIN
                    checkBoxRight = left + LEFT_MARGIN + checkBox!!.widthHeight
                    checkBoxBottom = textViewTop + checkBox!!.widthHeight
                    checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
                }
                // The number line starts right below the name's measured height.
                textViewTop += textView.measuredHeight
                textViewRight = textViewLeft + personalSimpleTextView!!.measuredWidth
                textViewBottom = textViewTop + personalSimpleTextView!!.measuredHeight
                personalSimpleTextView!!.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
            } else {
                // Invite rows shift the name 5 dp down, matching the avatar being pinned lower.
                if (isInviteFreand) {
                    textViewTop += dpToPx(5)
                }
                // When the hint is shown, the name aligns with the avatar top and the hint sits 2
                // dp below the name's text height. The check box is centred on the whole row,
                // without the header offset.
                if (_tvTapToSelect != null && _tvTapToSelect!!.visibility == View.VISIBLE && !isInviteFreand) {
                    val topPadding = dpToPx(2)
                    textViewTop = mTop
                    textViewRight = textViewLeft + textView.measuredWidth
                    textViewBottom = textViewTop + textView.textHeightPaint
                    textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)

                    textViewTop = (height - textView.textHeightPaint) / 2
                    if (checkBox != null) {
                        checkBoxLeft = left + LEFT_MARGIN
                        checkBoxRight = left + LEFT_MARGIN + checkBox!!.widthHeight
                        checkBoxBottom = textViewTop + checkBox!!.widthHeight
                        checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
                    }

                    textViewTop = mTop + textView.textHeightPaint + topPadding
                    textViewRight = textViewLeft + _tvTapToSelect!!.measuredWidth
                    textViewBottom = textViewTop + topPadding + _tvTapToSelect!!.measuredHeight
                    _tvTapToSelect!!.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
                } else {
                    // The name is right-aligned against the avatar using its painted text width.
                    // If that would start left of the label's text width, it moves to 3 insets
                    // plus the label width. Without a label, the fallback is 16 when width is 360,
                    // the avatar is 40, LEFT_MARGIN is 16 and the text is 300 wide, since 360 - 40
                    // - 32 - 300 = -12.
                    textViewLeft = (width - IMAGE_HEIGHT) - LEFT_MARGIN * 2 - (textView.textWidthPaint)
                    if (textViewLeft < (if (_labelTextView == null) 0 else _labelTextView!!.textWidthPaint)) {
                        textViewLeft = LEFT_MARGIN * 3 + (if (_labelTextView == null) LEFT_MARGIN * -2 else _labelTextView!!.textWidthPaint)
                    }
                    textViewRight = textViewLeft + textView.textWidthPaint
                    textViewBottom = textViewTop + textView.textHeightPaint + dpToPx(6)
                    textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
                    // The check box top follows the name top on this path.
                    if (checkBox != null) {
                        checkBoxLeft = left + LEFT_MARGIN
                        checkBoxRight = left + LEFT_MARGIN + checkBox!!.widthHeight
                        checkBoxBottom = textViewTop + checkBox!!.widthHeight
                        checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
                    }
                }
            }
        }
    }

    // Layout used for left-to-right direction: avatar on the left, check box on the right.
    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var mTop: Int
        val height = bottom - top
        val width = right - left
        // In left-to-right mode the header is placed first: 16 px from the top and LEFT_MARGIN
        // from the left.
        var lineTop = 16
        var lineLeft = LEFT_MARGIN

        if (_letterTextView != null) {
            val letterRight = lineLeft + _letterTextView!!.measuredWidth
            val letterBottom = lineTop + _letterTextView!!.measuredHeight
            _letterTextView!!.layout(lineLeft, lineTop, letterRight, letterBottom)
        }
        val searchViewHeight = if (_letterTextView == null) 0 else _letterTextView?.measuredHeight ?: 0

        // The separator is centred on the header the same way the right-to-left layout does it.
        lineTop = (lineTop + ((searchViewHeight - context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)) / 2))
        // The separator starts half an inset after the header. With LEFT_MARGIN 16 and a header 10
        // wide, that is 16 + 10 + 8 = 34. Its right edge adds another half inset to its measured
        // width.
        lineLeft = LEFT_MARGIN + (if (_letterTextView == null) 0 else _letterTextView!!.measuredWidth) + LEFT_MARGIN / 2
        if (_seperatorLineView != null) {
            val lineRight = lineLeft + LEFT_MARGIN / 2 + _seperatorLineView!!.measuredWidth
            val lineBottom = lineTop + _seperatorLineView!!.measuredHeight
            _seperatorLineView!!.layout(lineLeft, lineTop, lineRight, lineBottom)
        }

        // Letter-only rows stop after the header and separator.
        if (isSingleLetter) {
            return
        }

        // Same avatar offset rule as right-to-left: the header height minus 3 dp, then centred in
        // the row.
        mTop = if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
        mTop += (height - imageView.measuredHeight) / 2
        if (isInviteFreand) {
            topWhiteDividerView?.layout(0, 0, width, dpToPx(10))
            mTop = dpToPx(15)
        }
        // The avatar hugs the left inset.
        lineLeft = LEFT_MARGIN
        val imgRight = lineLeft + imageView.measuredWidth
        val imgBottom = mTop + imageView.measuredHeight
        imageView.layout(lineLeft, mTop, imgRight, imgBottom)

        lineTop = (height - (if (_labelTextView == null) 0 else _labelTextView!!.measuredHeight)) / 2 - dpToPx(6)
        // The label sits against the right edge, LETTER_LEFT_MARGIN in from it.
        lineLeft = (width - (if (_labelTextView == null) 0 else _labelTextView!!.measuredWidth)) - LETTER_LEFT_MARGIN
        if (_labelTextView != null) {
            val labelRight = lineLeft + _labelTextView!!.measuredWidth
            val labelBottom = lineTop + _labelTextView!!.measuredHeight + dpToPx(10)
            _labelTextView!!.layout(lineLeft, lineTop, labelRight, labelBottom)
        }

        var textViewTop: Int
        var textViewLeft: Int
        var textViewRight: Int
        var textViewBottom: Int
        var checkBoxBottom: Int
        var checkBoxLeft: Int
        var checkBoxRight: Int
        if (_searchTextView != null && isVisible(_searchTextView!!)) {
            textViewTop = (height - textView.textHeightPaint) / 2
            textViewTop += if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
            // Text starts after the avatar plus two insets. At density 1: 32 + 40 = 72.
            textViewLeft = LEFT_MARGIN * 2 + imageView.measuredWidth
            textViewRight = textViewLeft + _searchTextView!!.measuredWidth
            textViewBottom = textViewTop + textView.textHeightPaint + dpToPx(2)
            _searchTextView!!.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
            if (checkBox != null) {
                // The check box hugs the right edge: its left = right - LEFT_MARGIN - widthHeight.
                checkBoxLeft = right - LEFT_MARGIN - checkBox!!.widthHeight
                checkBoxRight = right - LEFT_MARGIN
                checkBoxBottom = textViewTop + checkBox!!.widthHeight
                checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
            }
        } else {
            textViewTop = (height - textView.textHeightPaint) / 2
            textViewTop += if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
            textViewLeft = LEFT_MARGIN * 2 + imageView.measuredWidth

            if (_personalSimpleTextView != null && isVisible(_personalSimpleTextView!!)) {
                // The name and number are centred as a pair, the same as in the right-to-left
                // layout.
                textViewTop = (height - textView.textHeightPaint - personalSimpleTextView!!.textHeightPaint) / 2
                textViewTop += if (_letterTextView == null || _letterTextView!!.visibility != View.VISIBLE) 0 else _letterTextView!!.measuredHeight - dpToPx(3)
                textViewRight = textViewLeft + textView.measuredWidth
                textViewBottom = textViewTop + textView.textHeightPaint + dpToPx(5)
                textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
                if (checkBox != null) {
                    checkBoxLeft = right - LEFT_MARGIN - checkBox!!.widthHeight
                    checkBoxRight = right - LEFT_MARGIN
                    checkBoxBottom = textViewTop + checkBox!!.widthHeight

                    checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
                }
                // The number line is stacked directly below the name's measured height.
                textViewTop += textView.measuredHeight
                textViewRight = textViewLeft + personalSimpleTextView!!.measuredWidth
                textViewBottom = textViewTop + personalSimpleTextView!!.measuredHeight
                personalSimpleTextView!!.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
            } else {
                if (isInviteFreand) {
                    textViewTop += dpToPx(5)
                }
                // The hint goes below the name. Its bottom adds the 2 dp padding twice, once more
                // than the right-to-left version.
                if (_tvTapToSelect != null && _tvTapToSelect!!.visibility == View.VISIBLE && !isInviteFreand) {
                    val topPadding = dpToPx(2)
                    textViewTop = mTop
                    textViewRight = textViewLeft + textView.measuredWidth
                    textViewBottom = textViewTop + textView.textHeightPaint + dpToPx(6)
                    textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)

                    // The check box is centred on the full row height here, not on the name.
                    textViewTop = (height - textView.textHeightPaint) / 2
                    if (checkBox != null) {
                        checkBoxLeft = right - LEFT_MARGIN - checkBox!!.widthHeight
                        checkBoxRight = right - LEFT_MARGIN
                        checkBoxBottom = textViewTop + checkBox!!.widthHeight

                        checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
                    }

                    textViewTop = mTop + textView.textHeightPaint + topPadding
                    textViewRight = textViewLeft + _tvTapToSelect!!.measuredWidth
                    textViewBottom = textViewTop + topPadding + _tvTapToSelect!!.measuredHeight + topPadding
                    _tvTapToSelect!!.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
                } else {
                    // Plain name row: the name is given its measured width and 6 dp of extra
                    // height below its text.
                    textViewRight = textViewLeft + textView.measuredWidth
                    textViewBottom = textViewTop + textView.textHeightPaint + dpToPx(6)
                    textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom)
                    if (checkBox != null) {
                        checkBoxLeft = right - LEFT_MARGIN - checkBox!!.widthHeight
                        checkBoxRight = right - LEFT_MARGIN
                        checkBoxBottom = textViewTop + checkBox!!.widthHeight

                        checkBox!!.layout(checkBoxLeft, textViewTop, checkBoxRight, checkBoxBottom)
                    }
                }
            }
        }
    }

    /**
     * The layout direction comes from isRtl, which was fixed in the constructor. Both branches get
     * the same arguments.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            layoutRtl(changed, left, top, right, bottom)
        } else {
            layoutLtr(changed, left, top, right, bottom)
        }
    }

    /**
     * Height ignores heightMeasureSpec: 30 dp for a letter row, 58 dp when the header is visible,
     * otherwise 48 dp. Width takes the spec's size in every mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = if (isSingleLetter) dpToPx(30) else if (_letterTextView?.visibility == View.VISIBLE) dpToPx(58) else dpToPx(48)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        // Invite rows measure the white strip at exactly 10 dp and grow the row by the same
        // amount.
        if (isInviteFreand) {
            val whiteViewSPec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
            val whiteViewSPecHeight = View.MeasureSpec.makeMeasureSpec(dpToPx(10), View.MeasureSpec.EXACTLY)
            this.topWhiteDividerView?.measure(whiteViewSPec, whiteViewSPecHeight)
            height += dpToPx(10)
        }

        if (checkBox != null) {
            val checkWidth = checkBox!!.widthHeight
            val checkHeight = checkBox!!.widthHeight
            // The check box receives its widthHeight value for both measure arguments. The layouts
            // place it using widthHeight as well.
            checkBox!!.measure(checkWidth, checkHeight)
        }

        // The header is measured to at most its painted text width and exactly
        // LABEL_TEXT_VIEW_HEIGHT. The safe calls skip a header that was never created.
        var textSpecWidth = View.MeasureSpec.makeMeasureSpec(_letterTextView?.textWidthPaint ?: 0, View.MeasureSpec.AT_MOST)
        var textSpecHeight = View.MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        _letterTextView?.measure(textSpecWidth, textSpecHeight)


        // The separator width budget is measured after the header, because it subtracts the
        // header's measured width.
        textSpecWidth = View.MeasureSpec.makeMeasureSpec(width - (if (_letterTextView == null) 0 else _letterTextView!!.measuredWidth) - LEFT_MARGIN * 2, View.MeasureSpec.AT_MOST)
        textSpecHeight = View.MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height), View.MeasureSpec.EXACTLY)
        this._seperatorLineView?.measure(textSpecWidth, textSpecHeight)

        // Letter rows return before the avatar and text are measured, which matches the early
        // return in layout.
        if (isSingleLetter) {
            setMeasuredDimension(width, height)
            return
        }

        // The avatar is limited to a 40 dp square.
        textSpecWidth = View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.AT_MOST)
        textSpecHeight = View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.AT_MOST)
        imageView.measure(textSpecWidth, textSpecHeight)

        textSpecWidth = View.MeasureSpec.makeMeasureSpec(_labelTextView?.textWidthPaint ?: 0, View.MeasureSpec.AT_MOST)
        textSpecHeight = View.MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        _labelTextView?.measure(textSpecWidth, textSpecHeight)

        // Width budget for the search field or name. With a label, it is width - 40 dp - 4 insets
        // - label width - 5 dp; at density 1, 360 wide with a 50 px label, that is 201. Without a
        // label, a 24 px check box gives 360 - 40 - 24 - 48 = 248.
        if (_searchTextView != null && isVisible(_searchTextView!!)) {
            if (_labelTextView != null) {
                textSpecWidth = View.MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - LEFT_MARGIN * 4 - (_labelTextView!!.textWidthPaint + dpToPx(5)), View.MeasureSpec.AT_MOST)
                textSpecHeight = View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
                _searchTextView!!.measure(textSpecWidth, textSpecHeight)
            } else {
                textSpecWidth = View.MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - (if (checkBox == null) 0 else checkBox!!.widthHeight) - LEFT_MARGIN * 3, View.MeasureSpec.AT_MOST)
                textSpecHeight = View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
                _searchTextView!!.measure(textSpecWidth, textSpecHeight)
            }
        } else {
            if (_labelTextView != null) {
                textSpecWidth = View.MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - LEFT_MARGIN * 4 - (_labelTextView!!.textWidthPaint + dpToPx(5)), View.MeasureSpec.AT_MOST)
                textSpecHeight = View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
                textView.measure(textSpecWidth, textSpecHeight)
            } else {
                textSpecWidth = View.MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - (if (checkBox == null) 0 else checkBox!!.widthHeight) - LEFT_MARGIN * 3, View.MeasureSpec.AT_MOST)
                textSpecHeight = View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
                textView.measure(textSpecWidth, textSpecHeight)
                // The hint is measured only when it is visible and the row is not an invite row,
                // which is the same test layout uses. It gets the name's width budget and at most
                // 15 dp of height.
                if (_tvTapToSelect != null && _tvTapToSelect!!.visibility == View.VISIBLE && !isInviteFreand) {
                    textSpecWidth = View.MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - (if (checkBox == null) 0 else checkBox!!.widthHeight) - LEFT_MARGIN * 3, View.MeasureSpec.AT_MOST)
                    textSpecHeight = View.MeasureSpec.makeMeasureSpec(dpToPx(15), View.MeasureSpec.AT_MOST)
                    _tvTapToSelect!!.measure(textSpecWidth, textSpecHeight)
                }
            }
        }
        // The number line receives the name's measured width and height values as its measure
        // arguments.
        if (_personalSimpleTextView != null) {
            _personalSimpleTextView!!.measure(textView.measuredWidth, textView.measuredHeight)
        }
        setMeasuredDimension(width, height)
    }

    /**
     * This only turns the flag on. Because the property is public, clearing it means assigning
     * false to it directly.
     */
    fun setIsInviteFreand() {
        isInviteFreand = true
    }
}

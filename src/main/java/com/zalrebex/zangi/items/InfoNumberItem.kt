/*
 * Builds a contact-info row in code that shows a phone number or display name, its type, an
 * internal badge, an online status and a tappable rates area on the right. The constructor builds
 * the whole view tree once, through a fixed chain of create calls that must run in order because
 * later views reference earlier ones by id or by their parent field. configureItem then fills that
 * tree from an InfoNumberItemSource and can be called again to reuse the row. Clicks are passed to
 * a weakly held delegate. The visibility of the rates area also follows a shared
 * rates-hidden-reason value, watched for the lifetime of the hosting activity.
 */
package com.zalrebex.zangi.items

import android.arch.lifecycle.Observer
import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.setGoneOrVisible
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.ScreenUtils
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class InfoNumberItem : LinearLayout {

    private lateinit var numberTextView: TextView
    private lateinit var numberTypeTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var moreTextView: TextView
    private lateinit var favoriteImageView: ImageView
    private lateinit var internalTextView: TextView

    private lateinit var topL: LinearLayout
    private lateinit var bottomL: RelativeLayout
    private lateinit var generalLayout: RelativeLayout
    private lateinit var mainLayout: LinearLayout
    private lateinit var moreLayout: LinearLayout

    /**
     * Holds the source from the latest configureItem call, so a delegate that gets this row in a
     * callback can read which number was tapped.
     */
    var itemSource: InfoNumberItemSource? = null

    /**
     * Held weakly so the row does not keep its listener alive; once the referent is collected,
     * clicks and long clicks do nothing.
     */
    var delegate: WeakReference<InfoNumberItemDelegate>? = null

    /**
     * Kept so the next configureItem can detach it before attaching a new one; otherwise a reused
     * row would pile up observers that act on stale number data.
     */
    private var ratesHiddenReasonObserver: Observer<String?>? = null

    constructor(context: Context?) : super(context) {
        this.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        this.isClickable = true
        this.orientation = LinearLayout.VERTICAL
        // The row height comes from a dimension resource, falling back to 0 when the context is
        // null.
        val lp = LinearLayout.LayoutParams(matchParent, context?.resources?.getDimensionPixelOffset(R.dimen.contact_info_number_list_item_size) ?: 0)
        lp.gravity =  Gravity.CENTER
        this.layoutParams = lp
        this.setOnClickListener { v -> this.delegate?.get()?.onItemClick(this, v) }
        // The long click always reports the event as handled, even when there is no delegate.
        this.setOnLongClickListener { _ -> this.delegate?.get()?.onItemLongClick(this); return@setOnLongClickListener true }
        // Builds the whole child tree at once, so every lateinit view field is set before
        // configureItem can run.
        createGeneralLayout()
    }

    /**
     * Must run after createTopL, because it adds to mainLayout, and its three children must be
     * created in this order because each later one is placed relative to the id of the one before.
     */
    private fun createBottomL() {
        bottomL = RelativeLayout(context)
        bottomL.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)

        createNumberTypeTextView()
        createInternalTextView()
        createStatusTextView()
        mainLayout.addView(bottomL)
    }

    /**
     * Adds a star image to the end of the top row, starting hidden; it depends on topL already
     * existing.
     */
    private fun createFavoriteImageView() {
        favoriteImageView = ImageView(context)
        favoriteImageView.id = R.id.info_number_item_favorite_image_view
        favoriteImageView.visibility = View.GONE
        favoriteImageView.setImageResource(R.drawable.ic_favorite_stars)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        favoriteImageView.setPadding(dpToPx(7), dpToPx(2), 0, dpToPx(1))
        favoriteImageView.layoutParams = lp
        topL.addView(favoriteImageView)
    }

    /**
     * Creation order matters: mainLayout must exist before its top and bottom rows are built, and
     * moreLayout is aligned to the parent's end inside the same RelativeLayout.
     */
    private fun createGeneralLayout() {
        generalLayout = RelativeLayout(context)
        val lp = RelativeLayout.LayoutParams(matchParent, wrapContent)
        lp.topMargin = dpToPx(6)
        lp.bottomMargin = dpToPx(6)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        generalLayout.layoutParams = lp
        createMainLayout()
        createMoreLayout()
        addView(generalLayout)
    }

    /**
     * Requires numberTypeTextView to be created first, since the badge is placed after it by id.
     */
    private fun createInternalTextView() {
        internalTextView = TextView(context)
        internalTextView.id = R.id.info_number_item_internal_text_view
        internalTextView.setBackgroundResource(R.drawable.zangi_number_icon_grey)
        internalTextView.setPadding(dpToPx(9), 0, dpToPx(9), dpToPx(1))
        internalTextView.text = context?.getString(R.string.titel_zangi_lowCase)
        internalTextView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        internalTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        internalTextView.includeFontPadding = false
        internalTextView.gravity = Gravity.CENTER_VERTICAL

        val lp = RelativeLayout.LayoutParams(wrapContent, dpToPx(14))
        lp.addRule(RelativeLayout.CENTER_VERTICAL)

        // On API 17 and above the start-relative rule and margin are used so the layout mirrors in
        // right-to-left locales; older versions fall back to right and left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.END_OF, numberTypeTextView.id)
        } else {
            lp.addRule(RelativeLayout.RIGHT_OF, numberTypeTextView.id)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = dpToPx(9)
        } else {
            lp.leftMargin = dpToPx(9)
        }
        internalTextView.layoutParams = lp
        bottomL.addView(internalTextView)
    }

    private fun createMainLayout() {
        mainLayout = LinearLayout(context)
        mainLayout.id = R.id.info_number_item_main_layout
        mainLayout.orientation = LinearLayout.VERTICAL
        val lp = RelativeLayout.LayoutParams(wrapContent, matchParent)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        mainLayout.layoutParams = lp

        createTopL()

        createBottomL()

        generalLayout.addView(mainLayout)
    }

    /**
     * The clickable rates area on the right of the row; it has its own ripple background and
     * reports taps through onMoreClick instead of onItemClick.
     */
    private fun createMoreLayout() {
        moreLayout = LinearLayout(context)
        moreLayout.id = R.id.info_number_item_more_layout
        moreLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        moreLayout.isClickable = true
        // Uses a minimum height rather than a fixed one so the touch target stays tall even with
        // short text; the value is 0 if the context is null.
        moreLayout.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.sub_title_height) ?: 0
        moreLayout.gravity = Gravity.CENTER_VERTICAL
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }

        moreLayout.layoutParams = lp
        moreLayout.setOnClickListener { _ -> this.delegate?.get()?.onMoreClick(this) }
        createMoreTextView()
        generalLayout.addView(moreLayout)
    }

    private fun createMoreTextView() {
        moreTextView = TextView(context)
        moreTextView.text = context?.getString(R.string.rates_title)
        moreTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        moreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        val sidePadding = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = sidePadding
        } else {
            lp.leftMargin = sidePadding
        }
        // The left margin is set on every API level here, in addition to the start margin set
        // above.
        lp.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        moreTextView.layoutParams = lp
        moreLayout.addView(moreTextView)
    }

    private fun createNumberTextView() {
        numberTextView = TextView(context)
        numberTextView.id = R.id.info_number_item_number_text_view
        numberTextView.maxLines = 1
        numberTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.bottomMargin = dpToPx(4)
        numberTextView.layoutParams = lp
        topL.addView(numberTextView)
    }

    private fun createNumberTypeTextView() {
        numberTypeTextView = TextView(context)
        numberTypeTextView.id = R.id.info_number_item_number_type_text_view
        numberTypeTextView.text = context?.getString(R.string.title_mobile)
        numberTypeTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
        numberTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        numberTypeTextView.layoutParams = lp
        numberTextView.gravity = Gravity.CENTER_VERTICAL
        bottomL.addView(numberTypeTextView)
    }

    /**
     * Requires internalTextView to exist, since the status is placed after the badge by id.
     */
    private fun createStatusTextView() {
        statusTextView = TextView(context)
        statusTextView.id = R.id.info_number_item_status_text_view
        statusTextView.text = context?.getString(R.string.online)
        statusTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        }
        lp.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        statusTextView.layoutParams = lp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.END_OF, internalTextView.id)
        } else {
            lp.addRule(RelativeLayout.RIGHT_OF, internalTextView.id)
        }
        bottomL.addView(statusTextView)
    }

    private fun createTopL() {
        topL = LinearLayout(context)
        topL.orientation = LinearLayout.HORIZONTAL
        val lp = LinearLayout.LayoutParams(wrapContent, wrapContent)
        topL.layoutParams = lp

        createNumberTextView()
        mainLayout.addView(topL)
    }

    /**
     * A null status hides the view. Only text exactly equal to the localized online string gets
     * the app's main color; any other text, including an empty one, is shown in grey.
     */
    private fun setStatus(status: String?) {
        if (status == null) {
            hide(statusTextView)
            return
        }
        if (status == context.resources.getString(R.string.online)) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        } else {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
        }
            // The view is shown again here because a reused row may have hidden it for an earlier
            // item.
            show(statusTextView)
            statusTextView.text = status
    }

    /**
     * Safe to call again on the same row: each visual property is set on every branch, and the
     * previous rates observer is removed first.
     */
    fun configureItem(item: InfoNumberItemSource) {
        itemSource = item

        // Example: a null or empty displayName shows the number as formatted by ScreenUtils, while
        // a displayName of "Home office" is shown unchanged.
        val displayText = if (item.displayName.isNullOrEmpty()) ScreenUtils.formatNumber(item.number) else item.displayName ?: ""
        numberTextView.text = displayText

        val source = item.source
        // True only when the source is a ZangiNumber with a non-empty email; any other source type
        // counts as false.
        val isZangiNumberHasEmail = if (source is ZangiNumber) !source.email.isNullOrEmpty() else false

        // With no type given, the label falls back to home for a ZangiNumber that has an email and
        // to mobile otherwise; a given type is turned into a localized title.
        if (item.type.isNullOrEmpty()) {
            if (isZangiNumberHasEmail) {
                numberTypeTextView.text = context?.getString(R.string.title_home)
            } else {
                numberTypeTextView.text = context?.getString(R.string.title_mobile)
            }
        } else {
            numberTypeTextView.text = ScreenUtils.getNumberTypeTitle(item.type, context)
        }

        val enableomResidentUI = !item.isInternal
        // The internal badge's visibility is driven by the negation of item.isInternal.
        setGoneOrVisible(internalTextView, enableomResidentUI)

        if (source is ZangiNumber) {
            val hasEmail = !source.email.isNullOrEmpty()
        }

        val countryCode = PhoneUtils.getCountryCode()
        // A null result from formatting is one of the conditions that keeps the rates area hidden.
        val formatted = PhoneUtils.formatNumber(item.number, countryCode, false)

        // The rates area is shown only when all four conditions hold: the number could be
        // formatted, there is no email, rates are not hidden, and there is no current hide reason.
        if (formatted != null && !isZangiNumberHasEmail && !UserSettings.isRatesHidden() && UserSettings.ratesHiddenReason().value.isNullOrEmpty()) {
            show(moreLayout)
        } else {
            hide(moreLayout)
        }

        ratesHiddenReasonObserver?.let { UserSettings.ratesHiddenReason().removeObserver(it) }
        ratesHiddenReasonObserver = null
        // The observer is tied to the activity's lifecycle, so it stops on destroy; when the
        // context is not an AppCompatActivity, visibility is set once above and never updated.
        if (context is AppCompatActivity) {
            val observer = Observer<String?> {
                // This repeats the check above but uses the newly emitted reason; formatted and
                // isZangiNumberHasEmail are the values captured from this call.
                if (formatted != null && !isZangiNumberHasEmail && !UserSettings.isRatesHidden() && it.isNullOrEmpty()) {
                    show(moreLayout)
                } else {
                    hide(moreLayout)
                }
            }
            ratesHiddenReasonObserver = observer
            UserSettings.ratesHiddenReason().observe((context as AppCompatActivity), observer)
        }

        setStatus(item.status)
        // Both colors are set explicitly so a reused row does not keep the highlight from an
        // earlier item.
        if (item.isHighlight) {
            numberTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        } else {
            numberTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        }
    }

    /**
     * Callbacks for the row. onItemClick gets both the row and the clicked view, and onMoreClick
     * fires only for taps on the rates area.
     */
    interface InfoNumberItemDelegate {
        fun onItemClick(item: InfoNumberItem, view: View)
        fun onItemLongClick(item: InfoNumberItem)
        fun onMoreClick(item: InfoNumberItem)
    }
}

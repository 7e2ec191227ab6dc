/*
 * Builds, entirely in code, a screen made of a thin top divider, a scrolling column below it, and
 * a hidden progress overlay; the constructor calls the three builders in that order. The column
 * holds an account header (avatar beside a name and phone line), a thin separator, and a
 * RecyclerView that grows to its full height so that the outer NestedScrollView does all the
 * scrolling. Each create method stores its view in a field and then appends it to a parent field,
 * so a parent must be built before its children are. If a parent is still null, the safe call
 * skips the addView without any error.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.setMarginEndCompat
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class ScreenTabMoreItem : RelativeLayout {

    private var lineView: View? = null
    /**
     * Public, like userAvatarImageView, so code outside this class can reach it; the other views
     * are reachable only here or by id.
     */
    var screenRecycler: RecyclerView? = null
    private var scrollView: NestedScrollView? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    private var myAccountRelativeLayout: RelativeLayout? = null
    private var userDataBottomLine: View? = null
    var userAvatarImageView: ImageView? = null
    private var userInfoRelativeLayout: RelativeLayout? = null
    private var userNameTextView: TextView? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userPhoneNumberTextView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var progressLinerLayout: LinearLayout? = null

    constructor(context: Context) : super(context) {
        // Fills the parent; the children below position themselves inside this RelativeLayout.
        this.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        createView()
        createScrollView()
        createProgressLinerLayout()
    }

    fun createItemsRootLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)

        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        rootLinearLayoutItems?.layoutParams = params
        rootLinearLayoutItems?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // With splitting off, a multi-finger gesture is not divided among different children; the
        // first touched child receives the whole gesture.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false
        // Children such as the RecyclerView cannot take focus, so focus changes do not make the
        // scroll view jump to them.
        rootLinearLayoutItems?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // Adding the header, then the separator, then the list sets their top-to-bottom order in
        // this vertical column.
        createMyAccountRelativeLayout()
        createLinesView()
        createRecyclerView()

        scrollView?.addView(rootLinearLayoutItems)
    }


    fun createLinesView() {
        userDataBottomLine = View(context)

        val params = LinearLayout.LayoutParams(matchParent, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        userDataBottomLine?.layoutParams = params
        userDataBottomLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))

        rootLinearLayoutItems?.addView(userDataBottomLine)
    }

    fun createMyAccountRelativeLayout() {
        myAccountRelativeLayout = RelativeLayout(context)
        // The id is set so the header can be found by id.
        myAccountRelativeLayout?.id = R.id.my_accaunt

        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)

        myAccountRelativeLayout?.layoutParams = params
        // The left margin dimension is used for both the left and right padding, so the header
        // content is inset equally from both sides.
        myAccountRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin)
        myAccountRelativeLayout?.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin)

        createUserAvatarImageView()
        createUserInfoRelativeLayout()

        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    fun createProgresBar() {
        progressBar = ProgressBar(context)
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        progressBar?.layoutParams = params
        // The bar is placed in the overlay, so it is visible only when the overlay itself is
        // shown.
        progressLinerLayout?.addView(progressBar)
    }

    fun createProgressLinerLayout() {
        progressLinerLayout = LinearLayout(context)
        progressLinerLayout?.id = R.id.log_upload_progress

        val params = LinearLayout.LayoutParams(matchParent, matchParent)
        progressLinerLayout?.layoutParams = params
        // Vertical centering places the bar in the middle of the overlay's height.
        progressLinerLayout?.gravity = Gravity.CENTER_VERTICAL
        progressLinerLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_trans))
        // While the overlay is visible, being clickable lets it consume taps so they do not reach
        // the views underneath.
        progressLinerLayout?.isClickable = true
        // The overlay starts hidden, and nothing in this class shows it; it appears only when its
        // visibility is changed from outside, found through its id.
        progressLinerLayout?.visibility = View.GONE

        createProgresBar()
        // The overlay is the last child added, so it is drawn above the divider and the scroll
        // view.
        addView(progressLinerLayout)
    }

    fun createRecyclerView() {
        screenRecycler = RecyclerView(context)
        screenRecycler?.id = R.id.screen_tab_recycler

        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        screenRecycler?.layoutParams = params
        // A LinearLayoutManager lays its rows out vertically by default. DefaultItemAnimator
        // animates rows as they are added, removed or moved.
        screenRecycler?.layoutManager = LinearLayoutManager(context)
        screenRecycler?.itemAnimator = DefaultItemAnimator()
        // With nested scrolling off and wrap_content height, the list does not scroll on its own;
        // the enclosing NestedScrollView scrolls it together with the header.
        screenRecycler?.isNestedScrollingEnabled = false

        rootLinearLayoutItems?.addView(screenRecycler)
    }


    fun createScrollView() {
        scrollView = NestedScrollView(context)

        val params = RelativeLayout.LayoutParams(matchParent, matchParent)
        // The BELOW rule refers to the divider by id, so the scroll view starts just under the
        // one-line divider built in createView.
        params.addRule(RelativeLayout.BELOW, R.id.divider_line)

        scrollView?.layoutParams = params

        // Nested scrolling is switched on explicitly only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollView?.isNestedScrollingEnabled = true
        }

        // No overscroll glow or stretch is drawn at either end of the scrolled content.
        scrollView?.overScrollMode = View.OVER_SCROLL_NEVER

        // The column is filled before the scroll view joins this layout, so all of its content is
        // present when the scroll view is attached.
        createItemsRootLinearLayout()
        addView(scrollView)
    }

    fun createUserAvatarImageView() {
        userAvatarImageView = ImageView(context)
        // The user info block positions itself against this id, so the avatar must carry the id
        // before the RIGHT_OF and END_OF rules are applied.
        userAvatarImageView?.id = R.id.account_icon_id

        val params = RelativeLayout.LayoutParams(context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings),
                context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings))

        params.setMarginEndCompat(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin))

        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)

        userAvatarImageView?.layoutParams = params
        // CENTER_CROP fills the square size fully, cropping any part of the image that does not
        // fit.
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_default_contact_avatar))


        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    fun createUserInfoLinerLayout() {
        userInfoLinerLayout = LinearLayout(context)

        val params = LinearLayout.LayoutParams(matchParent, wrapContent)

        params.gravity = RelativeLayout.CENTER_VERTICAL
        userInfoLinerLayout?.layoutParams = params
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL

        createUserNameTextView()
        createUserPhoneNumberTextView()

        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }


    fun createUserInfoRelativeLayout() {
        userInfoRelativeLayout = RelativeLayout(context)

        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // RIGHT_OF is always applied. END_OF is added only on Jelly Bean MR1 and later, which lets
        // right-to-left layouts place the text on the other side of the avatar.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.account_icon_id)
        }
        // Centers the text block vertically within the header, beside the avatar.
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        userInfoRelativeLayout?.layoutParams = params
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    fun createUserNameTextView() {
        userNameTextView = TextView(context)
        userNameTextView?.id = R.id.account_id

        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        params.bottomMargin = dpToPx(4)

        userNameTextView?.layoutParams = params
        userNameTextView?.text = context.resources.getString(R.string.your_name)
        // The plain setTextSize call uses scaled pixels, so the name and phone sizes follow the
        // user's font scale.
        userNameTextView?.textSize = 19f
        userNameTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        userNameTextView?.setSingleLine(true)

        // Long names stay on one line and are cut with an ellipsis at the end.
        userNameTextView?.ellipsize = TextUtils.TruncateAt.END

        userInfoLinerLayout?.addView(userNameTextView)
    }


    fun createUserPhoneNumberTextView() {
        userPhoneNumberTextView = TextView(context)
        userPhoneNumberTextView?.id = R.id.account

        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)

        userPhoneNumberTextView?.layoutParams = params
        userPhoneNumberTextView?.text = "15550100123"
        userPhoneNumberTextView?.textSize = 15F
        userPhoneNumberTextView?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        userPhoneNumberTextView?.setSingleLine(true)

        userInfoLinerLayout?.addView(userPhoneNumberTextView)
    }


    fun createView() {
        // The divider spans the full width at the top and is as tall as the horizontal_line_height
        // dimension. The scroll view's BELOW rule points to its id.
        lineView = View(context)
        lineView?.id = R.id.divider_line

        val params = RelativeLayout.LayoutParams(matchParent, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))

        lineView?.layoutParams = params
        lineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.tab_stroce_color))


        addView(lineView)
    }

}

/*
 * Builds an add-contact form in code as a RelativeLayout: a ScrollView wraps an inner
 * RelativeLayout that stacks an avatar with overlaid text, first and last name fields beside it, a
 * phone-number list with an "add" row under it, and optionally an email list with its own "add"
 * row. The constructor stores its flags and calls createScrollView, which calls
 * createViewForScroll, which runs every create method in a fixed order. That order matters because
 * later views anchor themselves BELOW or END_OF the ids of earlier ones and read earlier fields
 * with !!. Public fields expose the avatar, name fields, lists and add rows so callers can attach
 * adapters and listeners; the email ones stay null when hasEmail is false.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class AddContactUI : RelativeLayout {

    /**
     * Read by createViewForScroll to decide whether the email list and add-email row are built at
     * all.
     */
    private var hasEmail: Boolean = false

    private var scrollView: ScrollView? = null
    private var viewForScroll: RelativeLayout? = null

    var avatarContainer: FrameLayout? = null
    var avatar: ImageView? = null
    var avatarText: TextView? = null

    var firstName:EditText? = null
    var lastName: EditText? = null

    var numbersRecyclerView: RecyclerView? = null
    var addPhoneLayout: RelativeLayout? = null
    private var addPhoneButton: ImageView? = null
    private var tvPhone: TextView? = null
    private var phoneDivider: View? = null

    var emailsRecyclerView: RecyclerView? = null
    var addEmailLayout: RelativeLayout? = null
    private var addEmailButton: ImageView? = null
    private var tvEmail: TextView? = null
    private var emailDivider: View? = null

    /**
     * Filled from LayoutDirectionManager in the constructor and unwrapped with !! in the
     * name-field builders to pick which side gets the 20dp margin.
     */
    private var isRTL: Boolean? = false

    /**
     * hasEmail and isRTL must be assigned before createScrollView, because the whole view tree is
     * built during that call and reads both. The padding is 18dp on the left and right and none on
     * the top or bottom.
     */
    constructor(context: Context, hasEmail: Boolean) : super(context) {
        this.hasEmail = hasEmail
        isRTL = LayoutDirectionManager.isRtl()
        layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        setPadding(18.dpToPx(), 0.dpToPx(), 18.dpToPx(), 0)
        createScrollView()
    }

    private fun createScrollView() {
        scrollView = ScrollView(context)
        val scrollViewLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        scrollView?.layoutParams = scrollViewLayoutParams
        // Lets the inner content stretch to the ScrollView's height when the form is shorter than
        // the screen.
        scrollView?.isFillViewport = true
        createViewForScroll()
        addView(scrollView)
    }

    /**
     * The avatar and name fields come first, then the lists and add rows. Each later view refers
     * to an earlier view's id or field, so reordering these calls breaks anchoring or throws on a
     * !!.
     */
    private fun createViewForScroll() {
        viewForScroll = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        viewForScroll?.layoutParams = layoutParams
        viewForScroll?.topPadding = 30.dpToPx()
        createAvatarContainer()
        createFirstName()
        createLastName()
        createNumbersRecyclerView()
        createAddPhoneLayout()
        // When hasEmail is false, emailsRecyclerView and addEmailLayout stay null, so callers must
        // null-check them.
        if (hasEmail) {
            createEmailsRecyclerView()
            createAddEmailLayout()
        }
        scrollView?.addView(viewForScroll)
    }

    private fun createAddPhoneLayout() {
        addPhoneLayout = RelativeLayout(context)
        addPhoneLayout?.id = R.id.add_contact_add_phone_layout_id
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // numbersRecyclerView must already exist here; if this ran first, the !! would throw.
        layoutParams.addRule(RelativeLayout.BELOW, numbersRecyclerView!!.id)
        addPhoneLayout?.layoutParams = layoutParams
        crateAddPhoneButton()
        createTvPhone()
        createPhoneDivider()
        viewForScroll?.addView(addPhoneLayout)
    }

    private fun crateAddPhoneButton() {
        addPhoneButton = ImageView(context)
        addPhoneButton?.id = R.id.add_contact_add_phone_button
        val layoutParams = RelativeLayout.LayoutParams(24.dpToPx(), 24.dpToPx())
        // START and END rules and margins exist only from API 17. Older devices fall back to LEFT
        // and RIGHT, so only API 17+ mirrors this row in right-to-left layouts. The same pattern
        // repeats in the builders below.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        // The phone button uses CENTER_IN_PARENT, while the email button uses CENTER_VERTICAL
        // inside a fixed 44dp row. The phone row's height instead follows its content.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        addPhoneButton?.layoutParams = layoutParams

        addPhoneButton?.setImageResource(R.drawable.ic_add_contact_item)
        addPhoneLayout?.addView(addPhoneButton)
    }

    private fun createTvPhone() {
        tvPhone = TextView(context)
        tvPhone?.id = R.id.add_contact_phone_text_button
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // The button must be created before this text, because its id is the END_OF anchor.
        val addPhoneButtonId = addPhoneButton!!.id
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.END_OF, addPhoneButtonId)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, addPhoneButtonId)
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        val margin = 6.dpToPx()
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = margin
        } else {
            layoutParams.leftMargin = margin
        }
        // RelativeLayout adds an anchor's bottom margin when placing a view BELOW it. The divider
        // anchored to tvPhone therefore sits 20dp under the text, and the wrap-content row is
        // roughly the text height plus 20dp plus 1dp.
        layoutParams.bottomMargin = 20.dpToPx()
        tvPhone?.layoutParams = layoutParams
        tvPhone?.text = context.getString(R.string.add_contact_phone)
        tvPhone?.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
        tvPhone?.textSize = 16f
        addPhoneLayout?.addView(tvPhone)
    }

    private fun createPhoneDivider() {
        phoneDivider = View(context)
        val layoutParams = RelativeLayout.LayoutParams(matchParent, 1.dpToPx())
        // Anchored to the text rather than the parent bottom, unlike the email divider; tvPhone
        // must be built first for the !! to pass.
        layoutParams.addRule(RelativeLayout.BELOW, tvPhone!!.id)
        phoneDivider?.layoutParams = layoutParams
        phoneDivider?.backgroundColor = ContextCompat.getColor(context, R.color.divider_color)
        addPhoneLayout?.addView(phoneDivider)
    }

    private fun createAddEmailLayout() {
        addEmailLayout = RelativeLayout(context)
        addEmailLayout?.id = R.id.add_contact_add_email_layout_id
        // Fixed 44dp height, so the divider can simply align to the parent bottom. It is placed
        // BELOW the email list, which must already exist.
        val layoutParams = RelativeLayout.LayoutParams(matchParent, 44.dpToPx())
        layoutParams.addRule(RelativeLayout.BELOW, emailsRecyclerView!!.id)
        addEmailLayout?.layoutParams = layoutParams
        createAddEmailButton()
        createTvEmail()
        createEmailDivider()
        viewForScroll?.addView(addEmailLayout)
    }

    private fun createAddEmailButton() {
        addEmailButton = ImageView(context)
        addEmailButton?.id = R.id.add_contact_add_email_button
        val layoutParams = RelativeLayout.LayoutParams(24.dpToPx(), 24.dpToPx())
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        addEmailButton?.layoutParams = layoutParams

        addEmailButton?.setImageResource(R.drawable.ic_add_contact_item)
        addEmailLayout?.addView(addEmailButton)
    }

    private fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail?.id = R.id.add_contact_email_text_button
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Despite its name, this local holds the email button's id, which tvEmail is placed after.
        val addPhoneButtonId = addEmailButton!!.id
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.END_OF, addPhoneButtonId)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, addPhoneButtonId)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val margin = 6.dpToPx()
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = margin
        } else {
            layoutParams.leftMargin = margin
        }
        tvEmail?.layoutParams = layoutParams
        tvEmail?.text = context.getString(R.string.add_contact_email)
        tvEmail?.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
        tvEmail?.textSize = 16f
        addEmailLayout?.addView(tvEmail)
    }

    private fun createEmailDivider() {
        emailDivider = View(context)
        val layoutParams = RelativeLayout.LayoutParams(matchParent, 1.dpToPx())
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        emailDivider?.layoutParams = layoutParams
        emailDivider?.backgroundColor = ContextCompat.getColor(context, R.color.divider_color)
        addEmailLayout?.addView(emailDivider)
    }

    private fun createEmailsRecyclerView() {
        emailsRecyclerView = RecyclerView(context)
        emailsRecyclerView?.id = R.id.add_contact_email_recycler_view
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // Refers to the add-phone row by its resource id, which createAddPhoneLayout has already
        // assigned. The 44dp top margin separates the email section from the phone row.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.add_contact_add_phone_layout_id)
        layoutParams.topMargin = 44.dpToPx()
        emailsRecyclerView?.layoutParams = layoutParams
        emailsRecyclerView?.layoutManager = LinearLayoutManager(context)
        emailsRecyclerView?.itemAnimator = DefaultItemAnimator()
        // The list has wrap-content height and takes no part in nested scrolling, so the outer
        // ScrollView scrolls the whole form as one unit.
        emailsRecyclerView?.isNestedScrollingEnabled = false
        viewForScroll?.addView(emailsRecyclerView)
    }

    private fun createNumbersRecyclerView() {
        numbersRecyclerView = RecyclerView(context)
        numbersRecyclerView?.id = R.id.add_contact_numbers_recycler_view
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // Anchored under the 70dp avatar container with a 30dp gap, so the avatar must be added
        // before this list.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.add_contact_avatar_layout)
        layoutParams.topMargin = 30.dpToPx()
        numbersRecyclerView?.layoutParams = layoutParams
        numbersRecyclerView?.layoutManager = LinearLayoutManager(context)
        numbersRecyclerView?.itemAnimator = DefaultItemAnimator()
        numbersRecyclerView?.isNestedScrollingEnabled = false
        viewForScroll?.addView(numbersRecyclerView)
    }

    private fun createAvatarContainer() {
        avatarContainer = FrameLayout(context)
        avatarContainer?.id = R.id.add_contact_avatar_layout
        // The avatar is a 70dp square. Both the image and the overlay text fill it through
        // FrameLayout match-parent params.
        val avatarContainerLayoutParams = RelativeLayout.LayoutParams(70.dpToPx(), 70.dpToPx())
        avatarContainer?.layoutParams = avatarContainerLayoutParams
        // Makes the container respond to taps as a whole, covering both the image and the text on
        // top of it.
        avatarContainer?.isClickable = true
        createAvatar()
        createAvatarText()
        viewForScroll?.addView(avatarContainer)
    }

    private fun createAvatar() {
        avatar = ImageView(context)
        avatar?.id = R.id.add_contact_avatar_id
        val layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        avatar?.layoutParams = layoutParams
        avatar?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.add_contact_background)
        // Starts with a placeholder image cropped to fill the square over the
        // add_contact_background drawable.
        avatar?.imageResource = R.drawable.ic_group_avatar_2
        avatar?.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarContainer?.addView(avatar)
    }

    /**
     * The text is added to the FrameLayout after the avatar image, so it draws on top of it,
     * centred, in bold white.
     */
    private fun createAvatarText() {
        avatarText = TextView(context)
        avatarText?.id = R.id.add_contact_avatar_text_id
        val layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        layoutParams.gravity = Gravity.CENTER
        avatarText?.layoutParams = layoutParams
        avatarText?.gravity = Gravity.CENTER
        avatarText?.textColor = ContextCompat.getColor(context, R.color.color_white)
        avatarText?.typeface = Typeface.DEFAULT_BOLD
        avatarContainer?.addView(avatarText)
    }

    private fun createFirstName() {
        firstName = EditText(context)
        firstName?.id = R.id.add_contact_first_name_id
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
        }
        // On API 17+, END_OF puts the field after the avatar in reading order. In right-to-left
        // layouts that is to the avatar's left, so the 20dp gap must be a right margin there and a
        // left margin otherwise.
        if (!isRTL!!) layoutParams.leftMargin = 20.dpToPx()
        else layoutParams.rightMargin = 20.dpToPx()
        firstName?.layoutParams = layoutParams
        firstName?.hint = resources.getString(R.string.first_name)
        firstName?.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text)
        // Plain text input that capitalises the first letter of each word.
        firstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // The custom edit_text_bg background is applied only on API 17+; older devices keep the
        // default EditText background.
        if (Build.VERSION.SDK_INT >= 17) firstName?.backgroundResource = R.drawable.edit_text_bg
        viewForScroll?.addView(firstName)
    }

    private fun createLastName() {
        lastName = EditText(context)
        lastName?.id = R.id.add_contact_last_name_id
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
        }
        // Stacks this field under the first name, so createFirstName must run first for the !! to
        // succeed. Horizontal placement and margins mirror the first-name field.
        layoutParams.addRule(RelativeLayout.BELOW, firstName!!.id)
        if (!isRTL!!) layoutParams.leftMargin = 20.dpToPx()
        else layoutParams.rightMargin = 20.dpToPx()
        lastName?.layoutParams = layoutParams
        lastName?.hint = resources.getString(R.string.last_name)
        lastName?.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text)
        lastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        if (Build.VERSION.SDK_INT >= 17) lastName?.backgroundResource = R.drawable.edit_text_bg
        viewForScroll?.addView(lastName)
    }
}

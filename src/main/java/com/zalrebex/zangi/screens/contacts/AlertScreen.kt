/*
 * A contact action menu built in code as a vertical LinearLayout: a title, then tappable rows,
 * each an icon plus a label, whose clicks go to an optional AlertActionListener. The init block
 * sets the menu's own margins, then calls the builders in order. Each row builder creates its
 * container before calling its image and text helpers, because those helpers add children to that
 * lateinit container and would throw if run first. Init builds only the title, create-new-contact
 * and block rows; the add-to-existing row appears only if createExistingLayout is called from
 * outside.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.atomcall.atom.R

import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

/**
 * title becomes the heading text. isBlocked is read only when the block row's label is created, so
 * changing it afterwards leaves the shown label as it was.
 */
class AlertScreen(context: Context, val title: String, var isBlocked: Boolean) : LinearLayout(context) {
    /**
     * Each lateinit view is assigned by its builder method; reading one before that builder has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var tvTitle: TextView
    lateinit var layouCreateNewContact : LinearLayout
    lateinit var createNewContactImage : ImageView
    lateinit var createNewContactTextView : TextView
    lateinit var layoutAddToExisting : LinearLayout
    lateinit var existingImage : ImageView
    lateinit var existingText : TextView
    lateinit var blockContactLayout : LinearLayout
    lateinit var blockContactImage : ImageView
    lateinit var blockContactText : TextView

    /**
     * Read at click time through a safe call, so it can be set after construction; while it is
     * null, taps on the rows do nothing.
     */
    var delegate: AlertActionListener? = null

    /**
     * addView appends, so the call order here is the top-to-bottom order on screen: title,
     * create-new-contact row, block row.
     */
    init {
        orientation = LinearLayout.VERTICAL
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, wrapContent)
        linearLayoutParam.topMargin = dpToPx(24)
        linearLayoutParam.leftMargin = dpToPx(24)
        linearLayoutParam.rightMargin = dpToPx(24)
        linearLayoutParam.bottomMargin = dpToPx(12)
        layoutParams = linearLayoutParam
        createTitle()
        createNewContactLayout()
        createBlockContactLayout()
    }

    /**
     * The title's 24dp side margins add to the menu's own 24dp side margins, so the text sits 48dp
     * from each edge of the parent.
     */
    fun createTitle() {
        tvTitle = TextView(context)
        tvTitle.text = title
        tvTitle.textColor = ContextCompat.getColor(context, R.color.color_black)
        tvTitle.gravity = Gravity.NO_GRAVITY
        tvTitle.textSize = 20f
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, wrapContent)
        linearLayoutParam.bottomMargin = dpToPx(16)
        linearLayoutParam.topMargin = dpToPx(24)
        linearLayoutParam.leftMargin = dpToPx(24)
        linearLayoutParam.rightMargin = dpToPx(24)
        tvTitle.layoutParams = linearLayoutParam
        this.addView(tvTitle)
    }

    /**
     * The click listener sits on the whole 54dp-high row, so a tap on the icon, the label or the
     * empty space triggers onCreateNewContact.
     */
    fun createNewContactLayout() {
        layouCreateNewContact = LinearLayout(context)
        layouCreateNewContact.orientation = LinearLayout.HORIZONTAL
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, dpToPx(54))
        layouCreateNewContact.setOnClickListener {
            delegate?.onCreateNewContact()
        }
        linearLayoutParam.leftMargin = dpToPx(24)
        linearLayoutParam.rightMargin = dpToPx(24)
        layouCreateNewContact.layoutParams = linearLayoutParam
        // The image is added before the text, so in this horizontal row the icon is on the left
        // and the label follows it.
        createNewContactImageView()
        createNewContactText()
        this.addView(layouCreateNewContact)
    }

    /**
     * Needs layouCreateNewContact to be assigned already, since the icon is added straight into
     * it.
     */
    fun createNewContactImageView() {
        createNewContactImage = ImageView(context)
        createNewContactImage.setImageResource(R.drawable.ic_action_create_new_contact)
        var linearLayoutParam = LinearLayout.LayoutParams(wrapContent, wrapContent)
        linearLayoutParam.gravity = Gravity.CENTER_VERTICAL
        createNewContactImage.layoutParams = linearLayoutParam
        layouCreateNewContact.addView(createNewContactImage)
    }

    fun createNewContactText() {
        createNewContactTextView = TextView(context)
        createNewContactTextView.text = context.getString(R.string.create_new_contact)
        createNewContactTextView.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.textSize = 16f
        createNewContactTextView.textColor = ContextCompat.getColor(context, R.color.color_black)
        // A matchParent width inside the horizontal row gives the label the space left after the
        // icon; CENTER_VERTICAL centres it in the 54dp height.
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, wrapContent)
        linearLayoutParam.leftMargin = dpToPx(16)
        linearLayoutParam.rightMargin = dpToPx(16)
        linearLayoutParam.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.layoutParams = linearLayoutParam
        layouCreateNewContact.addView(createNewContactTextView)
    }

    /**
     * Same shape as the create-new-contact row but reports onAddToExisting; when called after init
     * it is appended below the block row.
     */
    fun createExistingLayout() {
        layoutAddToExisting = LinearLayout(context)
        layoutAddToExisting.orientation = LinearLayout.HORIZONTAL
        layoutAddToExisting.setOnClickListener {
            delegate?.onAddToExisting()
        }
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, dpToPx(54))
        linearLayoutParam.leftMargin = dpToPx(24)
        linearLayoutParam.rightMargin = dpToPx(24)
        layoutAddToExisting.layoutParams = linearLayoutParam
        createExistingImageView()
        createExistingText()
        this.addView(layoutAddToExisting)
    }

    fun createExistingImageView() {
        existingImage = ImageView(context)
        // Anko's imageResource setter is used here, while the create-new-contact icon uses
        // setImageResource directly.
        existingImage.imageResource = R.drawable.ic_action_add_to_existing_
        var linearLayoutParam = LinearLayout.LayoutParams(wrapContent, wrapContent)
        linearLayoutParam.gravity = Gravity.CENTER_VERTICAL
        existingImage.layoutParams = linearLayoutParam
        layoutAddToExisting.addView(existingImage)
    }

    fun createExistingText() {
        existingText = TextView(context)
        existingText.text = context.getString(R.string.add_to_existing_contact)
        existingText.textColor = ContextCompat.getColor(context, R.color.color_black)
        existingText.textSize = 16f
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, wrapContent)
        linearLayoutParam.leftMargin = dpToPx(16)
        linearLayoutParam.rightMargin = dpToPx(16)
        linearLayoutParam.gravity = Gravity.CENTER_VERTICAL
        existingText.layoutParams = linearLayoutParam
        layoutAddToExisting.addView(existingText)
    }

    /**
     * This row alone gets a 12dp bottom margin, as it is the last row added by init.
     */
    fun createBlockContactLayout() {
        blockContactLayout = LinearLayout(context)
        blockContactLayout.orientation = LinearLayout.HORIZONTAL
        blockContactLayout.setOnClickListener {
            delegate?.onBlockContact()
        }
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, dpToPx(54))
        linearLayoutParam.leftMargin = dpToPx(24)
        linearLayoutParam.rightMargin = dpToPx(24)
        linearLayoutParam.bottomMargin = dpToPx(12)
        blockContactLayout.layoutParams = linearLayoutParam
        createBlockContactImageView()
        createBlockContactTtext()
        this.addView(blockContactLayout)
    }

    fun createBlockContactImageView() {
        blockContactImage = ImageView(context)
        blockContactImage.imageResource = R.drawable.ic_action_block_contact_
        var linearLayoutParam = LinearLayout.LayoutParams(wrapContent, wrapContent)
        linearLayoutParam.gravity = Gravity.CENTER_VERTICAL
        blockContactImage.layoutParams = linearLayoutParam
        blockContactLayout.addView(blockContactImage)
    }
    /**
     * Example: with isBlocked true the row reads unblock_contact, otherwise block_contact; the
     * click still calls onBlockContact in both cases, so the listener must decide which action
     * applies.
     */
    fun createBlockContactTtext() {
        blockContactText = TextView(context)
        if(isBlocked) {
            blockContactText.text = context.getString(R.string.unblock_contact)
        } else {
            blockContactText.text = context.getString(R.string.block_contact)
        }
        blockContactText.textColor = ContextCompat.getColor(context, R.color.color_black)
        blockContactText.textSize = 16f
        var linearLayoutParam = LinearLayout.LayoutParams(matchParent, wrapContent)
        linearLayoutParam.leftMargin = dpToPx(16)
        linearLayoutParam.rightMargin = dpToPx(16)
        linearLayoutParam.gravity = Gravity.CENTER_VERTICAL
        blockContactText.layoutParams = linearLayoutParam
        blockContactLayout.addView(blockContactText)
    }


    /**
     * One callback per row, none taking arguments, so the implementer has to know which contact
     * the menu was shown for.
     */
    interface AlertActionListener {
        fun onBlockContact()
        fun onCreateNewContact()
        fun onAddToExisting()
    }
}

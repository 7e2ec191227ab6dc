/*
 * Builds one row of the phone-number list in code: a delete icon, a label, a phone input and a 1
 * dp bottom divider inside a RelativeLayout. The children are created in a fixed order because the
 * label is anchored to the delete icon's id. With isFromEdit true the row is read-only: the icon
 * is removed from layout, the input and label are disabled, and the label stays at the row start.
 * Rules and margins use start-relative forms on API 17 and up and left-based forms below.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.hintTextColor

class NumbersAdapterView(context: Context, private var isFromEdit: Boolean): RelativeLayout(context) {
    private var divider: View? = null
    private var tvNumberLabel: TextView? = null
    private var contactNumber: EditText? = null
    private var deleteButton: ImageView? = null

    init {
        setId(R.id.number_adapter_main_layout)
        // Uses the same list-item height dimension as the e-mail rows; a null resources object
        // gives a height of 0.
        layoutParams = LayoutParams(matchParent, context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size) ?: 0)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true;
        isFocusable = true;
        // The icon has to be created first, because createTvNumberLabel reads its id through !!
        // when not in edit mode.
        createDeleteButton()
        createTvNumberLabel()
        createContactNumber()
        createDivider()
    }

    private fun createContactNumber() {
        contactNumber = EditText(context)
        contactNumber?.setId(R.id.number_adapter_contact_number)
        val layoutParamsContactNumber = LayoutParams(matchParent, wrapContent)
        layoutParamsContactNumber.addRule(RelativeLayout.CENTER_VERTICAL)
        // The input matches the parent width, so it is pushed past the icon and label by a fixed
        // amount: 24 dp icon + 6 dp gap + 120 dp maximum label width = 150 dp.
        val leftMargin = dpToPx(150)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParamsContactNumber.marginStart = leftMargin
        } else {
            layoutParamsContactNumber.leftMargin = leftMargin
        }
        contactNumber?.layoutParams = layoutParamsContactNumber
        contactNumber?.let { it.textColor = ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color) }
        contactNumber?.setTextSize(18f)
        contactNumber?.setHint(getResources().getString(R.string.add_contact_phone))
        contactNumber?.let { it.bottomPadding = dpToPx(4) }

        contactNumber?.setEllipsize(TextUtils.TruncateAt.END)
        // Disabled in edit mode, so the number is shown but cannot be edited.
        if (isFromEdit) {
            contactNumber?.setClickable(false)
            contactNumber?.setEnabled(false)
        }
        contactNumber?.let { it.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text) }
        // Opens a phone dial-pad keyboard instead of a text keyboard.
        contactNumber?.setInputType(InputType.TYPE_CLASS_PHONE)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A null background hides the default EditText underline; on older APIs the underline
            // is kept.
            contactNumber?.background = null
        }
        addView(contactNumber)
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(context)
        deleteButton?.setId(R.id.number_adapter_delete_button)
        val layoutParams = LayoutParams(dpToPx(24), dpToPx(24))
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        deleteButton?.setLayoutParams(layoutParams)
        if (isFromEdit) {
            // GONE removes the icon from layout entirely, so nothing reserves its 24 dp.
            deleteButton?.setVisibility(View.GONE)
        }
        deleteButton?.setImageResource(R.drawable.ic_remove_contact_item)
        addView(deleteButton)
    }

    private fun createDivider() {
        divider = View(context)
        val layoutParams = LayoutParams(matchParent, dpToPx(1))
        // Anchored to the bottom edge so the separator is unaffected by the centered children.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        divider?.setLayoutParams(layoutParams)
        divider?.let { it.backgroundColor = ContextCompat.getColor(context, R.color.divider_color) }
        addView(divider)
    }

    private fun createTvNumberLabel() {
        tvNumberLabel = TextView(context)
        tvNumberLabel?.setId(R.id.number_adapter_tv_label)
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // In add mode the label follows the delete icon with a 6 dp gap; otherwise it has no
        // horizontal rule and starts at the row edge.
        if (!isFromEdit) {
            val id = deleteButton!!.getId()
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, id)
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, id)
            }
            val leftMargin = dpToPx(6)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.marginStart = leftMargin
            } else {
                layoutParams.leftMargin = leftMargin
            }
        }

        tvNumberLabel?.layoutParams = layoutParams
        // Initial label text for a new row, until other text replaces it.
        tvNumberLabel?.text = context.getString(R.string.title_mobile)
        // Limited to 120 dp so it fits inside the input's 150 dp inset; overflow is ellipsized on
        // a single line.
        tvNumberLabel?.maxWidth = dpToPx(120)
        tvNumberLabel?.let { it.singleLine = true }
        if (isFromEdit) {
            tvNumberLabel?.isClickable = false
            tvNumberLabel?.setEnabled(false)
        }
        tvNumberLabel?.setEllipsize(TextUtils.TruncateAt.END)
        tvNumberLabel?.let { it.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color) }
        tvNumberLabel?.setTextSize(16f)
        addView(tvNumberLabel)
    }


}

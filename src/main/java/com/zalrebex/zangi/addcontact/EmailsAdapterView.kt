/*
 * Builds one row of the e-mail list in code: a RelativeLayout holding a delete icon, a label, an
 * e-mail input and a bottom divider. The init block creates the children in a fixed order, because
 * the label is placed by the delete icon's id and needs the icon to exist first. When isFromEdit
 * is true the row is read-only: the icon is hidden, the input and label are disabled, and the
 * label is not placed after the icon. Start-relative rules and margins are used on API 17 and
 * newer, with left-based ones below that.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.os.Build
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

class EmailsAdapterView(context: Context, private var isFromEdit: Boolean): RelativeLayout(context){
    private var divider: View? = null
    private var tvEmailLabel: TextView? = null
    private var contactEmail: EditText? = null
    private var deleteButton: ImageView? = null

    init {
        setId(R.id.email_adapter_main_layout)
        // Height comes from the shared list-item dimension; if resources is null the row falls
        // back to a height of 0.
        setLayoutParams(LayoutParams(matchParent, context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size) ?: 0))
        setGravity(Gravity.CENTER_VERTICAL)
        isClickable = true
        isFocusable = true
        // Must run before createTvEmailLabel, whose !! on deleteButton would throw in non-edit
        // mode if the icon did not exist yet.
        createDeleteButton()
        createTvEmailLabel()
        createContactEmail()
        createDivider()
    }

    private fun createContactEmail() {
        contactEmail = EditText(context)
        contactEmail?.setId(R.id.email_adapter_contact_number)
        val layoutParamsContactEmail = LayoutParams(matchParent, wrapContent)
        layoutParamsContactEmail.addRule(RelativeLayout.CENTER_VERTICAL)
        // The input spans the full parent width, so this fixed inset keeps it clear of the icon
        // and label: 24 dp icon + 6 dp gap + at most 120 dp label = 150 dp.
        val leftMargin = dpToPx(150)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParamsContactEmail.marginStart = leftMargin
        } else {
            layoutParamsContactEmail.leftMargin = leftMargin
        }
        contactEmail?.setLayoutParams(layoutParamsContactEmail)
        contactEmail?.let { it.textColor = ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color) }
        contactEmail?.setTextSize(18f)
        contactEmail?.setHint(getResources().getString(R.string.add_contact_email))
        contactEmail?.let { it.bottomPadding = dpToPx(4) }

        contactEmail?.requestFocus()

        contactEmail?.setEllipsize(TextUtils.TruncateAt.END)
        // In edit mode the address stays visible but cannot be focused or changed.
        if (isFromEdit) {
            contactEmail?.setClickable(false)
            contactEmail?.setEnabled(false)
        }
        contactEmail?.let { it.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text) }
        // Combines the plain text class with the e-mail variation so the keyboard is suited to
        // addresses.
        contactEmail?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Clearing the background removes the EditText's default underline; below API 17 the
            // underline stays.
            contactEmail?.setBackground(null)
        }
        addView(contactEmail)
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(context)
        deleteButton?.setId(R.id.email_adapter_delete_button)
        val layoutParams = LayoutParams(dpToPx(24), dpToPx(24))
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        deleteButton?.setLayoutParams(layoutParams)
        if (isFromEdit) {
            // GONE rather than INVISIBLE, so the icon takes no space in edit mode.
            deleteButton?.setVisibility(View.GONE)
        }
        deleteButton?.setImageResource(R.drawable.ic_remove_contact_item)
        addView(deleteButton)
    }

    private fun createDivider() {
        divider = View(context)
        val layoutParams = LayoutParams(matchParent, dpToPx(1))
        // Pinned to the row bottom as a 1 dp separator, independent of the vertically centered
        // children.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        divider?.setLayoutParams(layoutParams)
        divider?.let { it.backgroundColor = ContextCompat.getColor(context, R.color.divider_color) }
        addView(divider)
    }

    private fun createTvEmailLabel() {
        tvEmailLabel = TextView(context)
        tvEmailLabel?.setId(R.id.email_adapter_tv_label)
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // Only in add mode is the label placed after the delete icon with a 6 dp gap; in edit mode
        // it sits at the row start.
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
        tvEmailLabel?.setLayoutParams(layoutParams)
        // Default label text, shown until other text is set.
        tvEmailLabel?.setText(context.getString(R.string.title_home))
        // The 120 dp cap is what the input's 150 dp inset allows for; longer labels stay on one
        // line and end in an ellipsis.
        tvEmailLabel?.setMaxWidth(dpToPx(120))
        tvEmailLabel?.let { it.singleLine = true }
        if (isFromEdit) {
            tvEmailLabel?.setClickable(false)
            tvEmailLabel?.setEnabled(false)
        }
        tvEmailLabel?.setEllipsize(TextUtils.TruncateAt.END)
        tvEmailLabel?.let { it.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color) }
        tvEmailLabel?.setTextSize(16f)
        addView(tvEmailLabel)
    }
}

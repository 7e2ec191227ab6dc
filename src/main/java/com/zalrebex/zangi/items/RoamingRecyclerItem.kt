/*
 * Builds a settings-style row in code: a "+" label at the start edge, a number text after it, a
 * country text under the number, and an image pinned to the end edge and centred vertically. The
 * children are positioned with RelativeLayout rules that refer to each other's ids. Because of
 * this, `init` must create them in a fixed order: the number anchors to the plus label and the
 * country anchors to the number. Apart from the "+", this class sets no text; the public fields
 * expose the children for outside code to fill.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.singleLine

class RoamingRecyclerItem(context: Context) : RelativeLayout(context) {

    /**
     * All four fields are nullable in type but are assigned during `init`.
     */
    var textForPlus: TextView? = null
    var roamingNumber: TextView? = null
    var roamingCountry: TextView? = null
    var checkImage: ImageView? = null

    init {
        layoutParams = RelativeLayout.LayoutParams(matchParent,
                wrapContent)
        background = ContextCompat.getDrawable(context, com.atomcall.atom.R.drawable.list_item_or_button_click_riple_hover)

        // Padding comes from the shared settings-page dimensions; each side falls back to 0 if
        // resources are unavailable.
        setPadding(context.resources?.getDimensionPixelOffset(com.atomcall.atom.R.dimen.settings_pages_left_margin) ?: 0,
                context.resources?.getDimensionPixelOffset(com.atomcall.atom.R.dimen.settings_pages_row_top_margin) ?: 0,
                context.resources?.getDimensionPixelOffset(com.atomcall.atom.R.dimen.settings_pages_right_margin) ?: 0,
                context.resources?.getDimensionPixelOffset(com.atomcall.atom.R.dimen.settings_pages_row_bottom_margin) ?: 0)

        // Order matters: `createRoamingNumber` dereferences `textForPlus` with `!!` and
        // `createRoamingCountry` dereferences `roamingNumber`, so reordering these calls throws a
        // NullPointerException.
        createTextForPlus(context)
        createRoamingNumber(context)
        createRoamingCountry(context)
        checkImage = createCheckImage(context)
    }

    private fun createCheckImage(context: Context): ImageView {
        val imageView = ImageView(context)
        val imageViewParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // On API 17 and newer, start/end rules mirror in right-to-left layouts; older versions
        // only support the fixed right rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL)
        imageView.layoutParams = imageViewParams
        // Set as background rather than image source, so the wrap-content size comes from the
        // drawable's intrinsic size.
        imageView.background = ContextCompat.getDrawable(context, com.atomcall.atom.R.drawable.ic_roaming_set)
        addView(imageView)
        return imageView
    }

    private fun createRoamingCountry(context: Context) {
        roamingCountry = TextView(context)
        roamingCountry?.id = com.atomcall.atom.R.id.roaming_item_country_text

        val textViewParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)

        // Places the country text on the line below the number; this depends on the number view
        // already having its id assigned.
        textViewParams.addRule(RelativeLayout.BELOW, roamingNumber!!.id)

        roamingCountry?.layoutParams = textViewParams

        roamingCountry?.let { it.singleLine = true }

        roamingCountry?.let { it.textColor = ContextCompat.getColor(context, com.atomcall.atom.R.color.additional_text_color_in_settings_page) }

        // `getDimensionPixelOffset` already converts the dimension to whole pixels, so the size is
        // applied in PX units to avoid scaling it a second time.
        roamingCountry?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(com.atomcall.atom.R.dimen.settings_pages_row_smal_text_size)?.toFloat() ?: 0.0f)
        addView(roamingCountry)
    }

    private fun createRoamingNumber(context: Context) {
        roamingNumber = TextView(context)
        roamingNumber?.id = com.atomcall.atom.R.id.roaming_item_number_text

        // Match-parent width lets the number run from the end of the "+" label to the parent's end
        // edge.
        val textViewParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Anchoring to the plus label's id puts the number directly after the "+", so together
            // they read as one international number.
            textViewParams.addRule(RelativeLayout.END_OF, textForPlus!!.id)
        } else {
            textViewParams.addRule(RelativeLayout.RIGHT_OF, textForPlus!!.id)
        }

        roamingNumber?.layoutParams = textViewParams

        roamingNumber?.let { it.textColor = ContextCompat.getColor(context, com.atomcall.atom.R.color.primary_text_color_in_settings_page) }

        roamingNumber?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(com.atomcall.atom.R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0.0f)
        addView(roamingNumber)
    }

    private fun createTextForPlus(_context: Context) {
        textForPlus = TextView(_context)
        textForPlus?.id = com.atomcall.atom.R.id.roaming_item_plus_text

        val textViewParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textViewParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        textForPlus?.layoutParams = textViewParams

        // The only fixed text in the row; every other text is set outside this class.
        textForPlus?.text = "+"

        textForPlus?.let { it.textColor = ContextCompat.getColor(_context, com.atomcall.atom.R.color.primary_text_color_in_settings_page) }

        // Uses the same big-text dimension as the number, so the "+" and the digits render at one
        // size.
        textForPlus?.setTextSize(TypedValue.COMPLEX_UNIT_PX, _context.resources?.getDimensionPixelOffset(com.atomcall.atom.R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0.0f)

        addView(textForPlus)
    }

}

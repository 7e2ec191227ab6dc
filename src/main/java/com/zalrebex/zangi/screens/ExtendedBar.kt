/*
 * Builds a horizontal action bar with a close cell, a selection-count label and a row of icon
 * buttons. The buttons come from a map of tag to drawable resource, and the map's insertion order
 * sets their order on screen. Every click is sent to the delegate as an Int: a button reports its
 * own tag, and the close cell reports 0. Callers update the label with setCount, show or hide the
 * whole bar, and look up or toggle single buttons by tag.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ExtendedBar(context:Context, map:LinkedHashMap<Int, Int>):LinearLayout(context) {
    var linearLayout: LinearLayout? = null
    var buttonsList = arrayListOf<ImageView>()
    var countOfSelectionTextView: TextView? = null
    var closeButton: ImageView? = null
    var delegate: ExtendedBarDelegate? = null
    /**
     * Declared above the init block so it is already assigned when createExtendedBar runs; the
     * buttons are built once, so replacing the map later does not rebuild them.
     */
    var map: LinkedHashMap<Int, Int>? = map

    interface ExtendedBarDelegate{
        fun buttonsClick(buttonTag: Int)
    }

    init {
        val tv = TypedValue()
        var actionBarHeight = 0
        // If the theme does not resolve actionBarSize, the height stays 0. Example: 56dp at
        // density 2 resolves to 112 px.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        layoutParams = LinearLayout.LayoutParams(matchParent, actionBarHeight)
        bottomPadding = dpToPx(2)
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        // Lets children draw outside their own bounds instead of being clipped by this bar.
        clipChildren = false
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        createExtendedBar()
    }

    /**
     * The tag is stored on the view for getItemByTag and captured in the click listener. A button
     * tagged 0 would report the same value as the close cell.
     */
    fun createButton(tag:Int, buttonImage:Int):ImageView {
        val imageView = ImageView(context)
        imageView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        imageView.tag = tag
        val padding=context!!.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        imageView.setPadding(padding, padding, padding, padding)
        imageView.setImageResource(buttonImage)
        imageView.setBackgroundResource(R.drawable.extend_bar_click_riple)
        imageView.setOnClickListener {
            delegate?.buttonsClick(tag)
        }
        return imageView
    }

    fun createExtendedBar() {
        val closeLayout = RelativeLayout(context)
        closeLayout.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // the close cell is tagged 2 and reports 0 to the delegate when clicked
        closeLayout.tag = 2
        closeLayout.leftPadding = context!!.resources.getDimensionPixelOffset(R.dimen.extend_bar_close_relative_padding)
        closeLayout.setOnClickListener {
            delegate?.buttonsClick(0)
        }

        val closeImage = ImageView(context)
        closeImage.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        val padding=context!!.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeImage.setPadding(padding, padding, padding, padding)
        closeImage.setImageResource(R.drawable.ic_close_panel)
        closeImage.setBackgroundResource(R.drawable.extend_bar_click_riple)
        closeLayout.addView(closeImage)
        addView(closeLayout)

        // The label starts at "1" until setCount replaces it.
        countOfSelectionTextView = TextView(context)
        val textParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        countOfSelectionTextView?.layoutParams = textParams
        countOfSelectionTextView?.let { it.singleLine = true }
        countOfSelectionTextView?.text = "1"
        val color = Color.parseColor("#000000")
        countOfSelectionTextView?.textColor = color
        countOfSelectionTextView?.textSize = 20f
        countOfSelectionTextView?.leftPadding = context!!.resources.getDimensionPixelOffset(R.dimen.extend_bar_count_button_padding)
        countOfSelectionTextView?.typeface = Typeface.DEFAULT_BOLD
        addView(countOfSelectionTextView)

        linearLayout = LinearLayout(context)
        val buttonsParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        buttonsParams.gravity = Gravity.CENTER_VERTICAL
        buttonsParams.leftMargin = context!!.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        linearLayout?.layoutParams = buttonsParams
        // End gravity puts the icon buttons at the far edge of the row, after the close cell and
        // the count.
        linearLayout?.setGravity(Gravity.END)
        linearLayout?.orientation = LinearLayout.HORIZONTAL
        // Buttons are created in map insertion order; keys are unique, but one drawable may be
        // used for several tags.
        for(keyValue in map!!){
            val imageButtom = createButton(keyValue.key, keyValue.value)
            buttonsList.add(imageButtom)
            linearLayout?.addView(imageButtom)
        }
        addView(linearLayout)
    }

    fun setCount(count:String){
        countOfSelectionTextView!!.setText(count)
    }
    fun getCount():String{
        return ""
    }
    fun hide(){
        visibility = View.GONE
    }
    fun show(){
        visibility = View.VISIBLE
    }

    /**
     * Returns the first button whose tag equals the argument, or null if none matches. The close
     * cell is not in buttonsList, so it is never returned.
     */
    fun getItemByTag(tag:Int):ImageView?{
        for(button in buttonsList){
            if(button.tag == tag)
                return button
        }
        return null
    }

    /**
     * Changes only the first button with a matching tag; if no button has the tag, nothing
     * changes.
     */
    fun isShowInfoOrCopyOrReplyButton(show: Boolean,  tag:Int){
        for(button in buttonsList){
            if(button.tag == tag){
                if(show){
                    button.visibility = View.VISIBLE
                }else{
                    button.visibility = View.GONE
                }
                break
            }
        }
    }

}

/*
 * A bar with an optional image button on each side and a centred title, each child view built on
 * demand. Reading leftItem, rightItem or titleTextView the first time creates the view, styles it,
 * wires its click to the matching BottomBarListener method and adds it to the layout; assigning
 * one swaps the old view out and installs the new one the same way. Clicks go through delegate,
 * which may be null, so they do nothing until a listener is set. leftImageResource,
 * rightImageResource and title write through to these views, creating them if needed.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.utils.screenPixels
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class BottomBar(context: Context) : RelativeLayout(context) {

    interface BottomBarListener {
        fun onLeftItemClick()
        fun onRightItemClick()
        fun onTitleClick()
    }

    var delegate: BottomBarListener? = null

    /**
     * Setting this goes through the leftItem getter, so it builds the left item on first use, then
     * reapplies its layout params.
     */
    var leftImageResource: Int = 0
        set(value) {
            leftItem.setImageResource(value)
            setLeftItemLayoutParams()
        }

    var rightImageResource: Int = 0
        set(value) {
            rightItem.setImageResource(value)
            setRightItemLayoutParams()
        }

    /**
     * Reading uses the backing field, so it gives null without creating the view; writing creates
     * it.
     */
    var title: CharSequence?
        get() = _titleTextView?.text
        set(value) {
            titleTextView.text = value
        }

    private var _leftItem: ImageView? = null
    var leftItem: ImageView
        get() {
            if (_leftItem == null) {
                _leftItem = ImageView(context)
                val item = _leftItem!!
                item.scaleType = ImageView.ScaleType.CENTER_INSIDE
                item.backgroundDrawable = Drawable.createFromPath("?android:attr/selectableItemBackground")
                // Called only after _leftItem is assigned, since setLeftItemLayoutParams works
                // through that field and does nothing while it is null.
                setLeftItemLayoutParams()
                item.setOnClickListener { delegate?.onLeftItemClick() }
                addView(_leftItem)
            }
            return _leftItem!!
        }
        set(value) {
            // Removing the old view keeps a single left item in the layout; the parent check below
            // skips adding a view that already has a parent, because addView throws for such a
            // view.
            _leftItem?.let { removeView(it) }
            _leftItem = null
            _leftItem = value
            setLeftItemLayoutParams()
            _leftItem?.setOnClickListener { delegate?.onLeftItemClick() }
            if (_leftItem?.parent == null) {
                addView(_leftItem)
            }
        }

    /**
     * Passed through screenPixels wherever they are used; ITEM_WIDTH sets both width and height,
     * so the side items are square.
     */
    private val ITEM_WIDTH = 48
    private val ITEM_MARGIN = 17
    private val ITEM_MARGIN_FROM_BORDER = 14

    /**
     * Builds fresh params on each call; the item sits 14 from the left border with 17 of margin
     * toward the title.
     */
    private fun setLeftItemLayoutParams() {
        val param = LayoutParams(ITEM_WIDTH.screenPixels, ITEM_WIDTH.screenPixels)
        param.addRule(ALIGN_PARENT_LEFT)
        param.addRule(CENTER_VERTICAL)
        param.leftMargin = ITEM_MARGIN_FROM_BORDER.screenPixels
        param.rightMargin = ITEM_MARGIN.screenPixels
        _leftItem?.layoutParams = param
    }

    private var _rightItem: ImageView? = null
    var rightItem: ImageView
        get() {
            if (_rightItem == null) {
                _rightItem = ImageView(context)
                val item = _rightItem!!
                item.scaleType = ImageView.ScaleType.CENTER_INSIDE
                item.backgroundDrawable = Drawable.createFromPath("?android:attr/selectableItemBackground")
                setRightItemLayoutParams()
                item.setOnClickListener { delegate?.onRightItemClick() }
                addView(_rightItem)
            }
            return _rightItem!!
        }
        set(value) {
            _rightItem?.let { removeView(it) }
            _rightItem = null
            _rightItem = value
            _rightItem?.setOnClickListener { delegate?.onRightItemClick() }
            setRightItemLayoutParams()
            if (_rightItem?.parent == null) {
                addView(_rightItem)
            }
        }

    /**
     * Mirror of setLeftItemLayoutParams: 14 from the right border and 17 of margin toward the
     * title.
     */
    private fun setRightItemLayoutParams() {
        val param = LayoutParams(ITEM_WIDTH.screenPixels, ITEM_WIDTH.screenPixels)
        param.addRule(ALIGN_PARENT_RIGHT)
        param.addRule(CENTER_VERTICAL)
        param.rightMargin = ITEM_MARGIN_FROM_BORDER.screenPixels
        param.leftMargin = ITEM_MARGIN.screenPixels
        _rightItem?.layoutParams = param
    }

    private var _titleTextView: TextView? = null
    var titleTextView: TextView
        get() {
            if (_titleTextView == null) {
                _titleTextView = TextView(context)
                val tv = _titleTextView!!
                tv.gravity = Gravity.CENTER
                tv.textColor = context.resources.getColor(R.color.color_white)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTitleLayoutParams()
                tv.setOnClickListener { delegate?.onTitleClick() }
                addView(_titleTextView)
            }
            return _titleTextView!!
        }
        set(value) {
            _titleTextView?.let { removeView(it) }
            _titleTextView = null
            _titleTextView = value
            _titleTextView?.setOnClickListener { delegate?.onTitleClick() }
            setTitleLayoutParams()
            if (_titleTextView?.parent == null) {
                addView(_titleTextView)
            }
        }

    /**
     * The title wraps its content and is centred in the bar, with no rule tying it to the side
     * items.
     */
    private fun setTitleLayoutParams() {
        val param = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        param.addRule(CENTER_IN_PARENT)
        _titleTextView?.layoutParams = param
    }

    init {
        backgroundColor = context.resources.getColor(R.color.color_black_50p)
    }

    /**
     * Tests the backing field so that hiding never creates an item that was never built.
     */
    fun hideLeftItem() {
        if (_leftItem != null) leftItem.visibility = View.GONE
    }

    fun hideRightItem() {
        if (_rightItem != null) rightItem.visibility = View.GONE
    }

    fun hideTitle() {
        _titleTextView?.visibility = View.GONE
    }

    /**
     * Reapplies the side items' params whenever the bar's own params change; the title's params
     * are left as they are.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        setLeftItemLayoutParams()
        setRightItemLayoutParams()
    }

    /**
     * Unlike hideLeftItem, this reads leftItem and so creates the item if it does not exist yet.
     */
    fun showLeftItem() {
        leftItem.visibility = View.VISIBLE
    }

    fun showRightItem() {
        rightItem.visibility = View.VISIBLE
    }

    /**
     * Creates the title view if needed, as with showLeftItem.
     */
    fun showTitle() {
        titleTextView.visibility = View.VISIBLE
    }
}

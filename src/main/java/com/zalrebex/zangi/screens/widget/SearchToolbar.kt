/*
 * Builds a search bar with Anko: a RelativeLayout holding a CustomEditText with a clear button at
 * its end. It reports typing and search submission to an optional SearchToolbarListener. The
 * layout is built lazily on the first read of toolbarLayout or searchText. Both views come from
 * one buildToolbar pass, so afterwards both getters return the same instances. clearButton never
 * triggers a build and stays null until one of the other two has been read. The callbacks read
 * listener when they fire, so it can be set or replaced at any time.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.extended.CustomEditText

import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class SearchToolbar (_context: Context) {
    private var context: Context? = _context
    private var _toolbarLayout: RelativeLayout? = null
    private var _searchText: CustomEditText? = null
    private var _clearButton: ImageView? = null
    var listener: SearchToolbarListener? = null

    interface SearchToolbarListener {
        fun onSearchTextChanged(text: String, position: Int)
        fun onSearchSubmitted()
    }

    private fun buildToolbar(context: Context) {
        val typedValue = TypedValue()
        // Toolbar height follows the theme's action bar size, 0 if the theme has none
        var actionBarHeight = 0
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        }
        _toolbarLayout = context.relativeLayout {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // The layout is full width at the theme's action bar height and inset 40dp from its
            // start edge. It uses marginStart on API 17 and later, and leftMargin on older
            // versions.
            val actionBarParams = RelativeLayout.LayoutParams(matchParent, actionBarHeight)
            actionBarParams.addRule(RelativeLayout.CENTER_VERTICAL)
            val startMargin = dip(40)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                actionBarParams.marginStart = startMargin
            } else {
                actionBarParams.leftMargin = startMargin
            }
            layoutParams = actionBarParams
            clipChildren = false
            ankoView({ CustomEditText(it) }, theme = 0) {
                // startOf below refers to the clear button's id before that view is added, and
                // RelativeLayout resolves the reference at layout time.
                id = R.id.search_text_view
                hint = resources.getString(R.string.search)
                setImeActionLabel(resources.getString(R.string.search), EditorInfo.IME_ACTION_SEARCH)
                textColor = this@SearchToolbar.context!!.resources.getColor(R.color.color_white)
                hintTextColor = this@SearchToolbar.context!!.resources.getColor(R.color.search_view_text_color)
                inputType = InputType.TYPE_CLASS_TEXT
                gravity = Gravity.CENTER_VERTICAL
                imeOptions = EditorInfo.IME_ACTION_SEARCH;
                isCursorVisible = true
                 backgroundResource = R.drawable.toolbar_search_edit_text_background

                setOnEditorActionListener(object:TextView.OnEditorActionListener{
                    override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                        if (p1 == EditorInfo.IME_ACTION_SEARCH) {
                            listener?.onSearchSubmitted()
                        }
                        // Returning false leaves the action unconsumed, so the default editor
                        // handling still runs after the listener is told.
                        return false;
                    }
                })
                addTextChangedListener(object:TextWatcher{
                    override fun afterTextChanged(p0: Editable?) {}

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        // The second argument is onTextChanged's before count, the number of
                        // characters replaced, not a cursor position. Selecting three characters
                        // and typing one passes 3.
                        listener?.onSearchTextChanged(p0.toString(),p2)
                    }

                })
               // This later assignment overrides the CENTER_VERTICAL gravity set above, so the
               // text ends up START aligned.
               gravity =  Gravity.START
                _searchText = this

            }.lparams(width = matchParent, height = matchParent) {
                alignParentStart()
                // The text sits at the start of the clear button, so its matchParent width fills
                // only the space the button leaves.
                startOf(R.id.search_clear_view)
                centerVertically()
            }

            imageView {
                id = R.id.search_clear_view
                imageResource = R.drawable.close_search_view
                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                setOnClickListener{
                    _searchText?.apply {
                        isCursorVisible = true
                        enableInput(true)
                        requestFocus()
                        // Clearing the text fires onTextChanged, so the listener is also told
                        // about the cleared query.
                        setText("")
                    }
                }
                _clearButton = this
            }.lparams(width = wrapContent, height = matchParent) {
                // These paddings are set on the whole RelativeLayout, not on the button, when the
                // button's layout params are applied.
                this@relativeLayout.rightPadding = this@relativeLayout.dimen(R.dimen.padding)
                this@relativeLayout.leftPadding = this@relativeLayout.dimen(R.dimen.padding)
                alignParentEnd()
                centerVertically()
            }
            backgroundColor = ContextCompat.getColor(context, R.color.app_main_color)
        }
    }

    val toolbarLayout: RelativeLayout
        get() {
            // Builds the toolbar on demand. context is assigned only in the initializer, so the
            // non-null assertion holds.
            if (_toolbarLayout == null) buildToolbar(context!!)
            return _toolbarLayout!!
        }

    val searchText: CustomEditText
        get() {
            if (_searchText == null) buildToolbar(context!!)
            return _searchText!!
        }

    val clearButton: ImageView?
        get() {
            return _clearButton
        }

}

/*
 * Subclasses TextView with the three standard constructors and keeps a shared typeface loaded from
 * the app's font asset; nothing here applies that typeface to the view.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.zangi.MainApplication

public class UiTextView : TextView {
    constructor(context: Context?) : super(context) {
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    }

    companion object {
        /**
         * Loaded once, when the companion is first used, through MainApplication's context, which
         * must already be available then.
         */
        var typeFace = Typeface.createFromAsset(MainApplication.getContext().assets, "NeoTechProRegular.ttf")
    }

    private fun setFont(context: Context?): Typeface {
        return Typeface.createFromAsset(context?.assets, "NeoTechProRegular.ttf")
    }
}

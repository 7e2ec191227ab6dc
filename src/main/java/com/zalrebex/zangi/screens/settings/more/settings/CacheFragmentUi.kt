/*
 * Builds the cache settings screen in code: a RecyclerView filling the whole frame and a text
 * view, hidden at first, that shows the empty-cache message centered. The init block creates both
 * children, and onMeasure and onLayout size and place them by hand from the text view's
 * textWidthPaint and textHeightPaint.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.SimpleTextView
import org.jetbrains.anko.backgroundColor

class CacheFragmentUi (context: Context) : FrameLayout(context) {
    var recyclerView: RecyclerView? = null
    var emptyCacheInfo: SimpleTextView? = null
    /**
     * The recycler view is added first, so the text is the later child and is drawn above it.
     */
    init {
        createRecyclerView()
        createEmptyCacheInfo()
    }
    fun createRecyclerView() {
        recyclerView = RecyclerView(context).apply {
            id = R.id.cache_recycler_view
            backgroundColor = ContextCompat.getColor(context, R.color.settings_page_bg_color)
        }
        addView(recyclerView)
    }
    fun createEmptyCacheInfo() {
        emptyCacheInfo = SimpleTextView(context).apply {
            id = R.id.cache_empty_info
            // Base size 16 times the FONT_SCALE_SIZE setting (default 1.0), truncated: a scale of
            // 1.1 gives 17.6, stored as 17.
            textSize = (16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
            textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
            text = resources.getString(R.string.empty_cache_info)
            visibility = View.GONE
        }
        addView(emptyCacheInfo)
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        recyclerView?.apply {
            layout(0, 0, width, height)
        }
        // Centers the text: with width 1080 and textWidthPaint 400, l is 340 and r is 740.
        val l = ((width - emptyCacheInfo?.textWidthPaint!!) / 2)
        val t = ((height - emptyCacheInfo?.textHeightPaint!!) / 2)
        emptyCacheInfo?.apply {
            val r = l + textWidthPaint!!
            // The bottom gets 2 dp beyond the text height.
            val b = t + textHeightPaint!! + dpToPx(2)
            layout(l, t, r, b)
        }
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // The recycler view is forced to the full size, while the text may take at most its own
        // paint size.
        recyclerView?.apply {
            measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            )
        }
        emptyCacheInfo?.apply {
            measure(
                MeasureSpec.makeMeasureSpec(textWidthPaint!!, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(textHeightPaint!!, MeasureSpec.AT_MOST)
            )
        }
        // Reports the offered sizes whatever the spec mode.
        setMeasuredDimension(w, h)
    }
}

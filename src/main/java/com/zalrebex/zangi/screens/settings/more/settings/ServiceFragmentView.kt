/*
 * Lays out a settings screen that can show a loading spinner, a message for when no service is
 * joined, or a bold title above a list of joined services. The constructor adds all four children.
 * The message, title and list start GONE, while the spinner keeps its default visibility.
 * onMeasure first wraps the message text into a StaticLayout so its height can cap the message.
 * onLayout then places only the VISIBLE children, choosing right- or left-aligned placement from a
 * direction flag read once at construction.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.SimpleTextView

internal class ServiceFragmentView(context: Context?) : FrameLayout(context) {

    var progressBar: ProgressBar? = null
    /**
     * This is read once at construction and reused on every later layout pass.
     */
    val isRtl = LayoutDirectionManager.isRtl()
    var notJoinedService: TextView? = null
    var joinedDesc: SimpleTextView? = null
    var joinedServiceRecyclerView: RecyclerView? = null
    /**
     * createLayout rebuilds this during each onMeasure, and its height bounds the message's
     * measured height.
     */
    private var descriptionLayout: StaticLayout? = null


    val PROGRESS_BAR_SIZE = dpToPx(50)
    val PADDING = dpToPx(16)
    val PADDINGTOP = dpToPx(24)

    init {
        createProgressBar(context)
        // The !! throws if context is null; after it, context counts as non-null for the next two
        // calls.
        createnotJoinedSerevice(context!!)
        createjoinedDesc(context)
        createjoinedServiceRecyclerView(context)
    }

    /**
     * Wraps the view's text at the given width into descriptionLayout and always returns true. It
     * throws when view is null.
     */
    private fun createLayout(width: Int, view: TextView?): Boolean {
        val sequence = view?.text
        val text = view?.text!!
        val length = text.length
        val paint = view.paint

        descriptionLayout = StaticLayout(sequence, 0, length, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        return true
    }

    private fun createProgressBar(context: Context?) {
        progressBar = ProgressBar(context)
        addView(progressBar)
    }


    private fun createjoinedDesc(context: Context) {
        joinedDesc = SimpleTextView(context).apply {
            setText(context.resources.getString(R.string.connected_services))
            setTextColor(ContextCompat.getColor(context, R.color.defoult_textview_color))
            visibility = View.GONE
            typeface = Typeface.DEFAULT_BOLD
            // The colour is set twice, and the second call, app_main_color, is the one that
            // remains.
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTextSize((14 * ZangiEngine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt())
        }
        addView(joinedDesc)
    }

    private fun createjoinedServiceLayout(context: Context) {
    }

    private fun createjoinedServiceRecyclerView(context: Context) {
        joinedServiceRecyclerView = RecyclerView(context).apply {
                // This starts GONE, and both layout methods position it only while joinedDesc is
                // visible.
                this.visibility = View.GONE
                val layoutManager = LinearLayoutManager(this@ServiceFragmentView.context)
                setLayoutManager(layoutManager)
        }
        addView(joinedServiceRecyclerView)


    }

    private fun createnotJoinedSerevice(context: Context) {
        notJoinedService = TextView(context).apply {
            setText(context.resources.getString(R.string.services_text))
            this.visibility = View.GONE
            // The float overload of TextView.setTextSize takes sp, so 14 times the font scale is
            // passed without rounding.
            setTextSize(14 * ZangiEngine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f))
        }
        addView(notJoinedService)
    }

    // Right-to-left layout: the joined services title is aligned to the right edge.
    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left

        progressBar?.let {
            if (it.visibility == View.VISIBLE) {
                // Centres the spinner: with width 400, height 600 and a size of 50 px, it spans
                // 175 to 225 across and 275 to 325 down.
                val x = width / 2 - PROGRESS_BAR_SIZE / 2
                val y = height / 2 - PROGRESS_BAR_SIZE / 2
                val x1 = x + PROGRESS_BAR_SIZE
                val y1 = y + PROGRESS_BAR_SIZE
                it.layout(x, y, x1, y1)
            }
        }

        notJoinedService?.let {
            if (it.visibility == View.VISIBLE) {
                val x = PADDING
                val y = PADDINGTOP
                // The message fills the width minus PADDING on each side, from PADDINGTOP to the
                // bottom. Its text alignment comes from the gravity that onLayout sets.
                it.layout(x, y, width - x, height)
            }
        }
        joinedDesc?.let {
            if (it.visibility == View.VISIBLE) {
                // The title ends PADDING from the right edge, so width 400, PADDING 16 and text
                // width 100 give 284 to 384.
                val x = width - PADDING - it.textWidthPaint
                val y = PADDINGTOP
                val x1 = width - PADDING
                val y1 = y + it.textHeightPaint
                it.layout(x, y, x1, y1)
                joinedServiceRecyclerView?.let {
                    val x2 = PADDING
                    // The list starts PADDINGTOP below the title and runs to the bottom, inset by
                    // PADDING on both sides.
                    val y2 = y1 + PADDINGTOP
                    val x3 = width - PADDING
                    val y3 = height
                    it.layout(x2, y2, x3, y3)
                }
            }
        }

    }

    // Left-to-right layout: the joined services title is aligned to the left edge.
    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        progressBar?.let {
            if (it.visibility == View.VISIBLE) {
                val x = width / 2 - PROGRESS_BAR_SIZE / 2
                val y = height / 2 - PROGRESS_BAR_SIZE / 2
                val x1 = x + PROGRESS_BAR_SIZE
                val y1 = y + PROGRESS_BAR_SIZE
                it.layout(x, y, x1, y1)
            }
        }
        notJoinedService?.let {
            if (it.visibility == View.VISIBLE) {
                val x = PADDING
                val y = PADDINGTOP
                it.layout(x, y, width - x, height)
            }
        }
        joinedDesc?.let {
            if (it.visibility == View.VISIBLE) {
                // Here the title spans the whole padded width rather than just its text width.
                val x = PADDING
                val y = PADDINGTOP
                val y1 = y + it.textHeightPaint
                it.layout(x, y, width - x, y1)
                joinedServiceRecyclerView?.let {
                    val x2 = PADDING
                    val y2 = y1 + PADDINGTOP
                    val x3 = width - x2
                    val y3 = height
                    it.layout(x2, y2, x3, y3)
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            // Gravity is set before placement so the message text lines up with the same edge as
            // the title.
            notJoinedService?.gravity = Gravity.END
            layoutRtl(changed, left, top, right, bottom)
        } else {
            notJoinedService?.gravity = Gravity.START
            layoutLtr(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        progressBar?.let {
            val widthsp = makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY)
            val heightsp = makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY)
            it.measure(widthsp, heightsp)
        }
        // This must run before the message is measured, because the message's height cap comes
        // from descriptionLayout.
        createLayout(width, notJoinedService)
        notJoinedService?.let {
            val widthsp = makeMeasureSpec((width - PADDING * 2), MeasureSpec.AT_MOST)
            val heightsp = makeMeasureSpec((descriptionLayout?.height?:1), MeasureSpec.AT_MOST)
            it.measure(widthsp, heightsp)
        }
        joinedDesc?.let {
            val widthsp = makeMeasureSpec(it.textWidthPaint, MeasureSpec.AT_MOST)
            // The title and the list are both measured at exactly the whole height, and their
            // final bounds come from onLayout.
            val heightsp = makeMeasureSpec(height, MeasureSpec.EXACTLY)
            it.measure(widthsp, heightsp)
        }
        joinedServiceRecyclerView?.let {
            val widthsp = makeMeasureSpec(width - PADDING * 2, MeasureSpec.AT_MOST)
            val heightsp = makeMeasureSpec(height, MeasureSpec.EXACTLY)
            it.measure(widthsp, heightsp)
        }

        // The view always takes the full size from both specs.
        setMeasuredDimension(width, height)
    }

}

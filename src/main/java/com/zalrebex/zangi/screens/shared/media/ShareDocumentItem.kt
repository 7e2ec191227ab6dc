/*
 * Renders one shared-document row as a FrameLayout that creates its own child views and places
 * each one by hand. The constructor builds the icon, name, size, type, date, time and divider
 * views once. configureItem fills them from a ZangiMessage and asks for a new layout. onMeasure
 * fixes the row height and measures each label through a scratch StaticLayout. onLayout then picks
 * the mirrored or default placement from isRtl, reading the measured sizes, so it relies on a
 * measure pass having run first.
 */
package com.zalrebex.zangi.screens.shared.media

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.ClockUtils
import com.zalrebex.zangi.utils.ViewUtils
import java.util.Locale

class ShareDocumentItem(context: Context, isRtl: Boolean?): FrameLayout(context) {
    lateinit var displayName: TextView
    lateinit var textSise: TextView
    lateinit var fileType: TextView
    lateinit var devider: View
    lateinit var tvDate: TextView
    lateinit var fileTime: TextView
    /**
     * Must be non-null by the time onLayout runs, because it is force-unwrapped there.
     */
    var isRtl: Boolean? = false
    /**
     * Scratch layout shared by onMeasure: each createLayout call overwrites it, and the next
     * measure call reads it right away, so the two steps must stay paired.
     */
    private lateinit var descriptionLayout: StaticLayout
    lateinit var txt: TextView
    lateinit var imageView: ImageView
    /**
     * Fixed row height used as the measured height and as the layout reference: the name's bottom
     * edge and the metadata line's top edge both sit at half of it.
     */
    var PARENT_VIEW_HEIGHT = context.resources.getDimension(R.dimen.shared_document_item_height).toInt()
    var IMAGE_SIZE = dpToPx(36)
    val MARGIN_TOP = dpToPx(7)

    /**
     * Children are added in this order, and FrameLayout draws later children over earlier ones
     * where they overlap.
     */
    init {
        this.isRtl = isRtl
        createImageView()
        createDisplayName()
        createTextSise()
        createfileType()
        createTvDate()
        createFileTime()
        createDevider()
    }

    /**
     * Lays out tv's current text with tv's paint, wrapped at w pixels, so the stored layout's
     * width is w and its height is that of the wrapped text. Always returns true.
     */
    private fun createLayout(w: Int, tv: TextView): Boolean  {
        descriptionLayout = StaticLayout(tv.text, 0, tv.text.length, tv.paint,w , Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        return true
    }

    fun configureItem(message: ZangiMessage) {
        // Without file info nothing is updated, and the views keep whatever an earlier call set.
        message.zangiFileInfo ?: return
        val fileExtensionType = MediaUtils.getFileExtensionType(message.zangiFileInfo!!.fileType)
        ViewUtils.setFileIcon(context, imageView, fileExtensionType)

        val sise = message.zangiFileInfo!!.fileSize
        // If the formatted size is "12 KB", the label shows "12 KB," ahead of the type label,
        // giving "12 KB,PDF"; a null size leaves the label empty.
        val textSiseString = if (sise != null) MediaUtils.formatFileSize(sise, false) + "," else ""
        val fileTypeString = message.zangiFileInfo!!.fileType ?: ""

        textSise.text = textSiseString
        fileType.text = fileTypeString.uppercase(Locale.getDefault())
        // A null time falls back to 0, which is then formatted like any other timestamp.
        val time = message.time ?: 0.toLong()
        tvDate.text = ClockUtils.getDateWithoutTime(time).trim { it <= ' ' }.toString() + ","
        fileTime.text = ClockUtils.formatTime(time, MainApplication.appContext)
        // Unknown and unsupported types show the message text as the name, and other types show
        // the file info's name; when the null check in either branch fails, the earlier name text
        // stays in place.
        if (fileExtensionType == FileExtensionType.UNKNOWN || fileExtensionType == FileExtensionType.UNSUPPORTED_DOCUMENT) {
            if (message.msg != null) {
                displayName.text = message.msg
            }
        } else {
            if (message.fileName != null) {
                displayName.text = message.zangiFileInfo!!.fileName
            }
        }
        // New texts change the label widths, so a fresh measure and layout pass is needed to
        // reposition them.
        requestLayout()
    }

    fun createDevider() {
        devider = View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        }
        addView(devider)
    }

    fun createDisplayName() {
        displayName = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            textSize = 16f
            includeFontPadding = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
        }
        addView(displayName)
    }

    fun createFileTime() {
        fileTime = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
            textSize = 12f
        }
        addView(fileTime)
    }

    fun createImageView() {
        imageView = ImageView(context)
        addView(imageView)
    }

    fun createTextSise() {
        textSise = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
            textSize = 12f
        }
        addView(textSise)
    }

    fun createTvDate() {
        tvDate = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
            textSize = 12f
        }
        addView(tvDate)
    }

    fun createfileType() {
        fileType = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
            textSize = 12f
        }
        addView(fileType)
    }

    // Mirrored layout: icon on the right, date and time on the left
    fun layoutRtl(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // The icon sits 14dp in from the right and top edges; with a 36dp icon, the text column
        // ends at width - 64dp, which is the x used by the name, the type and the divider.
        imageView.layout(width - dpToPx(14) - IMAGE_SIZE, dpToPx(14), width - dpToPx(14), dpToPx(14) + IMAGE_SIZE)

        displayName.layout(width - (IMAGE_SIZE + (dpToPx(14) * 2) + displayName.measuredWidth), (PARENT_VIEW_HEIGHT / 2) - displayName.measuredHeight, width - (IMAGE_SIZE + (dpToPx(14) * 2)), PARENT_VIEW_HEIGHT / 2)

        fileType.layout(width - ((dpToPx(14) * 2) + IMAGE_SIZE + fileType.measuredWidth), PARENT_VIEW_HEIGHT / 2, width - ((dpToPx(14) * 2) + IMAGE_SIZE), PARENT_VIEW_HEIGHT + textSise.measuredHeight - dpToPx(1))

        // Size sits directly left of type, so the pair still reads size then type from left to
        // right.
        textSise.layout(width - ((dpToPx(14) * 2) + IMAGE_SIZE + textSise.measuredWidth + fileType.measuredWidth), PARENT_VIEW_HEIGHT / 2, width - ((dpToPx(14) * 2) + IMAGE_SIZE + fileType.measuredWidth), PARENT_VIEW_HEIGHT + textSise.measuredHeight - dpToPx(1))

        // The date starts 14dp from the left edge, and the time follows right after it.
        tvDate.layout(dpToPx(14), PARENT_VIEW_HEIGHT / 2, dpToPx(14) + tvDate.measuredWidth, PARENT_VIEW_HEIGHT + textSise.measuredHeight - dpToPx(1))

        fileTime.layout(dpToPx(14) + tvDate.measuredWidth, PARENT_VIEW_HEIGHT / 2,
                (dpToPx(14)) + fileTime.measuredWidth + tvDate.measuredWidth,
                PARENT_VIEW_HEIGHT + textSise.measuredHeight - dpToPx(1))

        // The divider runs along the bottom 1dp from the left edge to the text column's end,
        // leaving the icon area uncovered.
        devider.layout(0, PARENT_VIEW_HEIGHT - dpToPx(1), width -((dpToPx(14) * 2) + IMAGE_SIZE), PARENT_VIEW_HEIGHT)
    }

    // Default layout: icon on the left, date and time on the right
    fun layoutLtr(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rightPadding = dpToPx(14)
        val width = right - left
        imageView.layout(dpToPx(14), dpToPx(14), dpToPx(14) + IMAGE_SIZE, dpToPx(14) + IMAGE_SIZE)

        val topPadding = dpToPx(14)
        // Text column start: 14dp margin + 36dp icon + 14dp gap = 64dp.
        val imageViewRight = IMAGE_SIZE + topPadding * 2
        var displayNameTop = (PARENT_VIEW_HEIGHT / 2) - displayName.measuredHeight
        val displayNameRight = imageViewRight + displayName.measuredWidth
        var displayNameBottom = PARENT_VIEW_HEIGHT / 2
        // The name spans from 64dp to width - 14dp, that is width - 78dp, which equals the width
        // cap onMeasure gives it.
        displayName.layout(imageViewRight, displayNameTop, width - rightPadding, displayNameBottom)

        displayNameTop = PARENT_VIEW_HEIGHT / 2
        displayNameBottom = PARENT_VIEW_HEIGHT + textSise.measuredHeight - dpToPx(1)
        val textSiseRight = imageViewRight + textSise.measuredWidth
        textSise.layout(imageViewRight, displayNameTop, textSiseRight, displayNameBottom)

        displayNameTop = PARENT_VIEW_HEIGHT / 2
        displayNameBottom = PARENT_VIEW_HEIGHT + fileType.measuredHeight - dpToPx(1)
        // The type label starts where the size label ends.
        val fileTypeLeft = imageViewRight + textSise.measuredWidth
        val fileTypeRight = imageViewRight + textSise.measuredWidth + fileType.measuredWidth
        fileType.layout(fileTypeLeft, displayNameTop, fileTypeRight, displayNameBottom)

        displayNameTop = PARENT_VIEW_HEIGHT / 2
        displayNameBottom = PARENT_VIEW_HEIGHT + fileType.measuredHeight - dpToPx(1)
        // The time is right-aligned 14dp from the right edge, and the date ends where the time
        // begins.
        val fileTimeLeft = (width - dpToPx(14)) - fileTime.measuredWidth
        val fileTimeRight = width - dpToPx(14)
        fileTime.layout(fileTimeLeft, displayNameTop, fileTimeRight, displayNameBottom)

        val tvDateLeft = ((width - dpToPx(14) - fileTime.measuredWidth)) - tvDate.measuredWidth
        val tvDateRight = width - dpToPx(14) - fileTime.measuredWidth
        tvDate.layout(tvDateLeft, displayNameTop, tvDateRight, displayNameBottom)

        // The divider runs from the text column's start (64dp) to the right edge along the bottom
        // 1dp.
        devider.layout((IMAGE_SIZE + rightPadding * 2), PARENT_VIEW_HEIGHT - dpToPx(1), width, PARENT_VIEW_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The force-unwrap throws a NullPointerException if isRtl is null.
        if (isRtl!!) layoutRtl(changed, left, top, right, bottom) else layoutLtr(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The icon is exactly IMAGE_SIZE wide and at most IMAGE_SIZE tall.
        imageView.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.AT_MOST))
        // The scratch layout uses the full row width, so its height caps the name's height. The
        // width cap below is width - 3×14dp - IMAGE_SIZE, for example 360 - 42 - 36 = 282px at
        // density 1.
        createLayout(width, displayName)
        // Bounded by the width from the incoming spec
        displayName.measure(MeasureSpec.makeMeasureSpec(width - (dpToPx(14) * 3) - IMAGE_SIZE, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.AT_MOST))

        createLayout(width, textSise)
        // Each metadata label may be as wide as the row and gets exactly the height of its own
        // text, so createLayout has to run for every label right before its measure call.
        textSise.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))

        createLayout(width, fileType)
        fileType.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))

        createLayout(width, fileTime)
        fileTime.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))

        createLayout(width, tvDate)
        tvDate.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))

        // The divider is measured full width and 1px tall; onLayout later sets its real bounds.
        devider.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))
        // The height ignores heightMeasureSpec and is always the fixed row height.
        setMeasuredDimension(width, PARENT_VIEW_HEIGHT)
    }
}

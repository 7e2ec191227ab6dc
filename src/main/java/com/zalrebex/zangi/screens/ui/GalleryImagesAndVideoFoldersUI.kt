/*
 * Builds an album cell with two thin lines at the top, a square center-cropped cover below them,
 * and a one-line row under the cover holding the album name and count. onMeasure fixes the cell
 * size and caps each text view near its own text width. onLayout then places every child by hand.
 * The name box width comes from its text capped by maxNameWidth, so the count keeps room, and the
 * row is mirrored when isRTL is true. isRTL is read once at construction.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.TextMeasureUtils

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor

class GalleryImagesAndVideoFoldersUI(context: Context) : FrameLayout(context) {


    /**
     * IMAGE_SIZE is both the cell width and the cover's side, while the text row and top margin
     * add only to the height.
     */
    val IMAGE_SIZE = dpToPx(180)
    val TEXT_HEIGHT = dpToPx(28)
    val linerLeftAndRight = dpToPx(10)
    val liner1LeftAndRight = dpToPx(4)
    val textLeftMArgin = dpToPx(8)
    val topMArgin = dpToPx(5)
    val leftMArgin = dpToPx(10)
    var isRTL: Boolean = LayoutDirectionManager.isRtl()

    var photoImageView: ImageView? = null
    var albumName: TextView? = null
    var albumCount: TextView? = null
    var lineView: View? = null
    var lineView1: View? = null

    init {
        crateLineView()
        crateLineView1()
        createPhotoImageView()
        createAlbumName()
        createCount()
    }


    fun crateLineView() {
        lineView = View(context)
        lineView?.backgroundColor = ContextCompat.getColor(context, R.color.color_middle_gray)
        lineView?.isClickable = false
        addView(lineView)
    }

    fun crateLineView1() {
        lineView1 = View(context)
        lineView1?.backgroundColor = ContextCompat.getColor(context, R.color.color_middle_gray)
        lineView1?.isClickable = false
        addView(lineView1)
    }

    fun createAlbumName() {
        albumName = TextView(context)
        albumName?.id = R.id.album_name
        albumName?.ellipsize = TextUtils.TruncateAt.END
        albumName?.gravity = Gravity.CENTER_VERTICAL
        albumName?.maxLines = 1
        // singleLine, maxLines 1 and END ellipsizing keep a long name on one line, cut with an
        // ellipsis, inside the fixed TEXT_HEIGHT row.
        albumName?.let { it.singleLine = true }
        albumName?.textColor = ContextCompat.getColor(context, R.color.color_black)
        albumName?.textSize = 13f

        addView(albumName)
    }

    fun createCount() {
        albumCount = TextView(context)
        albumCount?.id = R.id.album_count
        albumCount?.ellipsize = TextUtils.TruncateAt.END
        albumCount?.gravity = Gravity.CENTER_VERTICAL
        albumCount?.maxLines = 1
        albumCount?.let { it.singleLine = true }
        albumCount?.textColor = ContextCompat.getColor(context, R.color.color_black)
        albumCount?.textSize = 13f
        addView(albumCount)
    }

    fun createPhotoImageView() {
        photoImageView = ImageView(context)
        photoImageView?.id = R.id.media_photo_image
        photoImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(photoImageView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // The upper line is inset 10dp per side and the lower one 4dp, so in a 180dp cell they
        // span 160dp and 172dp.
        lineView?.layout(
                linerLeftAndRight,
                0,
                IMAGE_SIZE - linerLeftAndRight,
                pxToDp(2)
        )

        lineView1?.layout(liner1LeftAndRight,
                dpToPx(2),
                IMAGE_SIZE - liner1LeftAndRight,
                pxToDp(2) + dpToPx(2)
        )

        // The cover begins topMArgin down, and its bottom, topMArgin + IMAGE_SIZE, is the top of
        // the text row.
        photoImageView?.layout(
                0,
                topMArgin,
                IMAGE_SIZE,
                topMArgin + IMAGE_SIZE
        )


        // The name's text is measured here, plus 2dp, but kept narrow enough to leave room for the
        // count; the count takes whatever row width is left.
        val textAndCountSize = minOf(TextMeasureUtils.measureTextWidth(albumName?.text.toString(), albumName?.paint) + dpToPx(2), maxNameWidth(width))

        // In RTL the name is anchored to the right edge and the count fills the space to its left
        if (isRTL) {
            // Worked in dp for a 180dp cell with a 60dp name and a 20dp count: maxNameWidth gives
            // 130, so textAndCountSize is 62. The name spans 110 to 172, and the count runs from 8
            // to 180-8-62-10-2 = 98.
            albumName?.layout(
                    width - textLeftMArgin - textAndCountSize,
                    IMAGE_SIZE + topMArgin,
                    width - textLeftMArgin,
                    IMAGE_SIZE + topMArgin + TEXT_HEIGHT

            )

            albumCount?.layout(
                    textLeftMArgin,
                    IMAGE_SIZE + topMArgin,
                    width - textLeftMArgin - textAndCountSize - leftMArgin - dpToPx(2),
                    IMAGE_SIZE + topMArgin + TEXT_HEIGHT

            )
        } else {
            // With the same numbers the name spans 8 to 80, with leftMArgin inside its right edge.
            // The count starts 2dp later at 82 and ends at IMAGE_SIZE, 180.
            albumName?.layout(
                    textLeftMArgin,
                    IMAGE_SIZE + topMArgin,
                    textLeftMArgin + textAndCountSize + leftMArgin,
                    IMAGE_SIZE + topMArgin + TEXT_HEIGHT
            )

            albumCount?.layout(
                    textLeftMArgin + textAndCountSize + leftMArgin + dpToPx(2),
                    IMAGE_SIZE + topMArgin,
                    IMAGE_SIZE,
                    IMAGE_SIZE + topMArgin + TEXT_HEIGHT
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        lineView?.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pxToDp(1), MeasureSpec.EXACTLY)
        )
        lineView1?.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pxToDp(1), MeasureSpec.EXACTLY)
        )

        photoImageView?.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
        )

        val textMeasureWidth = TextMeasureUtils.measureTextWidth(albumName?.text.toString(), albumName?.paint)
        // Width is capped at the text width plus 5dp, and at the room left beside the count; the
        // box finally drawn is the one set in onLayout.
        albumName?.measure(
                MeasureSpec.makeMeasureSpec(minOf((textMeasureWidth + dpToPx(5)).toInt(), maxNameWidth(IMAGE_SIZE)), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(TEXT_HEIGHT, MeasureSpec.EXACTLY)
        )

        // The count is measured only up to its text width plus 5dp, and onLayout may give it a
        // wider box.
        val textCoountMeasureWidth = TextMeasureUtils.measureTextWidth(albumCount?.text.toString(), albumCount?.paint)
        albumCount?.measure(
                MeasureSpec.makeMeasureSpec(textCoountMeasureWidth + dpToPx(5), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(TEXT_HEIGHT, MeasureSpec.EXACTLY)
        )

        // Height stacks the cover, the text row and the top margin, 180 + 28 + 5 = 213dp, while
        // the width is only the cover width.
        setMeasuredDimension(IMAGE_SIZE, IMAGE_SIZE + TEXT_HEIGHT + topMArgin)
    }

    /**
     * Subtracts from cellWidth both outer margins, the name-to-count gap (leftMArgin plus 2dp) and
     * the count width plus 2dp. For a 20dp count that gives 180-16-10-2-22 = 130dp. maxOf clamps
     * the result at 0, so a very wide count leaves an empty name box. onMeasure passes IMAGE_SIZE
     * and onLayout passes the actual width.
     */
    private fun maxNameWidth(cellWidth: Int): Int {
        val countWidth = TextMeasureUtils.measureTextWidth(albumCount?.text.toString(), albumCount?.paint) + dpToPx(2)
        return maxOf(0, cellWidth - 2 * textLeftMArgin - leftMArgin - dpToPx(2) - countWidth)
    }

}

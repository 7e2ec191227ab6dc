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
import com.zalrebex.zangi.utils.TextMeasureUtils

/**
 * This cell places its children by hand: a divider, then an IMAGE_SIZE square image, then a name
 * and count row under it.
 */
class ZangiFileGalleryUI(context: Context) : FrameLayout(context) {
    val IMAGE_SIZE = dpToPx(180)
    val TEXT_HEIGHT = dpToPx(28)
    var photoImageView: ImageView? = null
    var albumName: TextView? = null
    var albumCount: TextView? = null
    var lineView: View? = null
    var lineView1: View? = null

    /**
     * Creation order sets the child drawing order, so later views draw over earlier ones where
     * they overlap.
     */
    init {
        crateLineView()
        createPhotoImageView()
        createAlbumName()
        createCount()
    }

    fun crateLineView() {
        lineView = View(context)
        lineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        lineView?.isClickable = false

        addView(lineView)

    }

    fun crateLineView1() {
        lineView1 = View(context)
        lineView1?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        lineView1?.isClickable = false

        addView(lineView1)

    }

    fun createAlbumName() {
        albumName = TextView(context)
        albumName?.id = R.id.album_name
        albumName?.ellipsize = TextUtils.TruncateAt.END
        albumName?.gravity = Gravity.CENTER_VERTICAL
        albumName?.maxLines = 1
        albumName?.setSingleLine(true)
        albumName?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        albumName?.textSize = 13f
        albumName?.text = "fsddddddddddddddd"
        addView(albumName)
    }

    fun createCount() {
        albumCount = TextView(context)
        albumCount?.id = R.id.album_count
        albumCount?.ellipsize = TextUtils.TruncateAt.END
        albumCount?.gravity = Gravity.CENTER_VERTICAL
        albumCount?.maxLines = 1
        albumCount?.setSingleLine(true)
        albumCount?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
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
        // This is the view's own width in px. The dividers are inset from both ends by it.
        val viewWidth = right - left
        val lineMargin = dpToPx(10)
        val lineMargin1 = dpToPx(3)
        lineView?.layout(lineMargin, 0, viewWidth - lineMargin, dpToPx(1))
        lineView1?.layout(lineMargin1, dpToPx(2), viewWidth - lineMargin1, dpToPx(4))

        // The image sits 5dp below the top, leaving room for the divider bands at 0 to 1dp and 2
        // to 4dp.
        photoImageView?.layout(0, dpToPx(5), IMAGE_SIZE, IMAGE_SIZE + dpToPx(5))

        // The name width is taken from its measured width, the count width is measured again from
        // the current text, and the 2dp matches the padding added in onMeasure.
        var w = albumName!!.measuredWidth
        var wC = TextMeasureUtils.measureTextWidth(albumCount?.text.toString(), albumName?.paint) + dpToPx(2)

        // The count is placed right after the album name text
        albumName?.layout(dpToPx(8), IMAGE_SIZE + dpToPx(5), dpToPx(8) + albumName!!.measuredWidth + dpToPx(10), IMAGE_SIZE + dpToPx(5) + TEXT_HEIGHT)
        // The count starts 8dp plus w from the left edge, where w is the name's measured width,
        // so it follows the name text directly.
        albumCount?.layout(dpToPx(8) + w, IMAGE_SIZE + dpToPx(5), dpToPx(8) + dpToPx(10) + dpToPx(4) + w + wC, IMAGE_SIZE + dpToPx(5) + TEXT_HEIGHT)


    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        View.MeasureSpec.getSize(heightMeasureSpec)

        lineView?.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pxToDp(1), View.MeasureSpec.EXACTLY))
        lineView1?.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pxToDp(1), View.MeasureSpec.EXACTLY))
        // The image is always forced to an IMAGE_SIZE square.
        photoImageView?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))

        var w = minOf(TextMeasureUtils.measureTextWidth(albumName?.text.toString(), albumName?.paint),
                (IMAGE_SIZE + dpToPx(5) - dpToPx(8) - dpToPx(4) - TextMeasureUtils.measureTextWidth(albumCount?.text.toString(), albumCount?.paint)).coerceAtLeast(0))
        // The name and count are measured EXACTLY to their text width plus 2dp and to TEXT_HEIGHT,
        // so they stay on one line at a fixed height. The name width is capped to leave room for
        // the count inside the cell.
        albumName?.measure(View.MeasureSpec.makeMeasureSpec(w + dpToPx(2), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TEXT_HEIGHT, View.MeasureSpec.EXACTLY))

        var wC = TextMeasureUtils.measureTextWidth(albumCount?.text.toString(), albumCount?.paint)
        albumCount?.measure(View.MeasureSpec.makeMeasureSpec(wC + dpToPx(2), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TEXT_HEIGHT, View.MeasureSpec.EXACTLY))


        // The reported size ignores the incoming specs: IMAGE_SIZE plus 5dp wide and IMAGE_SIZE
        // plus 5dp plus TEXT_HEIGHT tall, e.g. 185dp by 213dp.
        setMeasuredDimension(IMAGE_SIZE + dpToPx(5), IMAGE_SIZE + dpToPx(5) + TEXT_HEIGHT)
    }

}

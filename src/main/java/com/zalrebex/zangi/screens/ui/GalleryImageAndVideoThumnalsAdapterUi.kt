/*
 * Builds a fixed-size square thumbnail cell by stacking three children in a FrameLayout: a
 * center-cropped image, an overlay view with a drawable background, and a check-mark icon that
 * starts hidden. The init block adds them in that order, so the overlay draws above the image and
 * the icon draws above both. onMeasure gives every child and the cell itself exact sizes and
 * ignores the parent's specs. onLayout then spreads the image and overlay over the whole square
 * and puts the icon in a corner. Other code reaches the children through the public nullable
 * fields or their ids.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.backgroundDrawable

class GalleryImageAndVideoThumnalsAdapterUi(context: Context) : FrameLayout(context) {

    private val IMAGE_SIZE = dpToPx(120)
    private val SELECTED_ICON_SIZE = dpToPx(25)


    var thumbImages: ImageView? = null
    var selectedView: View? = null
    var selectedIcon: ImageView? = null

    /**
     * Order matters because FrameLayout draws children in the order they are added, so the image
     * must come first to sit beneath the overlay and the icon.
     */
    init {
        createThumbImage()
        createSelectedView()
        createSelectedIcon()
    }

    fun createSelectedIcon() {
        selectedIcon = ImageView(context)
        selectedIcon?.id = R.id.selected_icon
        selectedIcon?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        selectedIcon?.setImageResource(R.drawable.check_box_checked)
        // It starts GONE, but onMeasure and onLayout still measure and place it directly, so it
        // shows at the right spot as soon as it is made visible.
        selectedIcon?.visibility = View.GONE
        addView(selectedIcon)
    }

    fun createSelectedView() {
        selectedView = View(context)
        selectedView?.id = R.id.selected_image
        selectedView?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.def_imade_tumb)
        selectedView?.visibility = View.VISIBLE
        addView(selectedView)
    }

    fun createThumbImage() {
        thumbImages = ImageView(context)
        thumbImages?.id = R.id.thumbImage
        thumbImages?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbImages)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        thumbImages?.layout(
                0,
                0,
                IMAGE_SIZE,
                IMAGE_SIZE
        )

        selectedView?.layout(
                0,
                0,
                IMAGE_SIZE,
                IMAGE_SIZE
        )

        // Check mark sits in the top-right corner, inset by 10dp
        selectedIcon?.layout(
                IMAGE_SIZE - SELECTED_ICON_SIZE - dpToPx(10),
                dpToPx(10),
                IMAGE_SIZE - dpToPx(10),
                dpToPx(10) + SELECTED_ICON_SIZE
        )
    }

    /**
     * The incoming specs are ignored, so the cell is always IMAGE_SIZE square and each child gets
     * an EXACTLY spec for its fixed size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        thumbImages?.measure(
                View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY)
        )

        selectedView?.measure(
                View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY)
        )

        selectedIcon?.measure(
                MeasureSpec.makeMeasureSpec(SELECTED_ICON_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(SELECTED_ICON_SIZE, MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(IMAGE_SIZE, IMAGE_SIZE)
    }

}

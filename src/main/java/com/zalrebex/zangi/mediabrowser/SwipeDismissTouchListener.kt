/*
 * Lets a gallery image be dragged vertically to dismiss it. onTouch ignores multi-touch and zoomed
 * TouchImageView input and records the down point; once a move is more vertical than horizontal
 * and beyond swipeSlop, it hides the browser, shows fullImagePreview fitted to the container, then
 * moves it with the finger while fading the background. On release or cancel it sets
 * BrowserState.active and hands itself to ImageZoomAnimator, which it can do because every
 * ViewAnimationCallback member is delegated to callback. While BrowserState.active is true, every
 * touch is consumed.
 */
package com.zalrebex.zangi.mediabrowser

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.sms.TouchImageView

/**
 * Swipe dismiss for gallery
 */
class SwipeDismissTouchListener(
    private val callback: ViewAnimationCallback
) : View.OnTouchListener, ViewAnimationCallback by callback {

    /**
     * Thresholds passed through dpToPx: 10 to start a drag, 70 for the fade range, 100 to dismiss
     * on release.
     */
    private val swipeSlop = 10.dpToPx
    private val maxDrag = 70.dpToPx
    private val dismissDistance = 100.dpToPx
    /**
     * Lazy, so the animated view is fetched from callback only when the first drag starts.
     */
    private val fullImagePreview: ImageView by lazy { getAnimatedImageView() }
    private val containerView = callback.getRootView()
    /**
     * -1 marks lastY, downX and downY as unset; ACTION_MOVE fills them in when they have no value
     * yet.
     */
    private var lastY = -1f
    private var downX = -1f
    private var downY = -1f
    private var dragging = false
    private var gestureStartY = 0f
    private var scaledHeight = 0f

    private val currentPreview: ImageView?
        get() = if (useFullPreview) getThumbView2() else fallbackPreview
    private var fallbackPreview: ImageView? = null
    private var useFullPreview = true

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Returning true consumes the event, so the image takes no input while an animation is
        // running.
        if (BrowserState.active) {
            return true
        }
        // A second finger or a zoomed image hands the gesture back: drag state is reset and false
        // lets the view do its own pinch or pan.
        if (event?.pointerCount ?: 0 > 1) {
            lastY = -1f
            dragging = false
            return false
        } else if (event != null && view is TouchImageView && view.isImageZoomed()) {
            lastY = -1f
            dragging = false
            return false
        }

        if (event != null) {
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (downX == -1f) downX = event.x
                    if (downY == -1f) downY = event.y
                    if (!dragging) {
                        val diffX = Math.abs(downX - event.x)
                        val diffY = Math.abs(downY - event.y)
                        // Example: if swipeSlop came to 25px, a move of 30px down and 12px across
                        // starts a drag, while a mostly horizontal move never does.
                        if (diffY > diffX && diffY > swipeSlop) {
                            callback.setBrowserVisibility(View.INVISIBLE)
                            dragging = true

                            fullImagePreview.visibility = View.VISIBLE
                            fullImagePreview.scaleType = ImageView.ScaleType.CENTER_CROP
                            fullImagePreview.setImageBitmap(getThumbBitmap())

                            // Fits the bitmap inside the container keeping its aspect, scaled by
                            // the smaller ratio. For a 1000x2000 container and a 500x500 bitmap,
                            // wRatio is 2 and hRatio 4, so the preview is 1000 by 1000, moved 500
                            // down and 0 across.
                            val w = fullImagePreview.drawable?.intrinsicWidth?.toFloat() ?: 0f
                            val h = fullImagePreview.drawable?.intrinsicHeight?.toFloat() ?: 0f
                            val wRatio = containerView.width / w
                            val hRatio = containerView.height / h
                            var resultWidth: Float
                            if (wRatio > hRatio) {
                                resultWidth = w * hRatio
                                scaledHeight = containerView.height.toFloat()
                            } else {
                                resultWidth = containerView.width.toFloat()
                                scaledHeight =
                                    h * wRatio
                                fullImagePreview.x = 0f
                            }
                            fullImagePreview.layoutParams?.width = resultWidth.toInt()
                            fullImagePreview.layoutParams?.height = scaledHeight.toInt()
                            fullImagePreview.translationY = (containerView.height - scaledHeight) / 2f
                            fullImagePreview.translationX = (containerView.width - resultWidth) / 2f

                            // Both start at the point where the drag began, so movement and fade
                            // are measured from there, not from the down point.
                            lastY = event.y
                            gestureStartY = event.y
                        }
                    } else {
                        if (lastY == -1f) lastY = event.y

                        currentPreview?.let { if (it.visibility == View.VISIBLE) it.visibility = View.INVISIBLE }
                        fullImagePreview.let { if (it.visibility != View.VISIBLE) it.visibility = View.VISIBLE }

                        if (callback.getBrowserOffset() == 0) {
                            callback.setBrowserVisibility(View.INVISIBLE)
                        }

                        // t falls from 1 at the start point toward 0 at maxDrag away, and alpha
                        // stays at 0.5 or above; with maxDrag at 140px, a 35px drag gives 0.75 and
                        // 70px or more gives 0.5.
                        val t = 1 - Math.abs(gestureStartY - event.y) / maxDrag
                        val alpha = if (t > 0.5f) t else 0.5f

                        setBackgroundAlpha(alpha)
                        // Only the vertical change since the previous event is applied, so the
                        // preview follows the finger without jumping.
                        val deltaY = event.y - lastY
                        fullImagePreview.y = fullImagePreview.y + deltaY
                        lastY = event.y

                        callback.setBackgroundVisibility(View.GONE)
                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    lastY = -1f
                    downX = event.x
                    downY = event.y
                    dragging = false
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Setting BrowserState.active before the animation starts makes the check at
                    // the top consume later touches.
                    if (dragging && !BrowserState.active) {
                        BrowserState.active = true
                        // Dismiss if the release is far enough from the down point; otherwise, or
                        // on a cancel, animate back to the opened state. open(this, true) plays
                        // the dismissing move and close returns the image.
                        if (event.action == MotionEvent.ACTION_UP && Math.abs(event.y - downY) > dismissDistance) {
                            ImageZoomAnimator.open(this, true)
                        } else {
                            ImageZoomAnimator.close(this)
                        }
                    }

                    // Resets state for the next gesture whether or not a drag happened; lastY is
                    // set again by the next ACTION_DOWN or drag start.
                    useFullPreview = true
                    dragging = false
                    downX = -1f
                    downY = -1f
                }
            }
        }
        // Single-touch events are not consumed here, so the touched view's own handling still
        // runs.
        return false
    }
}

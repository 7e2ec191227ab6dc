/*
 * Animates a copy of an image between its thumbnail and a centred, fitted position over the root
 * view, or slides it off the bottom when no thumbnail is visible. The constructor does all the
 * measuring: it fits the thumbnail bitmap to the root, picks a TransitionMode from the flags and
 * the thumbnail's visibility, works out clip amounts and configures a 200 ms ViewAnimator on the
 * animated image. startAnimation runs it, and the listener callbacks hide the real thumbnail and
 * browser during the move, fade the background, then restore visibility and clear
 * BrowserState.active. View access goes through the ViewAnimationCallback, which the class also
 * delegates its own unqualified calls to.
 */
package com.zalrebex.zangi.mediabrowser

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import viewanimator.ViewAnimator
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.isAttachedToWindowCompat

class ImageZoomAnimator(private val viewAnimationCallback: ViewAnimationCallback,
                        private val opening: Boolean,
                        private val slideDown: Boolean,
                        returning: Boolean) : Animator.AnimatorListener,
        ViewAnimationCallback by viewAnimationCallback {
    /**
     * Resolved on first access and may be null, in which case sizes and screen positions taken
     * from it fall back to 0.
     */
    private val thumbView: ImageView? by lazy {
        getThumbView2()
    }

    private val animatedImage: RoundImageView = viewAnimationCallback.getAnimatedImageView()
    private val activity: Activity? = HomeActivity.getInstance()
    private val rootHeight: Int
    private val rootWidth: Int
    private val rootView: View
    private val cornerRadius: Float
    private val animator: ViewAnimator
    private val bottomClip: Float
    private val thumbRect = Rect()
    private val rootRect = Rect()
    private val topClip: Float
    private var scaledWidth = 1f
    private var scaledHeight = 1f
    private var thumbVisible = true
    private val startHeight: Int
    private val startWidth: Int
    private val endHeight: Int
    private val endWidth: Int
    /**
     * Read only in onAnimationStart, as the starting alpha of the background fade; 1 unless
     * opening or returning.
     */
    private var startScale = 1f
    private var transitionMode = TransitionMode.OPEN
    /**
     * Shared by the move and the background fade so both finish together.
     */
    private var durationMs = 200L


    enum class TransitionMode {
        OPEN,
        CLOSE,
        CLOSE_DOWN,
        CLOSE_DOWN_AFTER_MOVE,
        RETURN
    }

    init {
        rootView = viewAnimationCallback.getRootView()
        val res = rootView.getContext().getResources()
        cornerRadius = res.getDimensionPixelOffset(R.dimen.video_photo_corner_radius).toFloat()

        // The root's visible top is subtracted from screen coordinates below, because the animated
        // image is positioned relative to the root.
        rootView.getGlobalVisibleRect(rootRect)
        rootWidth = rootView.width
        rootHeight = rootView.height

        // With no bitmap, scaledWidth and scaledHeight stay 1, so the fitted size is 1x1 pixel.
        val smallBitmap = getThumbBitmap()
        if (smallBitmap != null) {
            animatedImage.setImageBitmap(smallBitmap)
            scaledWidth = smallBitmap.width.toFloat()
            scaledHeight = smallBitmap.height.toFloat()

            // Both branches scale by the smaller ratio so the bitmap fits inside the root with its
            // aspect kept; e.g. a 200x100 bitmap in a 1080x1920 root gives sx 5.4 and sy 19.2, so
            // 1080x540.
            if (thumbView == null) {
                val sx = rootView.width.toFloat() / scaledWidth
                val sy = rootView.height.toFloat() / scaledHeight
                if (sx > sy) {
                    scaledWidth *= sy
                    scaledHeight *= sy
                } else {
                    scaledWidth *= sx
                    scaledHeight *= sx
                }
            } else {
                val sx = rootView.width.toFloat() / scaledWidth
                val sy = rootView.height.toFloat() / scaledHeight
                if (sx > sy) {
                    scaledWidth *= sy
                    scaledHeight *= sy
                } else {
                    scaledWidth *= sx
                    scaledHeight *= sx
                }
            }
        }

        // getGlobalVisibleRect returns false when no part of the thumbnail is on screen; when true
        // it also fills thumbRect, which the clip logic reads.
        thumbVisible = thumbView != null && thumbView!!.isAttachedToWindowCompat && thumbView!!.getGlobalVisibleRect(thumbRect)

        startScale = if (opening || returning) getInitialScale() else 1f
        // Both flags false gives OPEN; returning true gives RETURN whatever opening is; otherwise
        // one of the CLOSE modes, chosen by slideDown and whether the thumbnail is visible.
        transitionMode = if (!opening && !returning) TransitionMode.OPEN else if (returning) TransitionMode.RETURN else if (slideDown && !thumbVisible)
            TransitionMode.CLOSE_DOWN_AFTER_MOVE
        else if (thumbVisible)
            TransitionMode.CLOSE
        else
            TransitionMode.CLOSE_DOWN

        // Only OPEN and CLOSE animate width and height; OPEN grows from thumbnail size to fitted
        // size and the rest run the reverse.
        when (transitionMode) {
            ImageZoomAnimator.TransitionMode.OPEN -> {
                startHeight = thumbView?.height ?: 0
                startWidth = thumbView?.width ?: 0
                endHeight = scaledHeight.toInt()
                endWidth = scaledWidth.toInt()
            }
            else -> {
                startHeight = scaledHeight.toInt()
                startWidth = scaledWidth.toInt()
                endHeight = thumbView?.height ?: 0
                endWidth = thumbView?.width ?: 0
            }
        }

        // Stays (0,0) without a thumbnail. It also feeds topClip, which is nonzero only when the
        // visible rect starts exactly 56dp below the root's visible top and the view starts
        // higher; e.g. visible top 168 and view top 120 gives 48.
        val topEdge = IntArray(2)
        thumbView?.getLocationOnScreen(topEdge)

        // Parts of the thumbnail outside its visible rect are clipped while animating
        topClip = if (rootRect.top + dpToPx(56) == thumbRect.top && topEdge[1] < thumbRect.top)
            (thumbRect.top - topEdge[1]).toFloat()
        else
            0f

        // Only when nothing is clipped at the top: the part of the thumbnail below its visible
        // rect, e.g. height 300 with 220 visible gives 80; with no thumbnail the comparison with 0
        // never holds, so it is 0.
        bottomClip = if (topClip == 0f && thumbRect.height() < if (thumbView != null) {
            thumbView?.height ?: 0
        } else {
            0
        })
            ((if (thumbView != null) thumbView?.height ?: 0 else 0) - thumbRect.height()).toFloat()
        else
            0f


        val animated = animatedImage
        val animatedLp = animated.getLayoutParams()
        // Set before animating so the first frame already has the start size.
        animatedLp.width = startWidth
        animatedLp.height = startHeight
        // Passing this as listener makes onAnimationStart and onAnimationEnd run around the move.
        animator = ViewAnimator.of(animated).duration(durationMs).listener(this)



        when (transitionMode) {
            ImageZoomAnimator.TransitionMode.OPEN -> {
                // Starts over the thumbnail and ends centred; clips and corner radius shrink from
                // full to zero as the fraction runs from 0 to 1.
                animated.translationX = topEdge[0].toFloat()
                animated.translationY = topEdge[1].toFloat() - rootRect.top
                animator.translationX((rootWidth - scaledWidth) / 2f).translationY((rootHeight - scaledHeight) / 2f).width(endWidth).height(endHeight).updateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                    val p = (1.0f - valueAnimator.animatedFraction)
                    animated.setTopClip(topClip * p)
                    animated.setBottomClip(bottomClip * p)
                    animated.setCornerRadius(cornerRadius * p)
                })
            }
            ImageZoomAnimator.TransitionMode.CLOSE -> {
                // With slideDown the image's existing translationY is kept as the start; clips and
                // corners then grow from zero so the image matches the clipped, rounded thumbnail
                // on arrival.
                if (!slideDown) animated.translationY = (rootView.height - startHeight) / 2f
                animated.translationX = (rootWidth - scaledWidth) / 2f
                animator.translationX(topEdge[0].toFloat())
                        .translationY(topEdge[1].toFloat() - rootRect.top).width(endWidth).height(endHeight).updateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                    val p = valueAnimator.animatedFraction
                    animated.setTopClip(topClip * p)
                    animated.setBottomClip(bottomClip * p)
                    animated.setCornerRadius(cornerRadius * p)
                })
            }
            ImageZoomAnimator.TransitionMode.CLOSE_DOWN -> {
                // No size change here: the image only slides down to rootView.bottom, and
                // FIT_CENTER keeps the bitmap's aspect.
                animated.scaleType = ImageView.ScaleType.FIT_CENTER
                animated.translationY = ((rootHeight - startHeight) / 2).toFloat()
                animated.translationX = (rootWidth - scaledWidth) / 2f
                animator.translationX((rootWidth - scaledWidth) / 2f).translationY(rootView.bottom.toFloat())
            }
            ImageZoomAnimator.TransitionMode.CLOSE_DOWN_AFTER_MOVE -> {
                animated.scaleType = ImageView.ScaleType.FIT_CENTER
                // Unlike CLOSE_DOWN, the vertical start is the image's current translationY.
                animated.translationX = (rootWidth - scaledWidth) / 2f
                animator.translationX((rootWidth - scaledWidth) / 2f).translationY(rootView.bottom.toFloat())
            }
            ImageZoomAnimator.TransitionMode.RETURN -> {
                animated.translationX = (rootWidth - scaledWidth) / 2f
                // Moves back to vertical centre from wherever translationY currently is.
                animator.translationX((rootWidth - scaledWidth) / 2f).translationY((rootHeight - startHeight) / 2f)
            }
        }

    }

    /**
     * Nothing moves until this runs; the constructor only configures.
     */
    fun startAnimation() {
        animator.start()
    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    /**
     * When opening, the browser is hidden at once; otherwise the browser is shown first and the
     * overlay stays on top for 600 ms before it is removed and the flag cleared. Either way the
     * real thumbnail is shown again.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (opening) {
            hideBrowser()
            animatedImage.setVisibility(View.GONE)
            BrowserState.active = false
        } else {
            setBrowserVisibility(View.VISIBLE)
            animatedImage.postDelayed(object : Runnable {
                override fun run() {
                    animatedImage.setVisibility(View.GONE)
                    BrowserState.active = false
                }
            }, 600)
        }

        thumbView?.setVisibility(View.VISIBLE)
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {
        // INVISIBLE rather than GONE keeps the browser's layout while the copy moves over it.
        if (opening) setBrowserVisibility(View.INVISIBLE)

        animatedImage.setVisibility(View.VISIBLE)

        val simpleImage = thumbView
        // Hidden so only the moving copy is seen; onAnimationEnd shows it again.
        if (simpleImage != null) thumbView?.setVisibility(View.INVISIBLE)

        when (transitionMode) {
            ImageZoomAnimator.TransitionMode.OPEN -> {
                setBackgroundVisibility(View.VISIBLE)
                animateBackgroundAlpha(0f, 1f, durationMs)
                // setStatusBarColor exists only from API 21.
                if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(Color.BLACK)
                }
            }
            // RETURN fades back up to opaque, the CLOSE modes fade out, both starting from
            // startScale.
            ImageZoomAnimator.TransitionMode.RETURN -> animateBackgroundAlpha(startScale, 1f, durationMs)
            else -> {
                animateBackgroundAlpha(startScale, 0f, durationMs)
                if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_color))
                }
            }
        }
    }

    companion object {
        /**
         * Passes opening true and returning false, so one of the three CLOSE modes runs and the
         * end hides the browser.
         */
        fun open(viewAnimationCallback: ViewAnimationCallback, slideDown: Boolean) {
            ImageZoomAnimator(viewAnimationCallback, true, slideDown, false).startAnimation()
        }

        /**
         * returning true always selects RETURN, whose end shows the browser again.
         */
        fun close(viewAnimationCallback: ViewAnimationCallback) {
            ImageZoomAnimator(viewAnimationCallback, false, true, true).startAnimation()
        }

        /**
         * Does nothing when fragmentManager is null; commitAllowingStateLoss lets the commit go
         * through even after the manager's state has been saved.
         */
        fun showIn(imageBrowser: GalleryBrowserFragment, fragmentManager: FragmentManager?, container: Int) {
            val ft = if (fragmentManager != null) fragmentManager.beginTransaction() else null
            if (ft != null) {
                ft.addToBackStack(GalleryBrowserFragment.TAG)
                ft.add(container, imageBrowser, GalleryBrowserFragment.TAG)
                ft.commitAllowingStateLoss()
            }
        }
    }
}

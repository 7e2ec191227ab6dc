/*
 * One Matrix holds the drawable's current transform, and scale tracks the zoom relative to the
 * fitted size, kept between 1 and 4. A new drawable or a size change refits the image and drops
 * any zoom. Pinch and double tap go through zoomBy, drags post-translate the matrix, and both end
 * in applyMatrix, which re-centres the image or pulls its edges back. onTouchEvent feeds every
 * event to both detectors and, while zoomed, keeps the parent from taking the touches.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image and lets it be zoomed: pinch or double tap to zoom (up to four
 * times), drag to move a zoomed image, a single tap still clicks.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final RectF bounds = new RectF();
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, the factor 1/scale brings it back to 1 (scale 3 gives factor
                // 0.333). Otherwise it doubles to 2.
                zoomBy(isImageZoomed() ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Returning false while unzoomed leaves drags with no effect on the image.
                if (!isImageZoomed()) return false;
                matrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    public boolean isImageZoomed() {
        // The 1.01 margin absorbs float rounding from repeated multiplications, so a return to
        // about 1 counts as unzoomed.
        return scale > 1.01f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /** Fits the image in the view, centred. */
    private void resetZoom() {
        scale = 1f;
        Drawable drawable = getDrawable();
        // Falls back to FIT_CENTER when there is no drawable, the view is not laid out yet, or the
        // drawable has no intrinsic width (a color drawable reports -1).
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        // setRectToRect replaces the whole matrix, dropping earlier zoom and pan to match scale =
        // 1.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps first and then recomputes the factor, so the matrix and scale stay in step. Scale
        // 3 with a pinch of 2 gives target 4 and factor 4/3. Scale 1.2 with a factor of 0.5 gives
        // target 1 and factor about 0.833.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image on screen: centred along a side it does not fill, edge to edge otherwise. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        // A narrower image is centred: a view 1000 wide and an image 600 wide at left 100 gives dx
        // 100. A wider image has its gaps closed: left 50 and right 2050 gives dx -50. Left -500
        // and right 500 gives dx 500.
        float dx = bounds.width() <= getWidth() ? (getWidth() - bounds.width()) / 2 - bounds.left
                : Math.min(0, -bounds.left) + Math.max(0, getWidth() - bounds.right);
        float dy = bounds.height() <= getHeight() ? (getHeight() - bounds.height()) / 2 - bounds.top
                : Math.min(0, -bounds.top) + Math.max(0, getHeight() - bounds.bottom);
        matrix.postTranslate(dx, dy);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a tap or drag can each be recognised from
        // the same stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (isImageZoomed()) {
            // While zoomed, a drag moves the image instead of letting a scrolling parent take over
            // the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Consuming every event, including the first down, is what makes the following moves and
        // ups reach this view and its detectors.
        return true;
    }
}

/*
 * Stand-in for the small view-animation library the media browser used (not served by any
 * registry), written from its callers: one animation over one or more views that moves each set
 * property from its value at start() to the given end value.
 */
package viewanimator;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

public class ViewAnimator {
    private final View[] views;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private Float alpha, translationX, translationY;
    private Integer backgroundColor, width, height;

    private ViewAnimator(View[] views) {
        this.views = views;
    }

    public static ViewAnimator of(View... views) {
        return new ViewAnimator(views);
    }

    public ViewAnimator duration(long ms) {
        animator.setDuration(ms);
        return this;
    }

    public ViewAnimator alpha(float value) {
        alpha = value;
        return this;
    }

    public ViewAnimator backgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public ViewAnimator translationX(float value) {
        translationX = value;
        return this;
    }

    public ViewAnimator translationY(float value) {
        translationY = value;
        return this;
    }

    public ViewAnimator width(int value) {
        width = value;
        return this;
    }

    public ViewAnimator height(int value) {
        height = value;
        return this;
    }

    public ViewAnimator listener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
        return this;
    }

    public ViewAnimator updateListener(ValueAnimator.AnimatorUpdateListener listener) {
        animator.addUpdateListener(listener);
        return this;
    }

    /** Reads each view's current values and animates them to the end values. */
    public void start() {
        for (final View view : views) {
            final float fromAlpha = view.getAlpha(), fromX = view.getTranslationX(), fromY = view.getTranslationY();
            final int fromColor = view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            final int fromWidth = lp != null ? lp.width : 0, fromHeight = lp != null ? lp.height : 0;
            final ArgbEvaluator argb = new ArgbEvaluator();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    float f = a.getAnimatedFraction();
                    if (alpha != null) view.setAlpha(fromAlpha + (alpha - fromAlpha) * f);
                    if (translationX != null) view.setTranslationX(fromX + (translationX - fromX) * f);
                    if (translationY != null) view.setTranslationY(fromY + (translationY - fromY) * f);
                    if (backgroundColor != null) view.setBackgroundColor((Integer) argb.evaluate(f, fromColor, backgroundColor));
                    if (lp != null && (width != null || height != null)) {
                        if (width != null) lp.width = (int) (fromWidth + (width - fromWidth) * f);
                        if (height != null) lp.height = (int) (fromHeight + (height - fromHeight) * f);
                        view.setLayoutParams(lp);
                    }
                }
            });
        }
        animator.start();
    }
}

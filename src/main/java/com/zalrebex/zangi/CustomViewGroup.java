/*
 * Implements a press-and-drag record button. While dragging is enabled, the group intercepts
 * touches and feeds them to a ViewDragHelper, which moves an invisible touch-handler view. The
 * first two children, the mic button layout and the mic button, follow that view's vertical
 * position. Dragging sideways past CANCEL_DISTANCE slides everything back and reports a cancel,
 * while dragging up plays the lock animation frame by frame and reports a lock past LOCK_FRAME.
 * Press, release, cancel and lock go to an OnEventListener; computeScroll keeps the slide-back
 * animations running, and reset restores positions and flags.
 */
package com.zalrebex.zangi;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class CustomViewGroup extends RelativeLayout {

    /**
     * Static, so all instances share it; each constructor overwrites it with a third of the first
     * screen-size element, and the drag callback compares the handler's absolute left coordinate
     * against it.
     */
    private static int CANCEL_DISTANCE = 500;

    /**
     * Frame index above which animateLockView treats the drag as locked; with mMaxFrame at 62 this
     * is roughly three quarters of the animation.
     */
    private static final int LOCK_FRAME = 45;

    /**
     * Shared across instances and set by each constructor to a fifth of the second screen-size
     * element; it bounds how far up the handler can move and sets how many pixels each lock frame
     * covers.
     */
    private static int LOCK_DISTANCE = 500;

    private float mPreviousX;
    private float mPreviousY;

    private View mTouchHandler;

    public View mMicButtonLayout;

    private View mMicButton;

    private View mCancleLayout;

    private LottieAnimationView mLockView;

    private ViewDragHelper mDragHelper;

    private OnEventListener mOnEventListener;

    /**
     * Mic button position captured on every measure; drags are clamped against it, and every
     * slide-back returns to it.
     */
    private int mOriginalLeft = 0;

    private int mOriginalTop = 0;

    /**
     * Read by onInterceptTouchEvent and tryCaptureView; reset sets it back to true.
     */
    private boolean canDrag = true;

    /**
     * True once the lock threshold was crossed in the current drag; it reverses the frame mapping
     * and adds a 20dp offset to the lock view until the drag helper goes idle.
     */
    private boolean locked = false;

    /**
     * The lock and cancel counters make onLocked and onCancelDrag fire at most once per drag; both
     * return to zero when the drag helper becomes idle.
     */
    private int mLockCallCount = 0;

    private int mCancelCallCount = 0;

    /**
     * Time of the last accepted ACTION_DOWN on the elapsed-realtime clock, used to drop presses
     * that arrive within 300 ms.
     */
    private long mLastClickTime = 0;

    public interface OnEventListener {
        void onLockClicked(LottieAnimationView lottieAnimationView);

        void onCancelDrag();

        void onLocked();

        void onTouchReleased();

        void onTouchPressed();
    }

    public CustomViewGroup(Context context) {
        super(context);
        CANCEL_DISTANCE = ScreenUtils.getScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = ScreenUtils.getScreenSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        CANCEL_DISTANCE = ScreenUtils.getScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = ScreenUtils.getScreenSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CANCEL_DISTANCE = ScreenUtils.getScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = ScreenUtils.getScreenSize(getContext())[1] / 5;
    }

    private boolean leftHandedMode = false;
    private boolean isRtl;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new helper with sensitivity 1 is created on every attach, replacing any earlier one.
        mDragHelper = ViewDragHelper.create(this, 1f, new DragCallback(this));

        // Child order matters: child 0 must be the mic button layout and child 1 the mic button.
        mMicButtonLayout = getChildAt(0);
        mMicButton = getChildAt(1);
        // The touch handler is created only once, at 36dp square, and is appended after the
        // existing children; it is the only view the drag helper captures, so it is what the
        // finger actually moves.
        if (mTouchHandler == null) {
            mTouchHandler = new View(getContext());
            ViewGroup.LayoutParams lp = mMicButton.getLayoutParams();
            lp.width = ScreenUtils.dpToPx(36);
            lp.height = ScreenUtils.dpToPx(36);
            mTouchHandler.setLayoutParams(lp);
            addView(mTouchHandler);
        }
        // Both direction flags are re-read on each attach and decide which horizontal direction
        // the drag may take.
        leftHandedMode = LayoutDirectionManager.Companion.isLeftRightSwitched();
        isRtl = LayoutDirectionManager.Companion.isRtl();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning canDrag intercepts every touch while dragging is allowed, so children never
        // see them and onTouchEvent handles the whole gesture.
        return canDrag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the positions from the latest layout pass; before attach mMicButton is null, and
        // the resulting exception is only logged.
        try {
            mOriginalLeft = mMicButton.getLeft();
            mOriginalTop = mMicButton.getTop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCancelLayout(View cancelLayout) {
        this.mCancleLayout = cancelLayout;
    }

    public void setLockView(LottieAnimationView lockView) {
        this.mLockView = lockView;
        this.mLockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the lock view count only once its animation is in the last few frames,
                // for example frame 58 or later when mMaxFrame is 62.
                if (mLockView.getFrame() > mMaxFrame - 5) {
                    mOnEventListener.onLockClicked(mLockView);
                }
            }
        });
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    private final class DragCallback extends ViewDragHelper.Callback {
        DragCallback(CustomViewGroup customViewGroup) {
            WeakReference<CustomViewGroup> mRelativeLayoutWeakReference = new WeakReference<>(customViewGroup);
        }

        @Override
        public boolean tryCaptureView(View view, int i) {
            // Only the invisible touch handler can be captured, and only while dragging is
            // enabled.
            if (view == mTouchHandler) {
                return canDrag;
            }
            return false;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps top between -LOCK_DISTANCE and the original top, so the handler only moves up;
            // with LOCK_DISTANCE 400 and mOriginalTop 1000, a top of 1100 becomes 1000 and -500
            // becomes -400.
            top = Math.max(top, -LOCK_DISTANCE);
            return Math.min(mOriginalTop, top);

        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // When the RTL flag and the left-handed flag agree, the handler may only move left of
            // its original position; otherwise it may only move right.
            if (isRtl == leftHandedMode) {
                return Math.min(mOriginalLeft, left);
            } else {
                return Math.max(left, mOriginalLeft);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            // Idle means the gesture and any slide-back have finished, so the once-per-drag
            // counters and the lock state start fresh.
            if (state == ViewDragHelper.STATE_IDLE) {
                mLockCallCount = 0;
                mCancelCallCount = 0;
                locked = false;
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {

            // The visible button and its layout follow only the vertical position; horizontal
            // movement shows only through the cancel layout's translation.
            mMicButton.setY(top);
            mMicButtonLayout.setY(top);
            if (mLockView != null) {
                if (locked) {
                    // After locking, the lock view sits 20dp lower than the drag offset.
                    mLockView.setTranslationY((top - mOriginalTop) + ScreenUtils.dpToPx(20));

                } else {
                    mLockView.setTranslationY(top - mOriginalTop);
                }
                animateLockView(changedView, Math.abs(top - mOriginalTop));
                if (mCancleLayout != null) {
                    mCancleLayout.setTranslationX(left);
                }
            }

            // The check uses the absolute left coordinate. The first crossing in a drag starts a
            // slide back and reports a cancel; later crossings are ignored until the helper goes
            // idle.
            if (Math.abs(left) > CANCEL_DISTANCE && mCancelCallCount == 0) {
                mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
                invalidate();
                if (mOnEventListener != null) {
                    mOnEventListener.onCancelDrag();
                }
                mCancelCallCount++;
            }
        }


        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // A release always returns the handler to its original position; invalidate starts the
            // frames in which computeScroll advances the slide.
            mDragHelper.smoothSlideViewTo(releasedChild, mOriginalLeft, mOriginalTop);
            invalidate();
        }
    }

    /**
     * Last frame index of the lock animation, used both for the frame mapping and for the click
     * threshold.
     */
    private int mMaxFrame = 62;

    // Maps the vertical drag distance to a frame of the lock animation
    private void animateLockView(View changedView, int top) {
        // step is the number of pixels per frame, at least 1. With LOCK_DISTANCE 400, step is 400
        // / 62 = 6, so a 300px lift shows frame 50, which exceeds LOCK_FRAME and locks. Once
        // locked, the mapping reverses to 62 - 300 / 6 = 12, and the frames climb back toward 62
        // as the button slides down.
        int needed_scroll = LOCK_DISTANCE;
        int step = needed_scroll / mMaxFrame == 0 ? 1 : needed_scroll / mMaxFrame;
        int res;
        if (locked) {
            res = mMaxFrame - top / step;
        } else {
            res = top / step;
        }

        System.out.println("res = " + res);

        mLockView.setFrame(res);
        if (res > LOCK_FRAME) {
            // mLockCallCount keeps the lock from firing again when the reversed frames pass
            // LOCK_FRAME on the way back.
            if (mLockCallCount == 0) {
                locked = true;
                mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
                if (mOnEventListener != null) {
                    mOnEventListener.onLocked();
                }
                invalidate();
                mLockCallCount++;
            }
        }
    }

    public boolean canDrag() {
        return canDrag;
    }

    public void scaleDownMicLayout() {
        if (mMicButtonLayout != null) {
            ObjectAnimator scaleDown = ViewUtils.animateScale(mMicButtonLayout, mMicButtonLayout.getScaleX(), 1.0f, 200);
            scaleDown.start();
        }
    }

    public void scaleUpMicLayout() {
        // Needs mMicButtonLayout from onAttachedToWindow; the overshoot interpolator makes the
        // growth briefly pass the 2.2 scale.
        ObjectAnimator scaleUp = ViewUtils.animateScale(mMicButtonLayout, mMicButtonLayout.getScaleX(), 2.2f, 200);
        scaleUp.setInterpolator(new OvershootInterpolator());
        scaleUp.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = true;
        // During an active AV session every touch is consumed and ignored, so no press, release or
        // drag happens.
        if (AvSession.hasActiveSession()) {
            return true;
        }
        MotionEventCompat.getActionMasked(ev);
        float x = ev.getX();
        float y = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // The listener is called here without a null check, so setOnEventListener must run
            // before the first touch.
            mOnEventListener.onTouchReleased();
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            long currentClickTime = SystemClock.elapsedRealtime();
            long elapsedTime = currentClickTime - mLastClickTime;
            // Ignore presses that follow the previous one too quickly
            if (elapsedTime < 300) {
                // Returning false on a down event means this view receives no more events from
                // that gesture, so the drag helper never sees it.
                return false;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            mOnEventListener.onTouchPressed();
        }
        // Each event that gets this far, including up, reaches the drag helper, which captures,
        // moves and releases the touch handler.
        mDragHelper.processTouchEvent(ev);
        mPreviousX = x;
        mPreviousY = y;
        return res;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling advances the slide started by smoothSlideViewTo; while it returns true,
        // another animation frame is requested.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }


    /**
     * Clears the counters and flags, rewinds the lock animation, and puts the mic button, its
     * layout and the touch handler back at the recorded original position with scale undone; a
     * missing lock view is only logged.
     */
    public void reset() {
        mPreviousX = 0;
        mPreviousY = 0;
        mLockCallCount = 0;
        mCancelCallCount = 0;
        canDrag = true;
        locked = false;
        try {
            mLockView.setFrame(0);
            mLockView.cancelAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mMicButton != null) {
            mMicButton.setX(mOriginalLeft);
            mMicButton.setY(mOriginalTop);
        }
        if (mMicButtonLayout != null) {
            mMicButtonLayout.setX(mOriginalLeft);
            mMicButtonLayout.setY(mOriginalTop);
            mMicButtonLayout.setScaleX(1.0f);
            mMicButtonLayout.setScaleY(1.0f);
        }
        if (mTouchHandler != null) {
            mTouchHandler.setX(mOriginalLeft);
            mTouchHandler.setY(mOriginalTop);
        }
        if (mCancleLayout != null) {
            mCancleLayout.setTranslationX(0);
            mCancleLayout.setTranslationY(0);
        }
    }

    public void setOnEventListener(OnEventListener listener) {
        this.mOnEventListener = listener;
    }

}

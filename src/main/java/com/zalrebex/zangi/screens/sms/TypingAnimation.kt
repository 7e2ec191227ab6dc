/*
 * Shows a looping Lottie typing indicator while typing objects are held in a RepeatTimer, and
 * reports changes to an optional, weakly held delegate. A START event adds the object to the
 * timer, shows the animation and calls startAnimatingTyping. Any other event clears the timer and
 * hides the view. When the timer reports an item finished, the view hides only if no items remain.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.RepeatTimer
import com.zalrebex.zangi.core.utils.RepeatableItem
import com.zalrebex.zangi.core.utils.TimerListener
import java.lang.ref.WeakReference

class TypingAnimation(context: Context) : LottieAnimationView(context), TimerListener {
    val TAG: String = TypingAnimation::class.java.canonicalName
    private val timer: RepeatTimer
    val TYPING_PAUSE_SCHEDULER = 4.toLong()
    enum class TypingState {PAUSE, START, STOP}
    var state: TypingState

    init {
        timer = RepeatTimer(this)
        timer.setInterval(TYPING_PAUSE_SCHEDULER)
        state = TypingState.STOP
    }

    /**
     * Held weakly so this view does not keep the listener alive; each call checks both the
     * reference and its target for null.
     */
    var delegate: WeakReference<TypingDelegate>? = null

    interface TypingDelegate {
        fun startAnimatingTyping()
        fun stopAnimatingTyping()
        fun typingCountChanged()
    }

    fun getTypingUsers(): String {
        var users = ""
        // Because of the break, this returns only the first timer object's display name, or an
        // empty string when the timer holds none.
        for (r: RepeatableItem in timer.getRepeatObjects()) {
            val obj = r as TypingObject
            users = if (users.equals("")) {
                ZangiNumber.getNumberName(obj.from, obj.email)
            } else {
                ", " + ZangiNumber.getNumberName(obj.from, obj.email)
            }
            break
        }
        return users
    }

    fun start() {
        // The visibility check makes repeated START events a no-op while the view is shown, so the
        // animation is not restarted.
        if (getVisibility() != View.VISIBLE) {
            state = TypingState.START
            setVisibility(View.VISIBLE)
            playAnimation()
            loop(true)
        }
    }

    fun stop() {
        // Only hide once no typing users remain in the timer
        if (timer.getRepeatCount() == 0) {
            state = TypingState.STOP
            setVisibility(View.GONE)
            cancelAnimation()
            loop(false)
        }
    }

    fun typingEvent(isTyping: TypingState, object_: TypingObject?) {
        if (isTyping == TypingState.START) {
            // Throws if a START event arrives with a null object.
            timer.add(object_!!)
            start()
            var delegate = this.delegate
            if(delegate != null) {
                var listener = delegate.get()
                if (listener != null) {
                    listener!!.startAnimatingTyping()
                }
            }
        } else {
            // Clearing first brings the repeat count to zero, so stop() below does hide the view.
            timer.clear()
            stop()
        }
    }

    override fun onFinish(obj: RepeatableItem) {
        // Runs on the main handler. The same repeat count that lets stop() hide the view also
        // picks which delegate method is called.
        MainApplication.mainHandler.post {
            stop()
            if (timer.getRepeatCount() == 0) {
                var delegate = this.delegate
                if(delegate != null) {
                    var listener = delegate.get()
                    if (listener != null) {
                        listener!!.stopAnimatingTyping()
                    }
                }
            } else {
                var delegate = this.delegate
                if(delegate != null) {
                    var listener = delegate.get()
                    if (listener != null) {
                        listener!!.typingCountChanged()
                    }
                }
            }
        }
    }
}

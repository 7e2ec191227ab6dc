package com.zalrebex.zangi.core.utils

interface TimerListener {
    /** The item was not repeated within the interval and has been dropped; called on the timer's thread. */
    fun onFinish(obj: RepeatableItem)
}

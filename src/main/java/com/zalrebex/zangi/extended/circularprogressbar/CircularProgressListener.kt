package com.zalrebex.zangi.extended.circularprogressbar

/**
 * Told when the bar's progress animation reaches the value it was set to.
 */
open class CircularProgressListener {
    open fun onAnimationEnd(value: Float) {}
}

package com.zalrebex.zangi.core.utils

import java.util.Timer
import java.util.TimerTask

/**
 * Keeps items while they are repeated, e.g. the users typing in a chat: adding an item again
 * (an equal one) renews it, and an item not renewed within the interval is dropped and reported
 * to the listener.
 */
class RepeatTimer(private val listener: TimerListener) {

    private val items = ArrayList<RepeatableItem>()
    private var intervalMillis = 0L
    private var timer: Timer? = null

    /** The interval in seconds. */
    fun setInterval(seconds: Long) {
        intervalMillis = seconds * 1000
    }

    @Synchronized
    fun add(item: RepeatableItem) {
        item.createTime = System.currentTimeMillis()
        items.remove(item)
        items.add(item)
        if (timer == null) {
            val t = Timer("RepeatTimer", true)
            t.schedule(object : TimerTask() {
                override fun run() = expire()
            }, CHECK_MILLIS, CHECK_MILLIS)
            timer = t
        }
    }

    @Synchronized
    fun clear() {
        items.clear()
        stopTimer()
    }

    @Synchronized
    fun getRepeatObjects(): List<RepeatableItem> = ArrayList(items)

    @Synchronized
    fun getRepeatCount(): Int = items.size

    private fun expire() {
        val expired = ArrayList<RepeatableItem>()
        synchronized(this) {
            val now = System.currentTimeMillis()
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (now - item.createTime >= intervalMillis) {
                    iterator.remove()
                    expired.add(item)
                }
            }
            if (items.isEmpty()) {
                stopTimer()
            }
        }
        for (item in expired) {
            listener.onFinish(item)
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    companion object {
        private const val CHECK_MILLIS = 250L
    }
}

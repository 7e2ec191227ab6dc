package com.zalrebex.zangi

import java.util.concurrent.ThreadFactory

object PriorityThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable?): Thread {
        val thread = Thread(r)
        // 5 equals Thread.NORM_PRIORITY, so these threads run at normal priority.
        thread.priority = 5
        return thread
    }
}

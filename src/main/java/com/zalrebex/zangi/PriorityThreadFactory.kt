/*
 * Creates unnamed threads at normal priority; MainApplication's shared executor uses it for its
 * pool threads.
 */
package com.zalrebex.zangi

import java.util.concurrent.ThreadFactory

object PriorityThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable?): Thread {
        val thread = Thread(r)
        thread.priority = Thread.NORM_PRIORITY
        return thread
    }
}

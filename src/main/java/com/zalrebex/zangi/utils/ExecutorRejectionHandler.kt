package com.zalrebex.zangi.utils

import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

/**
 * A task the pool refuses runs on the thread that submitted it, unless the pool is shut down.
 */
object ExecutorRejectionHandler : RejectedExecutionHandler {
    override fun rejectedExecution(task: Runnable, executor: ThreadPoolExecutor) {
        if (!executor.isShutdown) task.run()
    }
}

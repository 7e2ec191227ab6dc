package com.zalrebex.zangi.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A queue that runs its tasks one after another on one background thread named after it.
 */
class TaskExecutor(name: String) {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, name).apply { isDaemon = true }
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}

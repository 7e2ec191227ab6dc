package com.zalrebex.zangi.core.gifs

/**
 * An event posted on the EventBus to the gif screens, which handle it on the main thread.
 */
interface BusEvent {
    fun handle()
}

/*
 * Logs an uncaught exception and each of its stack frames, releases audio tracks and posts a CRASH
 * event before passing the exception on.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.core.managers.AudioRecordManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter

class CrashReportHandler(private val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.logError(MainApplication.tag, "\n!!!!!!!!!!Crash!!!!!!!!!\n")
        Logger.logError(MainApplication.tag, e.toString())
        Logger.logError(MainApplication.tag, e?.message)
        for (element in e?.stackTrace!!) {
            Logger.logError(MainApplication.tag, element?.className + " " + element?.methodName + " " + element?.lineNumber + "\n")
        }
        AudioRecordManager.releaseAudioTracks()
        NotificationCenter.EventBus.post(NotificationCenter.EventType.CRASH, null)
        // Delegating last keeps the previous handler's behaviour after the cleanup above; when
        // there was no previous handler, nothing more happens.
        defaultHandler?.uncaughtException(t, e)
    }
}

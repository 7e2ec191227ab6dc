package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.signal.AvSession

/**
 * Frees the microphone and speaker tracks a call holds.
 */
object AudioRecordManager {

    /** Hangs up the active call, which releases its audio producer and consumer. */
    fun releaseAudioTracks() {
        AvSession.closeAndRelease(null)
    }
}

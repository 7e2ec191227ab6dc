package com.zalrebex.zangi.screens.widget.AudioWaveView

/**
 * Touch seeking on an AudioWaveView: onProgress when a touch starts, onSeek while it moves (and on
 * every progress change), onFinish when it is released, with the progress reached (0..100).
 */
interface AudioWaveProgressListener {
    fun onProgress(progress: Float)

    fun onFinish(progress: Float)

    fun onSeek(progress: Float, fromUser: Boolean)
}

package com.zalrebex.zangi.core.gif

/**
 * A gif as the gif panels and the messaging service pass it on: its id, where the gif and its
 * preview are (a URL or a local path), its size and where it is laid out. It goes into a screen's
 * arguments without its layout.
 */
class GifItem(val id: String, val url: String, val previewUrl: String, val width: Float, val height: Float, @Transient var settings: AnimationSettings) : java.io.Serializable

package com.zalrebex.zangi.core.gif

/**
 * A gif as the gif panels and the messaging service pass it on: its id, where the gif and its
 * preview are (a URL or a local path), its size and where it is laid out.
 */
class GifItem(val id: String, val url: String, val previewUrl: String, val width: Float, val height: Float, var settings: AnimationSettings)

package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

/**
 * Images from a url (http(s), or file for a local image), read and decoded off the main thread.
 */
class UrlImageLoader(context: Context?) : BaseImageLoader(context, true) {

    override fun processBitmap(data: Any): Bitmap? {
        val connection = URL(data.toString()).openConnection()
        return try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }
}

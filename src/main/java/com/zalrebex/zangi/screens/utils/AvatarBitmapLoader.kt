package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.utils.ViewUtils

/**
 * The icon that stands for a file of the given type, as a resource or a bitmap.
 */
class AvatarBitmapLoader(context: Context?) {

    private val context = context ?: MainApplication.getContext()

    fun getFileTypeIcon(type: FileExtensionType?, context: Context?): Int = ViewUtils.getFileTypeIcon(type)

    fun loadBitmap(type: FileExtensionType?, context: Context?): Bitmap? =
            BitmapFactory.decodeResource((context ?: this.context).resources, ViewUtils.getFileTypeIcon(type))
}

package com.zalrebex.zangi.items

import android.net.Uri
import java.io.File

/**
 * A chat background of the grid: its thumbnail file and its name, which is also its id; the grid
 * is sorted by name.
 */
class BackgroundThumb(val path: String, val id: String) : Comparable<BackgroundThumb> {

    val imageUrl: String
        get() = Uri.fromFile(File(path)).toString()

    override fun compareTo(other: BackgroundThumb): Int = id.compareTo(other.id)
}

package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import java.io.Serializable

/**
 * A downloaded GIF, one row of gif_Table: its id, when it was last used, its size and the local
 * paths of the GIF and its preview.
 */
class Giphy(var id: String?, private var time: Long, var width: Int, var height: Int, var thumbPath: String?, var path: String?) : Serializable {

    constructor(cursor: Cursor) : this(
            cursor.getString(cursor.getColumnIndex("gif_id")),
            cursor.getLong(cursor.getColumnIndex("gif_time")),
            cursor.getInt(cursor.getColumnIndex("gif_width")),
            cursor.getInt(cursor.getColumnIndex("gif_height")),
            cursor.getString(cursor.getColumnIndex("gif_thumb_path")),
            cursor.getString(cursor.getColumnIndex("gif_path")))

    fun getTime(): Long = time

    fun setTime(time: Long) {
        this.time = time
    }

    companion object {
        /** Where the GIF with this id is kept. */
        fun gifPath(id: String?): String = CoreServiceImpl.animationsDir + id + ".gif"

        /** Where the preview of the GIF with this id is kept. */
        fun gifThumbPath(id: String?): String = CoreServiceImpl.animationsDir + id + "_thumb.gif"
    }
}

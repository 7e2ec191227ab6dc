package com.zalrebex.zangi.utils

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Times and dates as the chat screens show them, in the device's 12/24-hour setting. The
 * formatters are built on first use; reset drops them after a time, date or zone change.
 */
object ClockUtils {

    private var timeFormat: SimpleDateFormat? = null
    private var dayFormat: SimpleDateFormat? = null
    private var dateFormat: SimpleDateFormat? = null

    @JvmStatic
    fun reset() {
        timeFormat = null
        dayFormat = null
        dateFormat = null
    }

    @JvmStatic
    fun is12HourFormat(): Boolean = !DateFormat.is24HourFormat(MainApplication.getContext())

    /** The time of day, e.g. "14:05" or "2:05 PM". */
    @JvmStatic
    fun formatTime(time: Long?, context: Context?): String {
        val format = timeFormat ?: SimpleDateFormat(if (is12HourFormat()) "h:mm a" else "HH:mm", Locale.getDefault()).also { timeFormat = it }
        return format.format(Date(time ?: 0L))
    }

    /** The day a chat section starts: "Today", "Yesterday", or the date like "5 March 2024". */
    @JvmStatic
    fun formatDay(context: Context?, time: Long?): String {
        val ctx = context ?: MainApplication.getContext()
        val millis = time ?: 0L
        return when {
            DateUtils.isToday(millis) -> ctx.getString(R.string.today)
            DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS) -> ctx.getString(R.string.yesterday)
            else -> (dayFormat ?: SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).also { dayFormat = it }).format(Date(millis))
        }
    }

    /** The date alone, e.g. "05.03.2024". */
    @JvmStatic
    fun getDateWithoutTime(time: Long): String =
            (dateFormat ?: SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).also { dateFormat = it }).format(Date(time))

    /**
     * When someone was last seen: the time for today, otherwise the day and the time. With
     * withSeconds the time shows seconds.
     */
    @JvmStatic
    fun formatDate(context: Context?, calendar: Calendar, withSeconds: Boolean): String {
        val ctx = context ?: MainApplication.getContext()
        val millis = calendar.timeInMillis
        val pattern = (if (is12HourFormat()) "h:mm" else "HH:mm") + (if (withSeconds) ":ss" else "") + (if (is12HourFormat()) " a" else "")
        val time = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
        return if (DateUtils.isToday(millis)) time else formatDay(ctx, millis) + " " + time
    }

    /** A recording's length so far, "mm:ss", e.g. 75000 ms gives "01:15". */
    @JvmStatic
    fun formatElapsed(elapsedMillis: Long): String {
        val seconds = elapsedMillis / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /** Sent within the last 24 hours. */
    @JvmStatic
    fun isRecent(time: Long): Boolean = System.currentTimeMillis() - time < DateUtils.DAY_IN_MILLIS
}

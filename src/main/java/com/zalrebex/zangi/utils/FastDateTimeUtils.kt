/*
 * Turns a timestamp into a short chat-style date string using four cached DateFormatter instances.
 * The object's init builds them for the default locale, and initFormats rebuilds all four for
 * another locale. formatRelativeDate picks a formatter by the message's age, while
 * formatWithPattern always uses the time-of-day one. Any exception is logged and yields an empty
 * string.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.sms.gallery.DateFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

object FastDateTimeUtils {
    private val TAG: String = FastDateTimeUtils::class.java.canonicalName

    /**
     * These stay null until initFormats runs; a null one makes the `!!` below throw, which ends in
     * the empty-string return.
     */
    private var dayFormat: DateFormatter? = null
    private var weekFormat: DateFormatter? = null
    private var monthFormat: DateFormatter? = null
    private var yearFormat: DateFormatter? = null

    init {
        initFormats(Locale.getDefault())
    }

    fun formatRelativeDate(time: Long): String {
        try {
            // The calendar is read before its time is set, so dayNow and yearNow describe the
            // current moment.
            val messageCalendar = Calendar.getInstance()
            val dayNow = messageCalendar.get(Calendar.DAY_OF_YEAR)
            val yearNow = messageCalendar.get(Calendar.YEAR)
            messageCalendar.timeInMillis = time
            // This compares day of year, counting across the turn of the year. For example, a
            // message from yesterday gives -1.
            val dayDiff = messageCalendar.get(Calendar.DAY_OF_YEAR) - dayNow -
                    (if (messageCalendar.get(Calendar.YEAR) < yearNow) messageCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) else 0)

            // Older than a year, today (or yesterday within the last 8 hours), the last week, otherwise day and month
            return if (Math.abs(System.currentTimeMillis() - time) >= 31536000000L) {
                // 31536000000 ms is 365 days, compared as an absolute gap, so a time that far in
                // the future also gets the year format.
                yearFormat!!.formatDate(Date(time))
            } else if (dayDiff == 0 || dayDiff == -1 && System.currentTimeMillis() - time < 28800000) {
                // Example: a message at 23:00 yesterday viewed at 06:00 gives dayDiff -1 and a gap
                // of 7 hours, under the 8-hour limit, so it shows the time only.
                dayFormat!!.formatDate(Date(time))
            } else if (dayDiff in -6..-1) {
                // Yesterday beyond 8 hours and the five days before it get the weekday name; a
                // positive dayDiff (a later day this year) falls through to the day-and-month
                // format.
                weekFormat!!.formatDate(Date(time))
            } else {
                monthFormat!!.formatDate(Date(time))
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

        return ""
    }

    fun formatWithPattern(time: Long, format: String): String {
        try {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time

            // Both branches render with dayFormat, so the output follows the 12/24-hour choice
            // made in initFormats, not the format argument.
            return when (format) {
                "h:mm a" -> dayFormat!!.formatDate(Date(time))

                else -> dayFormat!!.formatDate(Date(time))
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

        return ""
    }

    private fun createFormat(locale: Locale, pattern: String): DateFormatter {
        return DateFormatter.getInstance(pattern, locale)
    }

    fun initFormats(locale: Locale) {
        // The clock setting is read only when this runs, so the time format changes only after
        // initFormats is called again.
        dayFormat = if (ClockUtils.is12HourFormat()) {
            createFormat(locale, "h:mm a")
        } else {
            createFormat(locale, "HH:mm")
        }
        weekFormat = createFormat(locale, "EEE")
        monthFormat = createFormat(locale, "dd MMM")
        yearFormat = createFormat(locale, "dd.MM.yy")
    }
}

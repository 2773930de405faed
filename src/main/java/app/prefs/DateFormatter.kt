/*
 * Formats dates as text in the default locale, building a new SimpleDateFormat on each call.
 */
package app.prefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun getCurrentDate(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.format(Date())
    }

    /**
     * time is in epoch milliseconds, and the output leaves out the year.
     */
    fun formatTime(time: Long): String {
        return SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date(time))
    }
}

/*
 * Holds the settings for one reminder notification: channel id, notification id, title and body
 * lists, a button label, start and end times, and an interval.
 */
package net.obnolin.water_app.reminder

import androidx.annotation.Keep

@Keep
data class WaterReminderNotification(var channelId: String,var id: Int, var titles: List<String>, var bodies: List<String>,
                                     var buttonTitle:String,var startTime:Int,var endTime:Int,var interval: Int) {
    companion object {
        private val DEFAULT =WaterReminderNotification(
            "1005",
            200,
            listOf(),
            listOf(),
            "Record" ,7*3600,23*3600,60*60)
        /**
         * Returns the same shared instance each time, not a copy, so changing its var fields
         * affects every caller.
         */
        fun getDefault():WaterReminderNotification{
            return DEFAULT
        }
    }
}

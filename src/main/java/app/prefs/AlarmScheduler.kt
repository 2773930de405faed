/*
 * Schedules a one-shot RTC_WAKEUP alarm for a wall-clock time that may fire while the device is
 * idle.
 */
package app.prefs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.AlarmManagerCompat

object AlarmScheduler {

    fun scheduleAlarm(context: Context, triggerAtMillis: Long, alarmIntent: PendingIntent) {
        // Without an AlarmManager nothing is scheduled.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return

        // Any exception from scheduling is swallowed, so a failure leaves no alarm and reports no
        // error.
        try {
            // Above API 33 an inexact alarm is set; at 33 and below an exact one.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent)
            } else {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent)
            }
        } catch (e: Exception) {
        }
    }
}

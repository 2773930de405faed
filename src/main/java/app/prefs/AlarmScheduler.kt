package app.prefs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object AlarmScheduler {

    fun scheduleAlarm(context: Context, triggerAtMillis: Long, alarmIntent: PendingIntent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return

        try {
            if (Build.VERSION.SDK_INT > 33) {
                g0.e_2.a(alarmManager, 0, triggerAtMillis, alarmIntent)
            } else {
                g0.e_2.b(alarmManager, 0, triggerAtMillis, alarmIntent)
            }
        } catch (e: Exception) {
        }
    }
}

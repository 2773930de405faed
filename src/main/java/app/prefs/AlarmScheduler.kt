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
                androidx.core.app.AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, 0, triggerAtMillis, alarmIntent)
            } else {
                androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, 0, triggerAtMillis, alarmIntent)
            }
        } catch (e: Exception) {
        }
    }
}

package weight

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.prefs.AlarmScheduler
import app.prefs.NotificationShortcutPrefs
import net.obnolin.water_app.reminder.AlarmReceiver

object WeightNotificationHelper {
    /**
     * Arms the "recordWeight" alarm at the stored next weight time, with the weight notification's
     * id as request code, as cancelWeightNotification expects. A time not in the future arms
     * nothing.
     */
    fun refresh(context: Context) {
        val prefs = NotificationShortcutPrefs.getInstance(context)
        val time = prefs.getNextWeightNotificationShownTime()
        if (time <= System.currentTimeMillis()) return
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.action = "recordWeight"
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getBroadcast(context, prefs.weightNotification.notificationId, intent, flag)
        AlarmScheduler.scheduleAlarm(context, time, pendingIntent)
    }
}

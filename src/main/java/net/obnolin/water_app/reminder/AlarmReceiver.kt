package net.obnolin.water_app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

import net.obnolin.water_app.R

import app.prefs.NotificationShortcutPrefs

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "startWaterScreenOffNotification" -> sendWaterReminder(context)
            "recordWeight" -> showWeightNotification(context)
        }
    }

    /**
     * Sends the message at the stored index, in a notification while the screen is on and through
     * the full-screen path while it is off, then moves to the next message and arms the next alarm.
     */
    private fun sendWaterReminder(context: Context) {
        val plugin = WaterReminderPlugin.getInstance(context)
        val details = plugin.loadNotificationDetails()
        var index = plugin.getNotificationIndex()
        if (index < 0 || index >= plugin.getMessageCount()) {
            index = 0
        }
        val screenOn = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        // Same order as HeaderPushScheduler.showWaterPush, which puts the title in the title.
        plugin.sendReminder(screenOn, details.channelId, details.id, plugin.getMessageBody(index), plugin.getMessageTitle(index))
        plugin.saveNotificationIndex(index + 1)
        plugin.scheduleNextWaterAlarm()
    }

    private fun showWeightNotification(context: Context) {
        val notification = NotificationShortcutPrefs.getInstance(context).weightNotification
        NotificationUtils.showActionNotification(
            context,
            notification.channelId,
            notification.notificationId,
            context.getString(R.string.weight_notification_title),
            context.getString(R.string.weight_notification_body),
            context.getString(R.string.weight_notification_button),
            context.getString(R.string.weight_notification_channel),
            "recordWeight",
            0
        )
    }

    companion object {
        /** Arms the next water reminder alarm from the stored details. */
        fun resetAlarm(context: Context) {
            WaterReminderPlugin.getInstance(context).scheduleNextWaterAlarm()
        }
    }
}

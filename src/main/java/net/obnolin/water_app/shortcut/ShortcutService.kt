/*
 * Posts an ongoing foreground notification whose custom layout offers six tap targets into
 * MainActivity, five badges and an energy progress bar, all read from NotificationShortcutPrefs on
 * each start. onStartCommand sets pendingFlags, builds the RemoteViews, goes foreground and then
 * calls scheduleAlarms. scheduleAlarms reads pendingFlags, so it relies on onStartCommand having
 * run first. Each scheduled alarm fires ShortcutReceiver with a badge index; the receiver enables
 * that badge, which shows up here once the notification is rebuilt.
 */
package net.obnolin.water_app.shortcut

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import java.util.Date

import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R

import app.prefs.AlarmScheduler
import app.prefs.NotificationShortcutPrefs

class ShortcutService : Service() {

    val channelId = "ShortcutServiceChannel"
    val channelName = "Shortcut Service Channel"
    /**
     * The services in this package use ids 1, 2 and 3, so each posts its own notification.
     */
    val notificationId = 1
    /**
     * Tap intents use request codes 10–15 and the content intent uses -10.
     */
    val requestCodeBase = 10

    /**
     * Parallel to textIds: position i is the same badge in both, and the same i is the badge index
     * in prefs and in the alarm extra.
     */
    val badgeIds = listOf(
        R.id.breakfast_badge,
        R.id.lunch_badge,
        R.id.dinner_badge,
        R.id.snack_badge,
        R.id.exercise_badge
    )

    val textIds = listOf(
        R.id.breakfast_text,
        R.id.lunch_text,
        R.id.dinner_text,
        R.id.snack_text,
        R.id.exercise_text
    )

    /**
     * Parallel to shortcutActions; the sixth entry has no badge.
     */
    val entryIds = listOf(
        R.id.breakfast_entry,
        R.id.lunch_entry,
        R.id.dinner_entry,
        R.id.snack_entry,
        R.id.exercise_entry,
        R.id.energy_entry
    )

    val shortcutActions = listOf(
        "add_breakfast",
        "add_lunch",
        "add_dinner",
        "add_snack",
        "add_exercise",
        "view_energy"
    )

    override fun onBind(intent: Intent): IBinder? = TODO()

    /**
     * Written in onStartCommand and read again by scheduleAlarms.
     */
    var pendingFlags = 0

    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Android 12+ requires FLAG_IMMUTABLE or FLAG_MUTABLE
        pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
            // rebuilt notification carries fresh values.
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        createNotificationChannel()

        val contentIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            -requestCodeBase,
            contentIntent,
            pendingFlags
        )

        val prefs = NotificationShortcutPrefs.getInstance(this)
        // Style 0 selects the first layout; any other value selects the second one, and the dark
        // colours further below.
        val layout = if (prefs.style == 0)
            R.layout.notification_shortcut
        else
            R.layout.notification_shortcut_2

        val remoteViews = RemoteViews(packageName, layout)

        // Set click actions
        entryIds.forEachIndexed { index, viewId ->
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("shortcut_action", shortcutActions[index])
                putExtra("shortcut_index", index)
            }
            // The six intents differ only in their extras, which do not count when PendingIntents
            // are matched, so distinct request codes (10 to 15) keep each tap target separate.
            val pendingIntent = PendingIntent.getActivity(
                this,
                requestCodeBase + index,
                intent,
                pendingFlags
            )
            remoteViews.setOnClickPendingIntent(viewId, pendingIntent)
        }


        for (i in badgeIds.indices) {
            val isEnable = prefs.isBadgeEnabled(i)
            remoteViews.setViewVisibility(badgeIds[i], if (isEnable) View.VISIBLE else View.GONE)
            // A badge that is enabled also turns its label to the warning colour.
            if (prefs.style != 0) {
                remoteViews.setTextColor(
                    textIds[i],
                    resolveColor(if (isEnable) R.color.notification_title_warn_dark else R.color.notification_title_normal_dark)
                )
            } else {
                remoteViews.setTextColor(
                    textIds[i],
                    resolveColor(if (isEnable) R.color.notification_title_warn else R.color.notification_title_normal)
                )
            }

        }
        val currentEnergy = prefs.energyCurrent
        val maxEnergy = prefs.energyBudget
        val leftValue = maxEnergy - currentEnergy
        // With a budget of 2000 and a current value of 2300, leftValue is -300 and the full bar is
        // shown; when the two are equal, leftValue is 0 and the normal bar stays visible.
        if (leftValue < 0) {
            remoteViews.setViewVisibility(R.id.remaining_progress_full, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.remaining_progress, View.GONE)

        } else {
            remoteViews.setViewVisibility(R.id.remaining_progress_full, View.GONE)
            remoteViews.setViewVisibility(R.id.remaining_progress, View.VISIBLE)

        }
        // The progress is set even when this bar is hidden.
        remoteViews.setProgressBar(R.id.remaining_progress, maxEnergy, currentEnergy, false)

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCustomContentView(remoteViews)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        // On Android 12+ startForeground throws ForegroundServiceStartNotAllowedException when a
        // background start is not allowed; here it is caught, and alarms are still scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification)
            } catch (e: ForegroundServiceStartNotAllowedException) {
            }
        } else {
            startForeground(notificationId, notification)
        }

        scheduleAlarms()
        // START_STICKY asks the system to recreate the service after it is killed; it then calls
        // onStartCommand with a null intent, which this method does not read.
        return START_STICKY
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    fun scheduleAlarms() {

        badgeIds.forEachIndexed { i, _ ->
            val prefs = NotificationShortcutPrefs.getInstance(this)
            if (prefs.isScheduleEnabledBadge(i)) {
                // For a stored time of 08:00 yesterday with now at 09:00 today, one step gives
                // 08:00 today, which is still past, and a second step gives 08:00 tomorrow. A time
                // equal to now is not moved.
                var targetTime = prefs.getScheduleTimeBadge(i)
                val now = Date()
                // Move the time forward by whole days until it lies in the future
                while (targetTime < now) {
                    targetTime = Date(targetTime.time + AlarmManager.INTERVAL_DAY)
                }

                val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                val intent = Intent(applicationContext, ShortcutReceiver::class.java).apply {
                    putExtra("index", i)
                }
                // Broadcast request codes 10 to 14 reuse the numbers of the activity intents, but
                // a broadcast PendingIntent never matches an activity PendingIntent.
                val pendingIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    requestCodeBase + i,
                    intent,
                    pendingFlags
                )
                // Cancelling first clears any earlier alarm for this badge before the new time is
                // set.
                alarmManager.cancel(pendingIntent)
                AlarmScheduler.scheduleAlarm(
                    context = this,
                    triggerAtMillis = targetTime.time,
                    alarmIntent = pendingIntent
                )
            }
        }
    }

    fun createNotificationChannel() {
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // does not reset its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Context.getColor exists from API 23; below that, the Resources overload is used.
     */
    fun resolveColor(colorRes: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getColor(colorRes) // Android 6.0+ (API 23+)
        } else {
            resources.getColor(colorRes) // Older devices
        }
    }

}

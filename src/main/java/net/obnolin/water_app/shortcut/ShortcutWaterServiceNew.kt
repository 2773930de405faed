/*
 * Posts a third ongoing foreground notification with a compact water layout. It has one tap target
 * that sends "add_water_recent_first" to MainActivity, current and budget figures with the fluid
 * unit, and the time of the next reminder taken from prefs. It also adds left padding for one
 * device brand. onStartCommand does all the work on each start, while formatTime only turns the
 * stored reminder timestamp into text. It uses notification id 3 and request codes 30 and -30, so
 * it does not clash with the other two services.
 */
package net.obnolin.water_app.shortcut

import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.text.format.DateFormat
import android.widget.RemoteViews

import com.applovin.sdk.AppLovinSdkUtils

import androidx.core.app.NotificationCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R

import app.prefs.NotificationShortcutPrefs

class ShortcutWaterServiceNew : Service() {

    val channelId = "ShortcutWaterServiceNewChannel"
    val channelName = "Shortcut Water Service Channel"
    val notificationId = 3
    val requestCodeBase = 30

    /**
     * Holds one element, so forEachIndexed below creates a single PendingIntent with request code
     * 30.
     */
    val containerIds = listOf(
        R.id.container,
    )

    val recentActions = listOf(
        "add_water_recent_first",
    )

    override fun onBind(intent: Intent): IBinder? = TODO()

    var pendingFlags = 0

    @SuppressLint("UnspecifiedImmutableFlag", "WrongConstant")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Android 12+ requires FLAG_IMMUTABLE or FLAG_MUTABLE
        pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
        val layout = R.layout.notification_shortcut_water_new
        val remoteViews = RemoteViews(packageName, layout)
        // Build.BRAND must match this string exactly; the padding is 7 dp converted to pixels and
        // is applied only to the left edge of the container.
        if (Build.BRAND == "Xiaomi") {
            val paddingPx = AppLovinSdkUtils.dpToPx(applicationContext, 7)
            remoteViews.setViewPadding(R.id.container, paddingPx, 0, 0, 0)

        }
        containerIds.forEachIndexed { index, viewId ->
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("shortcut_action", recentActions[index])
                // As in ShortcutWaterService, the index extra is the request code, here 30.
                putExtra("shortcut_index", requestCodeBase + index)
            }
            val pendingIntent = PendingIntent.getActivity(
                this,
                requestCodeBase + index,
                intent,
                pendingFlags
            )
            remoteViews.setOnClickPendingIntent(viewId, pendingIntent)
        }
        val currentValue = prefs.waterCurrent
        val maxValue = prefs.waterBudget
        remoteViews.setProgressBar(R.id.remaining_progress, maxValue, currentValue, false)
        // The figures are split over two views: with 1200, a budget of 2000 and a unit of "ml",
        // they read "1200" and "/2000 ml".
        remoteViews.setTextViewText(R.id.remaining_text_left, "$currentValue")
        remoteViews.setTextViewText(R.id.remaining_text, "/$maxValue ${prefs.fluidUnitDisplay}")
        // The stored value is treated as epoch milliseconds.
        remoteViews.setTextViewText(R.id.remaining_date, formatTime(prefs.getShortCutNextReminderDate()))
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCustomContentView(remoteViews)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        // On Android 12+ a disallowed background start throws, and the exception is caught.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification)
            } catch (e: ForegroundServiceStartNotAllowedException) {

            }
        } else {
            startForeground(notificationId, notification)
        }
        return START_STICKY
    }

    fun createNotificationChannel() {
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


    fun formatTime(timestampMillis: Long): String {
        // Follows the device's 12/24-hour setting: 14:05 is shown as "14:05" in 24-hour mode and
        // as "02:05" otherwise.
        val format = if (DateFormat.is24HourFormat(applicationContext)) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("hh:mm", Locale.getDefault())
        }
        // A new formatter is built on each call and uses the default time zone.
        return format.format(Date(timestampMillis))
    }

}

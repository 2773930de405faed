/*
 * Posts a second ongoing foreground notification for water intake. It has five add-water tap
 * targets into MainActivity, a progress bar with a "current/budget" label, and three drink slots
 * whose labels and icons come from NotificationShortcutPrefs. Its structure matches
 * ShortcutService, but it schedules no alarms, and its ids and request codes (2 and 20–24) keep it
 * separate from the other services.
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
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R

import app.prefs.NotificationShortcutPrefs

class ShortcutWaterService : Service() {

    val channelId = "ShortcutWaterServiceChannel"
    val channelName = "Shortcut Water Service Channel"
    val notificationId = 2
    /**
     * The content intent uses -20 and the tap intents use 20 to 24.
     */
    val requestCodeBase = 20

    /**
     * Parallel to addWaterActions: position i is both the clicked view and the action string sent.
     */
    val addWaterIds = listOf(
        R.id.add_water_percent,
        R.id.add_water_100,
        R.id.add_water_200,
        R.id.add_water_300,
        R.id.add_water_other
    )


    val addWaterActions = listOf(
        "add_water_percent",
        "add_water_100",
        "add_water_200",
        "add_water_300",
        "add_water_other"
    )

    override fun onBind(intent: Intent): IBinder? = TODO()

    var pendingFlags = 0

    @SuppressLint("UnspecifiedImmutableFlag")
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
        val layout = if (prefs.style == 0)
            R.layout.notification_shortcut_water
        else
            R.layout.notification_shortcut_water_2

        val remoteViews = RemoteViews(packageName, layout)

        // Set click actions
        addWaterIds.forEachIndexed { index, viewId ->
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("shortcut_action", addWaterActions[index])
                // Unlike ShortcutService, the extra here is the request code itself, 20 to 24, not
                // the position 0 to 4.
                putExtra("shortcut_index", requestCodeBase + index)
            }
            // The intents differ only in extras, so distinct request codes keep the five
            // PendingIntents from collapsing into one.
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
        // With a current value of 1200 and a budget of 2000, the bar shows 1200 of 2000 and the
        // label reads "1200/2000".
        remoteViews.setProgressBar(R.id.remaining_progress, maxValue, currentValue, false)
        remoteViews.setTextViewText(R.id.remaining_text, "${currentValue}/$maxValue")
        // The first, second and third drink slots reuse these three text and image views; each
        // icon key is mapped by drinkIconRes.
        remoteViews.setTextViewText(R.id.breakfast_text, prefs.getWaterFirstStr())
        remoteViews.setTextViewText(R.id.lunch_text, prefs.getWaterSecondStr())
        remoteViews.setTextViewText(R.id.dinner_text, prefs.getWaterThirdStr())
        remoteViews.setImageViewResource(R.id.iv_breakfast, drinkIconRes(prefs.getWaterFirstIcon()))
        remoteViews.setImageViewResource(R.id.iv_launch, drinkIconRes(prefs.getWaterSecondIcon()))
        remoteViews.setImageViewResource(R.id.iv_dinner, drinkIconRes(prefs.getWaterThirdIcon()))


        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCustomContentView(remoteViews)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        // A disallowed background start on Android 12+ is caught, and the service still returns
        // START_STICKY.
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

    @SuppressLint("UnspecifiedImmutableFlag")
    fun createNotificationChannel() {
        // Channel creation is skipped below API 26, where channels do not exist.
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
     * Maps the drink keys stored in prefs to popup icons.
     */
    private val DRINK_ICON_RES = mapOf(
        "other" to R.drawable.home_popup_add_ic_other,
        "juice" to R.drawable.home_popup_add_ic_juice,
        "coffee" to R.drawable.home_popup_add_ic_coffee,
        "tea" to R.drawable.home_popup_add_ic_tea,
        "soft" to R.drawable.home_popup_add_ic_soft,
        "dairy" to R.drawable.home_popup_add_ic_dairy,
        "alcohol" to R.drawable.home_popup_add_ic_alcohol,
        "mixed" to R.drawable.home_popup_add_ic_mixed,
        "supplements" to R.drawable.home_popup_add_ic_supplements
    )

    fun drinkIconRes(key: String): Int {
        // A key missing from the map, including an empty one, falls back to the water icon.
        return DRINK_ICON_RES[key] ?: R.drawable.toggle_ic_water_3
    }

}

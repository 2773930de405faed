/*
 * Builds and posts the app's reminder notifications and helps reminder activities appear over the
 * lock screen. Each show method follows the same path: it wraps an intent to MainActivity,
 * carrying an action string and the notification id, in a PendingIntent whose request code is that
 * id. It fills a RemoteViews layout with texts and button intents, combines them in a
 * NotificationCompat builder, creates the channel, and cancels any notification under the same id
 * before posting the new one. Close and later buttons send broadcasts to
 * DismissNotificationReceiver, which cancels the notification named by the id in the extras.
 */
package net.obnolin.water_app.reminder

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import io.flutter.embedding.android.FlutterActivity

import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R

import app.prefs.AnalyticsTracker

object NotificationUtils {

    /**
     * On O and later this creates the channel at high importance and attaches the sound only when
     * one is given. Below O channels do not exist, so showHomeNotification sets the sound on the
     * builder instead. Once a channel id exists, Android keeps its importance and sound, so a
     * different alarmSound passed later for the same id does not change that channel.
     */
    private fun createChannel(notificationManager: NotificationManager, channelId: String, name: String, alarmSound: Uri?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH)
            if (alarmSound != null) {
                val attrs = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                channel.setSound(alarmSound, attrs)
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Delegates to NotificationManagerCompat, which reports whether the app may attach full-screen
     * intents to its notifications.
     */
    fun canUseFullScreenIntent(context: Context): Boolean {
        val notificationCompat = NotificationManagerCompat.from(context)
        return notificationCompat.canUseFullScreenIntent()
    }

    // 创建通用提醒的RemoteViews
    private fun createCommonRemoteViews(context: Context, title: String, body: String, clickIntent: PendingIntent, rightButtonText: String): RemoteViews {
        // 先获取自定义Notification布局
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_common)
        // 自定义Notification布局 设置对应响应事件
        remoteViews.setTextViewText(R.id.notification_title, title)
        remoteViews.setTextViewText(R.id.notification_body, body)
        remoteViews.setTextViewText(R.id.notification_btn, rightButtonText)
        // Only the right-hand button gets a click action here; taps elsewhere on the notification
        // use the builder's content intent.
        remoteViews.setOnClickPendingIntent(R.id.notification_btn, clickIntent)
        return remoteViews
    }

    /**
     * Fills the water reminder layout. The record button fires whatever clickIntent the caller
     * built, and the later button sends a broadcast that makes DismissNotificationReceiver cancel
     * the notification with this id.
     */
    private fun createWaterReminderViews(context: Context, title: String, body: String, clickIntent: PendingIntent, notificationId: Int): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_water_reminder)
        remoteViews.setTextViewText(R.id.notification_title, title)
        remoteViews.setTextViewText(R.id.notification_body, body)
        remoteViews.setOnClickPendingIntent(R.id.notification_record, clickIntent)
        val dismissIntent = Intent(context, DismissNotificationReceiver::class.java)
        // The receiver reads this id back and cancels only ids above zero, so this button does not
        // remove a notification posted with id 0 or less.
        dismissIntent.putExtra("notification_id", notificationId)
        // Each notification's dismiss broadcast has its id as request code, so FLAG_UPDATE_CURRENT
        // replaces only the extras of that notification's earlier broadcast. FLAG_IMMUTABLE is
        // required from S on.
        val dismissPendingIntent = PendingIntent.getBroadcast(context, notificationId, dismissIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.notification_later, dismissPendingIntent)
        return remoteViews
    }

    /**
     * Builds the full-screen intent that starts WaterReminderActivity on the Flutter engine cached
     * under waterReminderEngine, which must already be in the FlutterEngineCache when the activity
     * starts. The title and body travel as the key_title and key_body extras.
     */
    private fun createReminderPendingIntent(context: Context, title: String, body: String): PendingIntent {
        val intent = FlutterActivity.CachedEngineIntentBuilder(WaterReminderActivity::class.java, "waterReminderEngine").build(context)
        // NEW_TASK together with CLEAR_TASK clears any existing task for the activity before it
        // starts, so the reminder opens in a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("key_title", title)
        intent.putExtra("key_body", body)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 is the same for every call, so FLAG_UPDATE_CURRENT makes the newest
            // title and body replace the extras of any earlier reminder's full-screen intent.
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * True when the user has not turned off the app's notifications, as reported by
     * NotificationManagerCompat.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        val notificationCompat = NotificationManagerCompat.from(context)
        return notificationCompat.areNotificationsEnabled()
    }

    /**
     * Asks the system to dismiss the keyguard for this activity with no callback; below O nothing
     * happens. WaterReminderActivity calls this only when the keyguard is not secure.
     */
    fun dismissKeyguard(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val myKM = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            myKM.requestDismissKeyguard(activity, null)
        }
    }

    /**
     * From O_MR1 the activity itself is marked to turn the screen on and show when locked. Earlier
     * versions use window flags, which also keep the screen on while the window is visible and
     * allow locking while it is on; the newer path sets neither of these two effects.
     */
    fun showOverLockscreen(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(true)
            activity.setShowWhenLocked(true)
        } else {
            val window = activity.window
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // 提醒写水通知
    fun showHomeNotification(
        context: Context,
        isFromPush: Boolean,
        channelId: String,
        notificationId: Int,
        title: String,
        body: String,
        alarmSound: Uri?,
        isFromUnlockScreen: Boolean = false,
    ) {
        // 打开Home页面
        val homeIntent = Intent(context, MainActivity::class.java)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        homeIntent.putExtra("water_reminder_action", "jumpToHome")
        homeIntent.putExtra("water_reminder_is_from_push", isFromPush)
        // is_header_push_clicked is added only for pushes, so for other calls the extra is absent
        // rather than false.
        if (isFromPush) {
            homeIntent.putExtra("is_header_push_clicked", true)
        }

        homeIntent.putExtra("is_from_unlock_screen", isFromUnlockScreen)
        homeIntent.putExtra("notification_id", notificationId)
        // Every MainActivity intent in this object has the notification's id as request code, so
        // each notification keeps its own PendingIntent and a later call updates only its extras.
        val clickIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(context, notificationId, homeIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(context, notificationId, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Built on every call but attached only in the full-screen branch below.
        val fullScreenIntent = createReminderPendingIntent(context, title, body)

        val mBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(clickIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // When WaterReminderPlugin allows full-screen notifications, the custom layout becomes the
        // heads-up view and the reminder screen is attached as a high-priority full-screen intent.
        // Otherwise the same layout replaces the collapsed content view and no full-screen intent
        // is set.
        if (WaterReminderPlugin.getInstance(context).canUseFullScreenNotification()) {
            val remoteViews = createWaterReminderViews(context, title, body, clickIntent, notificationId)
            mBuilder.setCustomHeadsUpContentView(remoteViews)
                .setFullScreenIntent(fullScreenIntent, true)
        } else {
            val remoteViews = createWaterReminderViews(context, title, body, clickIntent, notificationId)
            mBuilder.setCustomContentView(remoteViews)
        }

        // Before O the sound is set on the notification itself; from O on it comes from the
        // channel created below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (alarmSound != null) {
                mBuilder.setSound(alarmSound)
            }
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On O and later the channel must exist before notify or the notification is not shown.
        // Its display name here is fixed.
        createChannel(notificationManager, channelId, "Add water reminder", alarmSound)
        val notification = mBuilder.build()
        // Cancelling first removes any notification still showing under this id, so the reminder
        // is posted anew rather than updating the old one in place.
        notificationManager.cancel(notificationId)
        notificationManager.notify(notificationId, notification)
    }

    // 通用提醒格式通知
    fun showActionNotification(context: Context, channelId: String, notificationId: Int, title: String, body: String, rightButtonText: String, channelDisplayName: String, action: String, pushOrigin: Int) {
        // 打开Action页面
        val actionIntent = Intent(context, MainActivity::class.java)
        actionIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        actionIntent.putExtra("water_reminder_action", action)
        // 设置push origin
        actionIntent.putExtra("push_origin", pushOrigin)
        actionIntent.putExtra("notification_id", notificationId)
        val clickIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(context, notificationId, actionIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(context, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // The layout's button, the body tap and the full-screen intent all reuse clickIntent, so
        // each way into this notification opens MainActivity with the same action, push_origin and
        // id extras.
        val remoteViews = createCommonRemoteViews(context = context, title = title, body = body, clickIntent = clickIntent, rightButtonText = rightButtonText)
        // Here the full-screen intent is attached without the canUseFullScreenNotification check
        // that showHomeNotification makes.
        val mBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(clickIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCustomHeadsUpContentView(remoteViews)
            .setFullScreenIntent(clickIntent, true)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // No sound is passed, so the channel keeps the default sound for its importance; the
        // display name comes from the caller.
        createChannel(notificationManager, channelId, channelDisplayName, null)
        val notification = mBuilder.build()
        notificationManager.cancel(notificationId)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Posts an assessment prompt whose go button, body tap and full-screen intent all open
     * MainActivity with jumpToAssessmentPage and the assessment id. Its close button broadcasts to
     * DismissNotificationReceiver with the assessment id, so the receiver also sends a close
     * event.
     */
    fun showAssessmentNotification(context: Context, channelId: String, notificationId: Int, title: String, body: String, goButtonText: String, closeButtonText: String, assessmentId: String) {
        // 打开Assessment页面
        val assessmentIntent = Intent(context, MainActivity::class.java)
        assessmentIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assessmentIntent.putExtra("water_reminder_action", "jumpToAssessmentPage")
        assessmentIntent.putExtra("assessment_id", assessmentId)
        assessmentIntent.putExtra("notification_id", notificationId)
        val assessmentClickIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(context, notificationId, assessmentIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(context, notificationId, assessmentIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // 单独设置Intent和PendingIntent，用于关闭按钮
        // 自定义Notification view
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_assessment)
        // 自定义Notification布局 设置对应响应事件
        remoteViews.setTextViewText(R.id.notification_title, title)
        remoteViews.setTextViewText(R.id.notification_body, body)
        remoteViews.setTextViewText(R.id.notification_close, closeButtonText)
        remoteViews.setTextViewText(R.id.notification_go, goButtonText)
        remoteViews.setOnClickPendingIntent(R.id.notification_go, assessmentClickIntent)

        val closeIntent = Intent(context, DismissNotificationReceiver::class.java)
        closeIntent.putExtra("notification_id", notificationId)
        closeIntent.putExtra("assessment_id", assessmentId)
        // 埋点：push_origin=8：header push
        closeIntent.putExtra("push_origin", 8)
        // This broadcast uses the notification id as request code, as createWaterReminderViews
        // does for its dismiss broadcast. Extras do not make PendingIntents distinct, so a water
        // reminder and an assessment sharing an id share one broadcast, and the later call
        // replaces its extras.
        val dismissPendingIntent = PendingIntent.getBroadcast(context, notificationId, closeIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.notification_close, dismissPendingIntent)

        val mBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(assessmentClickIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCustomHeadsUpContentView(remoteViews)
            .setFullScreenIntent(assessmentClickIntent, true)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notificationManager, channelId, "Go assessment", null)
        val notification = mBuilder.build()
        notificationManager.cancel(notificationId)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Handles the close and later buttons: it cancels the notification named by notification_id
     * and, for assessment closes, sends a tracking event.
     */
    class DismissNotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // A missing extra reads as 0, which the check below skips, so nothing is cancelled
                // without an id.
                val notificationId = intent?.getIntExtra("notification_id", 0)
                if (notificationId != null && notificationId > 0) {
                    notificationManager.cancel(notificationId)
                }

                // 关闭后上报点击close的埋点
                val assessmentId = intent?.getStringExtra("assessment_id")
                // Only the assessment close intent carries assessment_id, so the water reminder's
                // later button cancels without tracking.
                if (assessmentId != null) {
                    AnalyticsTracker.trackEvent("header_push_close_click}")
                }
            }
        }
    }
}

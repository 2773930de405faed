/*
 * Decides when to post a reminder notification after a screen unlock, and picks which one.
 * schedulePush registers a repeating HeaderPushTask and resets the alarm. Later, shouldShow gates
 * the task on remote flags, notification permission, timestamps stored in
 * NotificationShortcutPrefs, and the app being in the background. scheduleDelayed then posts
 * showPush, which shows either a water reminder or a random unfinished assessment. showPush
 * records the show time, and isPushAllowed checks that time, so one unlock chance yields at most
 * one push.
 */
package app.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.prefs.AnalyticsTracker
import app.prefs.DateFormatter
import app.prefs.NotificationShortcutPrefs
import app.prefs.RemoteConfigFlags
import app.tasks.TaskScheduler
import app.tasks.TaskSpec
import net.obnolin.water_app.MainApp
import net.obnolin.water_app.R
import net.obnolin.water_app.reminder.AlarmReceiver
import net.obnolin.water_app.reminder.NotificationUtils
import net.obnolin.water_app.reminder.WaterReminderNotification
import net.obnolin.water_app.reminder.WaterReminderPlugin
import net.obnolin.water_app.unlock.AssessmentPushData
import java.util.Calendar
import java.util.Random

object HeaderPushScheduler {

    fun schedulePush(context: Context) {
        // Without notification permission the task is neither registered nor the alarm reset.
        if (!NotificationUtils.hasNotificationPermission(context)) {
            return
        }
        val taskScheduler = TaskScheduler.getInstance()
        taskScheduler.schedule(HeaderPushTask(context))
        AlarmReceiver.resetAlarm(context)
    }

    /**
     * Times are seconds since midnight. Example: start 28800 (08:00), end 79200 (22:00), interval
     * 3600, now 37800 (10:30). (37800-28800)/3600 is 2, plus 1 is 3 slots, so the result is 11:00.
     * Before the start it returns today at the start; at or after end minus interval it returns
     * tomorrow at the start.
     */
    fun nextPushTimeMillis(notification: WaterReminderNotification): Long {
        val now = Calendar.getInstance()
        val nowTime = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
        val next = Calendar.getInstance()
        next.set(Calendar.HOUR_OF_DAY, notification.startTime / 3600)
        next.set(Calendar.MINUTE, notification.startTime % 3600 / 60)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)
        if (nowTime >= notification.startTime) {
            if (nowTime < notification.endTime - notification.interval) {
                next.add(Calendar.SECOND, ((nowTime - notification.startTime) / notification.interval + 1) * notification.interval)
            } else {
                next.add(Calendar.DATE, 1)
            }
        }
        return next.timeInMillis
    }

    /**
     * Allowed only when every check passes, including that the last unlock push predates the
     * latest chance time.
     */
    private fun isPushAllowed(context: Context, notification: WaterReminderNotification): Boolean {
        if (!RemoteConfigFlags.isScreenPushFailedListenEnabled()) {
            return false
        }
        if (!NotificationUtils.hasNotificationPermission(context)) {
            return false
        }
        val unlockChanceTime = NotificationShortcutPrefs.getInstance(context).getLastNotificationScreenChanceTime()
        val lastShownTime = NotificationShortcutPrefs.getInstance(context).getLastNotificationScreenShowTime()
        // A zero show time means the screen was never shown, so the chance-time comparison is
        // skipped.
        if (lastShownTime != 0L && unlockChanceTime <= lastShownTime) {
            return false
        }
        debugLog("DebugLogEvent next push time: " + DateFormatter.formatTime(nextPushTimeMillis(notification)))
        if (System.currentTimeMillis() >= nextPushTimeMillis(notification)) {
            return false
        }
        return NotificationShortcutPrefs.getInstance(context).getLastUnlockPushShowTime() < unlockChanceTime
    }

    fun getUnshownAssessments(context: Context): List<AssessmentPushData> {
        // Order follows the stored list; entries whose id is in the finished set are dropped.
        val assessmentPushDataList = NotificationShortcutPrefs.getInstance(context).getAssessmentPushDataList()
        val finishedAssessmentIds = NotificationShortcutPrefs.getInstance(context).getFinishedAssessmentIds()
        val unshownAssessmentList = ArrayList<AssessmentPushData>()
        for (assessmentPushData in assessmentPushDataList) {
            if (!finishedAssessmentIds.contains(assessmentPushData.id)) {
                unshownAssessmentList.add(assessmentPushData)
            }
        }
        return unshownAssessmentList
    }

    fun showWaterPush(context: Context, reminderNotification: WaterReminderNotification) {
        val plugin = WaterReminderPlugin.getInstance(context)
        var index = plugin.getNotificationIndex()
        val msgCount = plugin.getMessageCount()
        // A stored index outside the message range falls back to the first message.
        if (index < 0 || index >= msgCount) {
            index = 0
        }
        val body = plugin.getMessageBody(index)
        val title = plugin.getMessageTitle(index)
        NotificationUtils.showHomeNotification(context, true, reminderNotification.channelId, reminderNotification.id, body, title, plugin.buildSoundUri(), true)
    }

    fun showAssessmentPush(context: Context, assessmentPushDataList: List<AssessmentPushData>) {
        // random() throws on an empty list, so callers must pass at least one entry, as showPush
        // does.
        val assessmentData = assessmentPushDataList.random()
        val reminderNotification = NotificationShortcutPrefs.getInstance(context).assessmentNotification
        AnalyticsTracker.trackEvent("header_push_chance_test}")
        NotificationUtils.showAssessmentNotification(context, reminderNotification.channelId, reminderNotification.notificationId, assessmentData.title, assessmentData.body, context.resources.getString(R.string.start), context.resources.getString(R.string.close), assessmentData.id)
    }

    // Intentionally a no-op.
    private fun debugLog(message: String) {
    }

    /**
     * Repeating task with priority 2 that the TaskScheduler holds until an unlock triggers
     * scheduleDelayed.
     */
    private class HeaderPushTask(private val context: Context) : TaskSpec {

        override fun isRepeating(): Boolean {
            return true
        }

        override fun shouldShow(): Boolean {
            val reminderNotification = WaterReminderPlugin.getInstance(context).loadNotificationDetails()
            return isPushAllowed(context, reminderNotification) && !MainApp.getInstance().isInForeground
        }

        override fun scheduleDelayed() {
            val reminderNotification = WaterReminderPlugin.getInstance(context).loadNotificationDetails()
            // Reminder details are loaded now, but the push is posted 3000 ms later on the main
            // thread.
            Handler(Looper.getMainLooper()).postDelayed({ showPush(context, reminderNotification) }, 3000L)
        }

        override fun priority(): Int {
            return 2
        }

        companion object {

            fun showPush(context: Context, details: WaterReminderNotification) {
                // Foreground state is checked again because the app may have been opened during
                // the delay.
                if (MainApp.getInstance().isInForeground) {
                    return
                }
                AnalyticsTracker.trackEvent("header_push_withoutscreen_chance")
                val unshownAssessmentList: List<AssessmentPushData> = if (RemoteConfigFlags.isAssessmentEnabled()) getUnshownAssessments(context) else emptyList()
                if (unshownAssessmentList.isNotEmpty() && NotificationShortcutPrefs.getInstance(context).isAssessmentPushEnabled()) {
                    // nextInt(7) gives 0 to 6, so values 0 to 4 pick water (5 in 7) and 5 or 6
                    // pick an assessment (2 in 7).
                    val index = Random().nextInt(7)
                    if (index < 5) {
                        debugLog("DebugLogEvent show water header push")
                        showWaterPush(context, details)
                    } else {
                        debugLog("DebugLogEvent show assessment header push")
                        showAssessmentPush(context, unshownAssessmentList)
                    }
                } else {
                    // With assessments disabled, none unfinished, or the assessment push setting
                    // off, only the water reminder is shown.
                    showWaterPush(context, details)
                }
                // This timestamp blocks isPushAllowed until a newer unlock chance time is stored.
                NotificationShortcutPrefs.getInstance(context).setLastUnlockPushShowTime(System.currentTimeMillis())
            }
        }
    }

}

package app.push

import android.content.Context
import android.content.Intent
import ads.NativeAdManager
import app.prefs.NotificationShortcutPrefs
import app.tasks.TaskScheduler
import net.obnolin.water_app.reminder.NotificationUtils
import net.obnolin.water_app.reminder.WaterAlertActivity
import net.obnolin.water_app.reminder.WaterReminderPlugin

/**
 * The unlock reminder: WaterAlertActivity with the next water message, shown by
 * ScreenUnlockPushTask when the user unlocks the device.
 */
object ReminderController {
    private var title = ""
    private var body = ""

    fun start(context: Context) {
        TaskScheduler.getInstance().schedule(ScreenUnlockPushTask(context.applicationContext))
    }

    /**
     * Allowed with notification permission, while today's water is below the budget and the last
     * unlock reminder is at least one reminder interval old.
     */
    fun canShow(context: Context): Boolean {
        if (!NotificationUtils.hasNotificationPermission(context)) return false
        WaterReminderPlugin.getInstance(context).clearInvalidDate()
        val prefs = NotificationShortcutPrefs.getInstance(context)
        if (prefs.waterCurrent >= prefs.waterBudget) return false
        return System.currentTimeMillis() - prefs.getLastCelebrityPushShownTime() >= prefs.getReminderIntervalSeconds() * 1000L
    }

    /** Picks the next water message and starts loading the alert's native ad unless the user is VIP. */
    fun prepare(context: Context) {
        val plugin = WaterReminderPlugin.getInstance(context)
        var index = plugin.getNotificationIndex()
        if (index < 0 || index >= plugin.getMessageCount()) {
            index = 0
        }
        // Same order as HeaderPushScheduler.showWaterPush, which puts the title in the title.
        title = plugin.getMessageBody(index)
        body = plugin.getMessageTitle(index)
        if (!NotificationShortcutPrefs.getInstance(context).isVip()) {
            NativeAdManager.getInstance().loadAd(context, "YOUR_MAX_AD_UNIT_ID")
        }
    }

    fun show(context: Context) {
        val intent = Intent(context, WaterAlertActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("key_title", title)
        intent.putExtra("key_body", body)
        context.startActivity(intent)
    }
}

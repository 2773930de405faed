package net.obnolin.water_app

import app.prefs.NotificationShortcutPrefs
import app.tasks.TaskScheduler
import net.obnolin.water_app.reminder.ScreenPushPlugin
import net.obnolin.water_app.reminder.WaterReminderPlugin
import net.obnolin.water_app.shortcut.ShortcutPlugin

/**
 * Robolectric keeps static state between tests while each test gets a new Application: the app's
 * singletons are dropped after each test so that the next one starts from its own Application.
 */
fun resetSingletons() {
    for (cls in listOf(WaterReminderPlugin::class.java, ScreenPushPlugin::class.java, ShortcutPlugin::class.java, NotificationShortcutPrefs::class.java)) {
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    listOf(1, 2, 10).forEach { TaskScheduler.getInstance().cancel(it) }
}

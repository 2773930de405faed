/*
 * Shared helpers for the Robolectric tests. They cover channel names, a way to call from Dart and
 * then let the host run, alarm and notification lookups, and a reset of the app's static state
 * after each test. call relies on runHost, and fire relies on it too, so that work started by a
 * channel call or an alarm completes before the test asserts.
 */
package net.obnolin.water_app

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import ads.NativeAdManager
import app.ads.AdBridge
import app.ads.AppOpenAdManager
import app.ads.InterstitialAdManager
import app.prefs.NotificationShortcutPrefs
import com.adjust.sdk.Adjust
import com.applovin.mediation.MaxTestLoads
import com.appsflyer.AppsFlyerLib
import app.tasks.TaskScheduler
import config.RemoteConfig
import io.flutter.embedding.engine.dart.DartExecutor
import net.obnolin.water_app.reminder.ScreenPushPlugin
import net.obnolin.water_app.reminder.WaterReminderPlugin
import net.obnolin.water_app.shortcut.ShortcutPlugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager

const val WATER = "net.obnolin/water_reminder"
const val SHORTCUT = "net.obnolin/notification_shortcut"
const val SCREEN_PUSH = "net.obnolin/screen_push"

val app: Application
    get() = RuntimeEnvironment.getApplication()

/**
 * Robolectric keeps static state between tests while each test gets a new Application: the app's
 * singletons are dropped after each test so that the next one starts from its own Application.
 */
fun resetSingletons() {
    // Each of these classes keeps a private static field named "instance". Setting it to null
    // through reflection forces getInstance to build a new one for the next test's Application.
    for (cls in listOf(WaterReminderPlugin::class.java, ScreenPushPlugin::class.java, ShortcutPlugin::class.java, NotificationShortcutPrefs::class.java)) {
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // Cancels the scheduled tasks with ids 1, 2 and 10 on the shared TaskScheduler.
    listOf(1, 2, 10).forEach { TaskScheduler.getInstance().cancel(it) }
    RemoteConfig.getInstance().values.clear()
    MaxTestLoads.clear()
    AppOpenAdManager.cancelRetry()
    // These maps and the retry counts live on singleton objects, so loaded ads and revenues would
    // otherwise leak into the next test.
    listOf(AppOpenAdManager.adsByUnitId, AppOpenAdManager.revenueByUnitId, InterstitialAdManager.adsByUnitId,
        InterstitialAdManager.revenueByUnitId, InterstitialAdManager.retryCounts).forEach { it.clear() }
    (NativeAdManager::class.java.getDeclaredField("readyAds").apply { isAccessible = true }.get(NativeAdManager.getInstance()) as MutableMap<*, *>).clear()
    (AdBridge::class.java.getDeclaredField("attachedActivities").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    // Clears the events recorded by the test doubles of Adjust and AppsFlyer, which tests read as
    // complete lists.
    Adjust.trackedEvents.clear()
    AppsFlyerLib.getInstance().loggedEvents.clear()
}

/** The host's part: delivers pending broadcasts and runs the services that the app started. */
fun runHost(context: Context = app) {
    // Idles the main looper first, so that queued broadcasts are delivered before any service they
    // started is looked for.
    shadowOf(Looper.getMainLooper()).idle()
    val application = shadowOf(context as Application)
    // Runs started services one at a time until none is left, so a service started by another
    // service also runs.
    while (true) {
        val intent = application.nextStartedService ?: break
        val serviceClass = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        // Each service is created and given one start command, with flags 0 and start id 1.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1)
    }
}

/**
 * A null intent lets Robolectric build the default launch intent for MainActivity.
 */
fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val ActivityController<out io.flutter.embedding.android.FlutterActivity>.dart: DartExecutor
    get() = get().flutterEngine!!.dartExecutor

/** Calls [method] from the Dart side, lets the host run, and returns the reply. */
fun DartExecutor.call(channel: String, method: String, args: Map<String, Any?>? = null): DartExecutor.Reply =
    invokeFromDart(channel, method, args).also { runHost() }

/**
 * Picks the scheduled alarms whose PendingIntent has the given request code, for example the
 * notification id 1001 used by the water reminder.
 */
fun alarms(requestCode: Int): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter { shadowOf(it.operation).requestCode == requestCode }

/** Lets the alarm go off, as the alarm manager would. */
fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
    // Sending the PendingIntent delivers the alarm's broadcast. runHost then handles it and any
    // service it starts.
    alarm.operation!!.send()
    runHost()
}

/**
 * Returns null when no notification with that id is currently posted.
 */
fun notification(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

val Notification.title: String?
    get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

fun prefs(): NotificationShortcutPrefs = NotificationShortcutPrefs.getInstance(app)

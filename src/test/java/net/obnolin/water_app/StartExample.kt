/*
 * Runs the app once as a plain program and prints what it produces. It schedules a water reminder
 * and enables the quick-add shortcut with a water amount. It then fires the armed alarm and prints
 * every posted notification. The test can run through JUnit, or through main, which runs it with
 * JUnitCore and exits with its result.
 */
package net.obnolin.water_app

import android.app.AlarmManager
import android.app.NotificationManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.system.exitProcess

/**
 * The README's start: Robolectric hosts Android and the Flutter stand-in the engine. The app is
 * started from its manifest (MainApp, then MainActivity), and the Dart side is played on the real
 * channels.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        // The window spans the whole day, 0 to 24 * 3600 seconds, with a 15-minute interval, so an
        // alarm is armed whatever the current time.
        call(dart, "net.obnolin/water_reminder", "scheduleWaterNotification", mapOf(
            "channelId" to "water", "id" to 1001, "buttonTitle" to "Record",
            "startTime" to 0, "endTime" to 24 * 3600, "interval" to 15 * 60))
        call(dart, "net.obnolin/notification_shortcut", "setEnabled", mapOf("enabled" to true))
        call(dart, "net.obnolin/notification_shortcut", "setWaterEnergy", mapOf("current" to 750, "budget" to 2000))

        // Only the earliest scheduled alarm is taken. If setting up the reminder armed nothing,
        // the run fails.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
            ?: error("no alarm was armed")
        println("Alarm armed for " + SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(alarm.triggerAtTime)))
        // Sends the alarm's broadcast as the alarm manager would, then lets the host run the
        // receiver and services.
        alarm.operation!!.send()
        runHost(app)

        // A notification with a title is printed from its extras. One without a title is treated
        // as the quick-add notification, whose text is in its custom content view.
        for (posted in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            val title = posted.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)
            if (title != null) {
                println("Notification: $title: ${posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}")
            } else {
                // Inflates the RemoteViews into a throwaway parent so that its TextViews can be
                // read. The two parts of the remaining-water text are then joined.
                val views = posted.contentView.apply(app, FrameLayout(app))
                val progress = listOf(R.id.remaining_text_left, R.id.remaining_text)
                    .mapNotNull { views.findViewById<TextView>(it)?.text }.joinToString("")
                println("Quick-add notification: $progress")
            }
        }
    }

    private fun call(dart: DartExecutor, channel: String, method: String, args: Any?) {
        val reply = dart.invokeFromDart(channel, method, args)
        // Fails on no reply, an error reply or notImplemented, so a run cannot go on past a failed
        // setup step.
        if (!reply.replied || reply.errorCode != null || reply.notImplemented) error("$channel $method failed")
        runHost()
    }
}

fun main() {
    // Pre-instrumented jars are switched off only when the property was not set, so a value given
    // on the command line wins.
    if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
    }
    val result = JUnitCore.runClasses(StartExample::class.java)
    result.failures.forEach { System.err.println("Start failed: ${it.exception}") }
    // Exit code 0 when the test passed and 1 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

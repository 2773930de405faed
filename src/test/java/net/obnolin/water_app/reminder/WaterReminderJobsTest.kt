/*
 * Drives the water-reminder plugin under Robolectric the way the Dart side would, by sending calls
 * on the WATER channel through the shared test helpers. It then checks what lands in the alarm
 * manager, the notification manager, the two preference stores and the started activities. Most
 * tests arm an alarm with schedule, fire it with fire and then inspect the notification it posted,
 * so that order matters. Each test gets a fresh main activity from startMain, and tearDown resets
 * the singletons so switches, remote config and recorded state do not carry into the next test.
 */
package net.obnolin.water_app.reminder

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import app.push.ScreenUnlockPushTask
import app.tasks.TaskScheduler
import com.appsflyer.AppsFlyerLib
import config.RemoteConfig
import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R
import net.obnolin.water_app.SCREEN_PUSH
import net.obnolin.water_app.WATER
import net.obnolin.water_app.alarms
import net.obnolin.water_app.app
import net.obnolin.water_app.call
import net.obnolin.water_app.dart
import net.obnolin.water_app.fire
import net.obnolin.water_app.notification
import net.obnolin.water_app.prefs
import net.obnolin.water_app.resetSingletons
import net.obnolin.water_app.startMain
import net.obnolin.water_app.title
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WaterReminderJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own activity, and every call
     * below goes through this activity's Dart executor.
     */
    private val main = startMain()
    private val dart = main.dart
    /**
     * Titles and bodies are parallel arrays: a posted title's position in titles is the position
     * its body must have in bodies.
     */
    private val titles = app.resources.getStringArray(R.array.water_push_titles)
    private val bodies = app.resources.getStringArray(R.array.water_push_bodies)

    @After
    fun tearDown() = resetSingletons()

    /**
     * Arms the reminder for a whole day, startTime 0 to endTime 86400 seconds, with an interval of
     * 900 seconds, that is 15 minutes; id 1001 is also the notification id the tests read back.
     */
    private fun schedule(id: Int = 1001) = dart.call(WATER, "scheduleWaterNotification", mapOf(
        "channelId" to "water", "id" to id, "buttonTitle" to "Record", "startTime" to 0, "endTime" to 24 * 3600, "interval" to 900))

    /**
     * The reminder's own preference file, holding the saved schedule under notification_details
     * and the message position under notification_index.
     */
    private fun waterPrefs() = app.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)

    /**
     * Sets the interactive state that the screen-off path reads from PowerManager.
     */
    private fun setScreenOn(on: Boolean) = shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)

    @Test
    fun scheduleArmsTheNextSlotAndCancelDisarmsIt() {
        assertNull(schedule().errorCode)
        val alarm = alarms(1001).single()
        val now = System.currentTimeMillis()
        // With a 900-second interval the next slot is at most 900000 ms ahead; the 1000 ms slack
        // allows for a slot the clock has just reached.
        assertTrue(alarm.triggerAtTime > now - 1000 && alarm.triggerAtTime <= now + 900_000)
        val slot = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        // Minute modulo 15 plus seconds is zero only when both are zero, so the slot sits on a
        // quarter hour: 10:45:00 gives 0 + 0.
        assertEquals(0, (slot.get(Calendar.MINUTE) % 15) + slot.get(Calendar.SECOND))
        // The same trigger time is written to the shared prefs, where the shortcut reads it.
        assertEquals(alarm.triggerAtTime, prefs().getShortCutNextReminderDate())

        dart.call(WATER, "cancelWaterNotification")
        assertTrue(alarms(1001).isEmpty())
    }

    @Test
    fun schedulingIsGatedByTheSwitchAndNeedsEveryArgument() {
        dart.call(WATER, "setWaterNotificationEnabled", mapOf("enabled" to false))
        schedule()
        assertTrue(alarms(1001).isEmpty())

        dart.call(WATER, "setWaterNotificationEnabled", mapOf("enabled" to true))
        // Without startTime, endTime and interval the call returns error, and nothing for id 1002
        // is saved.
        assertEquals("error", dart.call(WATER, "scheduleWaterNotification", mapOf("channelId" to "water", "id" to 1002)).errorCode)
        assertFalse(waterPrefs().getString("notification_details", "")!!.contains("1002"))
        // Unknown method names get notImplemented rather than an error.
        assertTrue(dart.call(WATER, "noSuchMethod").notImplemented)
    }

    @Test
    fun theAlarmSendsTheStoredMessageWithItsSoundAndArmsTheNext() {
        schedule()
        // After one firing from a stored 99 the index reads 1, so the stored value is not used as
        // is.
        waterPrefs().edit().putInt("notification_index", 99).apply()
        fire(alarms(1001).single())
        val posted = notification(1001)!!
        val index = titles.indexOf(posted.title)
        assertEquals(bodies[index], posted.extras.getCharSequence("android.text").toString())
        assertEquals(1, waterPrefs().getInt("notification_index", 0))
        // The channel's sound URI ends in the raw resource id, so it is built from the id of
        // pour_water1.
        val sound = app.getSystemService(NotificationManager::class.java).getNotificationChannel("water").sound
        assertTrue(sound.toString().endsWith("/" + R.raw.pour_water1))
        // Firing re-arms the next slot, leaving exactly one alarm for 1001, and records one screen
        // chance time.
        assertEquals(1, alarms(1001).size)
        assertEquals(1, prefs().getLastThreeNotificationScreenChanceTime().size)
    }

    @Test
    fun noReminderOnceTodaysWaterReachesTheBudget() {
        schedule()
        // Current equal to budget, 2000 of 2000, counts as reached: nothing is posted, but the
        // next alarm is still armed.
        main.dart.call(net.obnolin.water_app.SHORTCUT, "setWaterEnergy", mapOf("current" to 2000, "budget" to 2000))
        fire(alarms(1001).single())
        assertNull(notification(1001))
        assertEquals(1, alarms(1001).size)
    }

    @Test
    fun unreadableDetailsFallBackToTheDefault() {
        // Details that fail to parse make scheduleNextWaterAlarm fall back to a default schedule,
        // id 200 on channel 1005, which is written back over the bad value.
        waterPrefs().edit().putString("notification_details", "not json").apply()
        WaterReminderPlugin.getInstance(app).scheduleNextWaterAlarm()
        fire(alarms(200).single())
        assertNotNull(notification(200))
        assertTrue(waterPrefs().getString("notification_details", "")!!.contains("\"channelId\":\"1005\""))
    }

    @Test
    fun theScreenOffReminderGoesFullScreenOnceThreeChancesFollowTheLastShowing() {
        schedule()
        ShadowSettings.setCanDrawOverlays(true)
        // The last showing was 1000 ms ago, and the stored chance times 1, 2 and 3 come before it,
        // so they must not count.
        prefs().setLastNotificationScreenShowTime(System.currentTimeMillis() - 1000)
        listOf(1L, 2L, 3L).forEach { prefs().recordScreenChanceTime(it) }
        // Each firing records a chance time and only the last three are kept, so after three
        // firings all three are later than 3 and the old ones are gone.
        repeat(3) { fire(alarms(1001).single()) }
        assertEquals(3, prefs().getLastThreeNotificationScreenChanceTime().count { it > 3 })

        setScreenOn(false)
        // Cleared so that nextStartedActivity returns what this firing starts, not an earlier
        // launch.
        shadowOf(app).clearNextStartedActivities()
        // With the screen off, overlays allowed and three chances after the last showing, the
        // reminder opens WaterReminderActivity with one of the push titles.
        fire(alarms(1001).single())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WaterReminderActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("key_title") in titles)
    }

    @Test
    fun aFeatureLimitedUserUnderNoadGetsNoFullScreen() {
        // Under the noad strategy full screen is refused until testing features are switched on.
        RemoteConfig.getInstance().values["nature_control_strategy"] = "noad"
        assertFalse(WaterReminderPlugin.getInstance(app).canUseFullScreenNotification())
        dart.call(WATER, "setTestingFeatures", mapOf("isEnabled" to true))
        assertTrue(WaterReminderPlugin.getInstance(app).canUseFullScreenNotification())
    }

    @Test
    fun weightReminderIsArmedFiredAndCancelled() {
        // One hour ahead; the alarm must fire at exactly this stored time.
        val time = System.currentTimeMillis() + 3_600_000
        dart.call(WATER, "setNextWeightNotificationTime", mapOf("time" to time))
        val weight = mapOf("channelId" to "weight", "id" to 1003)
        // The weight reminder needs both the remote flag weight_push_enabled and the user switch;
        // this call and the next each leave one of them off, so no alarm is armed.
        dart.call(WATER, "scheduleWeightNotification", weight)
        assertTrue(alarms(1003).isEmpty())

        RemoteConfig.getInstance().values["weight_push_enabled"] = "true"
        dart.call(WATER, "setWeightNotificationEnabled", mapOf("enabled" to false))
        dart.call(WATER, "scheduleWeightNotification", weight)
        assertTrue(alarms(1003).isEmpty())

        dart.call(WATER, "setWeightNotificationEnabled", mapOf("enabled" to true))
        dart.call(WATER, "scheduleWeightNotification", weight)
        assertEquals(time, alarms(1003).single().triggerAtTime)
        assertEquals(time, dart.call(WATER, "getNextWeightNotificationTime").value)
        fire(alarms(1003).single())
        assertEquals(app.getString(R.string.weight_notification_title), notification(1003)!!.title)

        // Scheduling again and then cancelling shows that cancel also removes a freshly armed
        // alarm.
        dart.call(WATER, "scheduleWeightNotification", weight)
        dart.call(WATER, "cancelWeightNotification")
        assertTrue(alarms(1003).isEmpty())
    }

    @Test
    fun assessmentNotificationShowsAndItsCloseReachesTheDismissReceiver() {
        val args = mapOf("channelId" to "assess", "id" to 1005, "title" to "Quiz", "body" to "Ready?", "button" to "Go",
            "closeButton" to "Close", "assessmentId" to "a1")
        dart.call(WATER, "setAssessmentPushEnabled", mapOf("isEnabled" to false))
        // With the push disabled the call gets no reply at all, and no notification is posted.
        assertFalse(dart.call(WATER, "showAssessmentNotification", args).replied)
        assertNull(notification(1005))

        dart.call(WATER, "setAssessmentPushEnabled", mapOf("isEnabled" to true))
        dart.call(WATER, "showAssessmentNotification", args)
        assertEquals("Quiz", notification(1005)!!.title)
        val close = Intent(app, NotificationUtils.DismissNotificationReceiver::class.java)
        // FLAG_NO_CREATE returns the close PendingIntent the notification registered, matched by
        // component and request code 1005, since extras do not take part in matching; idling the
        // main looper then delivers the broadcast to the receiver.
        val closeIntent = android.app.PendingIntent.getBroadcast(app, 1005, close, android.app.PendingIntent.FLAG_NO_CREATE or android.app.PendingIntent.FLAG_IMMUTABLE)
        closeIntent.send()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertNull(notification(1005))
        // Closing logs an AppsFlyer event, and its name is checked exactly as written here.
        assertEquals("header_push_close_click}", AppsFlyerLib.getInstance().loggedEvents.last().name)
    }

    @Test
    fun anEarlierReminderKeepsItsOwnTapAndLaterAfterAnAssessmentIsPosted() {
        schedule()
        fire(alarms(1001).single())
        dart.call(WATER, "setAssessmentPushEnabled", mapOf("isEnabled" to true))
        dart.call(WATER, "showAssessmentNotification", mapOf("channelId" to "assess", "id" to 1005, "title" to "Quiz",
            "body" to "Ready?", "button" to "Go", "closeButton" to "Close", "assessmentId" to "a1"))
        // Posting the assessment must not replace the reminder's tap intent, which still carries
        // its own action and notification id.
        val tapped = shadowOf(notification(1001)!!.contentIntent).savedIntent
        assertEquals("jumpToHome", tapped.getStringExtra("water_reminder_action"))
        assertEquals(1001, tapped.getIntExtra("notification_id", 0))

        val later = Intent(app, NotificationUtils.DismissNotificationReceiver::class.java)
        // Each notification's dismiss intent uses its own id as request code, so sending the one
        // for 1001 removes only 1001 and leaves 1005 posted.
        android.app.PendingIntent.getBroadcast(app, 1001, later, android.app.PendingIntent.FLAG_NO_CREATE or android.app.PendingIntent.FLAG_IMMUTABLE).send()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertNull(notification(1001))
        assertNotNull(notification(1005))
    }

    @Test
    fun theTappedNotificationsActionReachesDartAndTheNotificationIsCancelled() {
        // Before any tap there is no pending action.
        assertNull(dart.call(WATER, "getWaterReminderAction").value)
        schedule()
        fire(alarms(1001).single())
        // A tap arrives as a new intent on MainActivity; the plugin passes the action to Dart
        // through onWaterReminderAction, keeps it for getWaterReminderAction and cancels
        // notification 1001.
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("water_reminder_action", "jumpToHome").putExtra("notification_id", 1001))
        val sent = dart.invokedOnDart(WATER).single { it.method == "onWaterReminderAction" }
        assertEquals("jumpToHome", sent.argument<String>("action"))
        @Suppress("UNCHECKED_CAST")
        val action = dart.call(WATER, "getWaterReminderAction").value as Map<String, Any?>
        assertEquals("jumpToHome", action["action"])
        assertNull(notification(1001))
    }

    @Test
    fun settingsAreReadWhereTheAppReadsThem() {
        // An unknown sound name yields no URI.
        dart.call(WATER, "setSound", mapOf("soundRes" to "no_such_sound"))
        assertNull(WaterReminderPlugin.getInstance(app).buildSoundUri())
        dart.call(WATER, "setVip", mapOf("isVip" to true))
        dart.call(WATER, "setAge", mapOf("age" to 41))
        dart.call(WATER, "setFluidUnit", mapOf("unit" to "oz"))
        val screen = ScreenPushPlugin.getInstance(app)
        // The reminder runs on its own cached engine; registering ScreenPushPlugin there shows
        // that values set on the main engine's WATER channel are read back through SCREEN_PUSH.
        val reminderEngine = io.flutter.embedding.engine.FlutterEngineCache.getInstance().get("waterReminderEngine")!!
        reminderEngine.plugins.add(screen)
        val reminderDart = reminderEngine.dartExecutor
        assertEquals(true, reminderDart.call(SCREEN_PUSH, "isVip").value)
        assertEquals(41, reminderDart.call(SCREEN_PUSH, "getAge").value)
        assertEquals("oz", reminderDart.call(SCREEN_PUSH, "getWaterUnit").value)
    }

    @Test
    fun fullScreenIntentPermissionIsReportedNotTheNotificationPermission() {
        // Robolectric grants notifications but not full-screen intents.
        assertEquals(false, dart.call(WATER, "canUseFullScreenIntent").value)
    }

    @Test
    fun initCelebrityPushSchedulesTheUnlockPush() {
        dart.call(WATER, "initCelebrityPush")
        main.pause().stop()
        assertTrue(TaskScheduler.getInstance().pendingTask() is ScreenUnlockPushTask)
    }
}

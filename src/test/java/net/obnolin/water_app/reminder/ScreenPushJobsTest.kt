/*
 * Tests the lock-screen reminder screen, its screen-push channel, and the unlock-driven header
 * push and alert. The reminder screen runs on the cached "waterReminderEngine" and needs a locked
 * keyguard. Unlocking is simulated with an ACTION_USER_PRESENT broadcast followed by idle time.
 * Remote config values, prefs counters and the foreground or notification-permission state decide
 * what an unlock produces. Started activities are read one at a time from the application's queue.
 */
package net.obnolin.water_app.reminder

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import config.RemoteConfig
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineCache
import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R
import net.obnolin.water_app.SCREEN_PUSH
import net.obnolin.water_app.SHORTCUT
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
import app.ads.AdBridge
import app.ads.AppOpenAdManager
import app.push.HeaderPushScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import plugins.EnginePlugin
import plugins.SingletonPlugin
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScreenPushJobsTest {
    private val main = startMain()
    /**
     * Titles and bodies are paired by index, so a shown title's index finds the body that should
     * appear with it.
     */
    private val titles = app.resources.getStringArray(R.array.water_push_titles)
    private val bodies = app.resources.getStringArray(R.array.water_push_bodies)

    @After
    fun tearDown() = resetSingletons()

    // The reminder screen shows over the lock screen.
    private fun reminderScreen() = shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true).let { Robolectric.buildActivity(
        WaterReminderActivity::class.java,
        FlutterActivity.CachedEngineIntentBuilder(WaterReminderActivity::class.java, "waterReminderEngine").build(app)
            .putExtra("key_title", "Drink").putExtra("key_body", "Now")
    ).setup() }

    /**
     * Each call removes the activity it returns from the queue, so a later null means nothing new
     * was started.
     */
    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Idles 3 seconds after the unlock broadcast so that work the receiver posts with a delay also
     * runs.
     */
    private fun unlock() {
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * The posted reminder is cancelled again. A later notification with the same id 1001 can then
     * only come from the header push.
     */
    private fun scheduleAndSendOneNotification() {
        main.dart.call(WATER, "scheduleWaterNotification", mapOf(
            "channelId" to "water", "id" to 1001, "buttonTitle" to "Record", "startTime" to 0, "endTime" to 24 * 3600, "interval" to 900))
        fire(alarms(1001).single())
        app.getSystemService(NotificationManager::class.java).cancel(1001)
    }

    @Test
    fun theReminderScreenRegistersItsPluginsAndCountsEachShowing() {
        // Two showings raise both shown counts to 2. The first-show event is logged once, not once
        // per showing.
        val screen = reminderScreen()
        val plugins = screen.get().flutterEngine!!.plugins
        listOf(ScreenPushPlugin::class.java, EnginePlugin::class.java, AdBridge::class.java, SingletonPlugin::class.java)
            .forEach { assertTrue(plugins.has(it)) }
        // With the remote flag on, the second showing preloads the app-open ad.
        RemoteConfig.getInstance().values["preload_appopen_chance"] = "true"
        reminderScreen()
        assertTrue(AppOpenAdManager.isReady(AppOpenAdManager.preloadAdUnitId))
        assertEquals(2, prefs().getScreenPushShownCount())
        assertEquals(2, prefs().getScreenNotificationShownCount())
        val events = AppsFlyerLib.getInstance().loggedEvents.map { it.name }
        assertEquals(1, events.count { it == "notification_screen_first_show" })
        assertTrue(Adjust.trackedEvents.map { it.eventToken }.containsAll(listOf("ADJUST_EVENT_TOKEN_2", "ADJUST_EVENT_TOKEN_3")))
    }

    @Test
    fun theWakeLockIsLetGoWhileTheReminderScreenIsOutOfSightAndTakenAgainOnItsReturn() {
        // The lock is taken only before the off hour: the local time here is made 10 o'clock.
        val zone = TimeZone.getDefault()
        // Sets an offset so that local time is 10 o'clock. At 03 UTC, (46 - 3) % 24 - 12 = 7,
        // giving 10:00. At 20 UTC it is 26 % 24 - 12 = -10, again 10:00. Offsets stay within
        // -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((46 - ZonedDateTime.now(ZoneOffset.UTC).hour) % 24 - 12)))
        try {
            val screen = reminderScreen()
            // The wake lock is held while the screen is visible and released on stop. Restarting
            // and resuming takes it again.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
            screen.pause().stop()
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
            screen.restart().resume()
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theImmersiveCardHidesTheSystemBars() {
        val plain = reminderScreen().get().window
        // A plain card keeps the system bars among the requested visible types. The "immersive"
        // card test value removes them and lays out into short-edge cutouts.
        assertTrue(plain.decorView.windowInsetsController!!.requestedVisibleTypes and android.view.WindowInsets.Type.systemBars() != 0)
        RemoteConfig.getInstance().values["screen_notification_card_test"] = "immersive"
        val window = reminderScreen().get().window
        assertEquals(0, window.decorView.windowInsetsController!!.requestedVisibleTypes and android.view.WindowInsets.Type.systemBars())
        assertEquals(android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun theReminderScreenClosesWithoutItsCachedEngine() {
        // With no cached engine, the reminder screen finishes as soon as it is set up.
        FlutterEngineCache.getInstance().put("waterReminderEngine", null)
        assertTrue(reminderScreen().get().isFinishing)
    }

    @Test
    fun screenPushQueriesAnswerFromTheStoredValues() {
        // The water amounts are stored through the main engine and read back through the reminder
        // engine's screen-push channel.
        main.dart.call(SHORTCUT, "setWaterEnergy", mapOf("current" to 500, "budget" to 2000))
        val dart = reminderScreen().dart
        assertEquals("Drink", dart.call(SCREEN_PUSH, "getReminderTitle").value)
        assertEquals("Now", dart.call(SCREEN_PUSH, "getReminderBody").value)
        assertEquals(2000, dart.call(SCREEN_PUSH, "getBudgetWater").value)
        assertEquals(500, dart.call(SCREEN_PUSH, "getCurrentWater").value)
        assertEquals(true, dart.call(SCREEN_PUSH, "isFeatureLimitedUser").value)
        assertEquals(false, dart.call(SCREEN_PUSH, "isVip").value)

        val tests = app.resources.getStringArray(R.array.water_push_titles_test)
        // Test titles are handed out in array order and wrap to the first one after the last, so
        // size + 1 calls end on tests[0].
        assertEquals((tests.toList() + tests[0]), List(tests.size + 1) { dart.call(SCREEN_PUSH, "getTestReminderTitle").value })
        val celebrity = app.resources.getStringArray(R.array.celebrity_push_bodies)
        // An index equal to the array size wraps to 0, so the first celebrity body is returned
        // with index 0.
        prefs().setCelebrityPushBodyIndex(celebrity.size)
        assertEquals(mapOf("index" to 0, "title" to celebrity[0]), dart.call(SCREEN_PUSH, "getCelebrityPushTitle").value)

        dart.call(SCREEN_PUSH, "setIntValueToSp", mapOf("key" to "k", "value" to 7))
        assertEquals(7, dart.call(SCREEN_PUSH, "getIntValueFromSp", mapOf("key" to "k")).value)
        // Without a key, the answer is 0 even though a defaultValue of 5 is passed.
        assertEquals(0, dart.call(SCREEN_PUSH, "getIntValueFromSp", mapOf("defaultValue" to 5)).value)
    }

    @Test
    fun lowClickRateFollowsTheRemoteThreshold() {
        val dart = reminderScreen().dart
        // After 21 showings and no clicks, the rate is not low under the default threshold. A
        // remote threshold of "5" makes it low, and two clicks lift it out again.
        repeat(21) { prefs().incrementScreenNotificationShownCount() }
        assertEquals(false, dart.call(SCREEN_PUSH, "isLowClickRate").value)
        RemoteConfig.getInstance().values["notification_screen_underrate_changed"] = "5"
        assertEquals(true, dart.call(SCREEN_PUSH, "isLowClickRate").value)
        repeat(2) { prefs().incrementScreenNotificationClickCount() }
        assertEquals(false, dart.call(SCREEN_PUSH, "isLowClickRate").value)
    }

    @Test
    fun eachJumpStartsMainActivityWithItsActionAndCloses() {
        // Each jump starts MainActivity with its own water_reminder_action and finishes the
        // screen. jumpToTest maps to the celebrity page and jumpToPage passes its action through.
        for ((method, args, action) in listOf(
            Triple("jumpToReminderSetting", null, "jumpToReminderSetting"),
            Triple("jumpToHome", null, "jumpToHome"),
            Triple("jumpToTest", mapOf("index" to 2), "jumpToCelebrityPage"),
            Triple("jumpToPage", mapOf("action" to "jumpToWeight"), "jumpToWeight"),
        )) {
            val screen = reminderScreen()
            screen.dart.call(SCREEN_PUSH, method, args)
            val started = startedActivity()!!
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals(action, started.getStringExtra("water_reminder_action"))
            assertTrue(screen.get().isFinishing)
        }
        // All four jumps count as clicks. closeActivity starts nothing and leaves the count at 4.
        assertEquals(4, prefs().getScreenNotificationClickCount())

        val screen = reminderScreen()
        screen.dart.call(SCREEN_PUSH, "closeActivity")
        assertTrue(screen.get().isFinishing)
        assertNull(startedActivity())
        assertEquals(4, prefs().getScreenNotificationClickCount())
    }

    @Test
    fun aMissedScreenChanceLeadsToOneHeaderPushOnUnlock() {
        // With the failed-listen flag on and the main activity in the background, an unlock after
        // a sent reminder posts a header push under id 1001. Its body matches its title by index.
        RemoteConfig.getInstance().values["screen_push_failed_listen_enabled"] = "true"
        scheduleAndSendOneNotification()
        main.pause().stop()
        unlock()
        val pushed = notification(1001)!!
        assertEquals(bodies[titles.indexOf(pushed.title)], pushed.extras.getCharSequence("android.text").toString())

        // After the push is cancelled, a second unlock posts nothing, so only one header push
        // follows a missed chance.
        app.getSystemService(NotificationManager::class.java).cancel(1001)
        unlock()
        assertNull(notification(1001))
    }

    @Test
    fun noHeaderPushWhenSwitchedOffInTheForegroundOrWithoutPermission() {
        // No push is posted with the flag off, or with the flag on while the main activity is in
        // the foreground. None is posted in the background either once notifications are disabled.
        scheduleAndSendOneNotification()
        unlock()
        assertNull(notification(1001))

        RemoteConfig.getInstance().values["screen_push_failed_listen_enabled"] = "true"
        unlock()
        assertNull(notification(1001))

        main.pause().stop()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        unlock()
        assertNull(notification(1001))
    }

    @Test
    fun onlyUnfinishedAssessmentsArePushed() {
        // The finished assessment "a1" is left out. A list that is not JSON yields no assessments
        // at all.
        main.dart.call(WATER, "setAssessmentList", mapOf("assessmentList" to """[{"id":"a1","title":"T1","body":"B1"},{"id":"a2","title":"T2","body":"B2"}]"""))
        main.dart.call(WATER, "setAssessmentFinished", mapOf("id" to "a1"))
        assertEquals(listOf("a2"), HeaderPushScheduler.getUnshownAssessments(app).map { it.id })
        main.dart.call(WATER, "setAssessmentList", mapOf("assessmentList" to "not json"))
        assertTrue(HeaderPushScheduler.getUnshownAssessments(app).isEmpty())
    }

    /**
     * Prepares the celebrity push, moves the main activity to the background and unlocks. It
     * returns whatever activity the unlock started, or null.
     */
    private fun unlockForAlert(): Intent? {
        main.dart.call(WATER, "initCelebrityPush")
        main.pause().stop()
        unlock()
        return startedActivity()
    }

    @Test
    fun theUnlockPushShowsTheAlertWithTheMessageHintAndAd() {
        main.dart.call(SHORTCUT, "setWaterEnergy", mapOf("current" to 500, "budget" to 2000))
        // With 500 of 2000 drunk, the unlock starts WaterAlertActivity. Its title and body are a
        // matching pair, and its hint contains a four-digit number.
        val intent = unlockForAlert()!!
        assertEquals(WaterAlertActivity::class.java.name, intent.component!!.className)
        val alert = Robolectric.buildActivity(WaterAlertActivity::class.java, intent).setup()
        val root = alert.get().window.decorView
        val title = root.findViewById<android.widget.TextView>(R.id.title_text).text.toString()
        assertEquals(bodies[titles.indexOf(title)], root.findViewById<android.widget.TextView>(R.id.body_text).text.toString())
        assertTrue(root.findViewById<android.widget.TextView>(R.id.hint_text).text.contains(Regex("\\d{4}")))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ad_container).visibility)
        assertTrue("ADJUST_EVENT_TOKEN_9" in Adjust.trackedEvents.map { it.eventToken })
        assertTrue("ad_dialog_native_show" in AppsFlyerLib.getInstance().loggedEvents.map { it.name })

        // The go button opens home and finishes the alert. A second unlock then starts nothing, so
        // the alert appears once.
        root.findViewById<View>(R.id.go_button).performClick()
        assertEquals("jumpToHome", startedActivity()!!.getStringExtra("water_reminder_action"))
        assertTrue(alert.get().isFinishing)
        assertNull(unlockForAlert())
    }

    @Test
    fun theAlertButtonsAndTheVipUserGetNoAd() {
        // A VIP user gets the alert with its ad container hidden. Remind-later leads to the
        // reminder settings.
        main.dart.call(WATER, "setVip", mapOf("isVip" to true))
        val alert = Robolectric.buildActivity(WaterAlertActivity::class.java, unlockForAlert()!!).setup()
        val root = alert.get().window.decorView
        assertEquals(View.GONE, root.findViewById<View>(R.id.ad_container).visibility)
        root.findViewById<View>(R.id.remind_later_button).performClick()
        assertEquals("jumpToReminderSetting", startedActivity()!!.getStringExtra("water_reminder_action"))

        // An alert built from a bare intent finishes on close without starting any activity.
        val closing = Robolectric.buildActivity(WaterAlertActivity::class.java, Intent(app, WaterAlertActivity::class.java)).setup()
        closing.get().window.decorView.findViewById<View>(R.id.close_button).performClick()
        assertTrue(closing.get().isFinishing)
        assertNull(startedActivity())
    }

    @Test
    fun noUnlockPushOverBudgetOrWithoutPermission() {
        // Reaching the budget, 2000 of 2000, suppresses the alert. Below budget, the alert is
        // still suppressed when notifications are disabled.
        main.dart.call(SHORTCUT, "setWaterEnergy", mapOf("current" to 2000, "budget" to 2000))
        assertNull(unlockForAlert())
        main.dart.call(SHORTCUT, "setWaterEnergy", mapOf("current" to 0, "budget" to 2000))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertNull(unlockForAlert())
    }
}

/*
 * Exercises the shortcut plugin through SHORTCUT and WATER channel calls and checks the
 * notifications it keeps posted: id 3 for the newer water style, id 2 for the older water style
 * and id 1 for the meal and energy layout. Notifications are inflated from their RemoteViews so
 * that text, progress and visibility can be read as shown. Stopped services are drained from
 * Robolectric's queue to see which style was shut down. Badge alarms, tapped entries, and boot or
 * refresh broadcasts cover the path from stored prefs to the posted notification and back to Dart.
 */
package net.obnolin.water_app.shortcut

import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R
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
import net.obnolin.water_app.runHost
import net.obnolin.water_app.startMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutJobsTest {
    private val main = startMain()
    private val dart = main.dart

    @After
    fun tearDown() = resetSingletons()

    /** The notification's views as the status bar shows them. */
    private fun views(id: Int): View = notification(id)!!.contentView.apply(app, FrameLayout(app))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Drains Robolectric's queue of stopped services until it is empty; calling it once beforehand
     * clears older stops, so the next call sees only new ones.
     */
    private fun stoppedServices(): List<String> =
        generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.shortClassName }.toList()

    @Test
    fun theQuickAddNotificationShowsTodaysWaterInTheChosenStyle() {
        dart.call(WATER, "setFluidUnit", mapOf("unit" to "oz"))
        dart.call(SHORTCUT, "setEnabled", mapOf("enabled" to true))
        dart.call(SHORTCUT, "setWaterEnergy", mapOf("current" to 750, "budget" to 2000))
        // The newer style splits current and budget across two views and shows the chosen oz unit;
        // the progress bar holds the raw 750.
        val new = views(3)
        assertEquals("750", new.text(R.id.remaining_text_left))
        assertEquals("/2000 oz", new.text(R.id.remaining_text))
        assertEquals(750, new.findViewById<ProgressBar>(R.id.remaining_progress).progress)

        dart.call(SHORTCUT, "setWaterRecent", mapOf("first" to "250 ml", "second" to "330 ml", "third" to "1 l",
            "firstIcon" to "juice", "secondIcon" to "tea", "thirdIcon" to "water"))
        stoppedServices()
        // Switching the toggle style off stops the newer service and posts the older layout under
        // id 2.
        dart.call(SHORTCUT, "setWaterToggleStyle", mapOf("enabled" to false))
        assertTrue(".shortcut.ShortcutWaterServiceNew" in stoppedServices())
        val old = views(2)
        assertEquals("750/2000", old.text(R.id.remaining_text))
        // The three recent drinks fill the breakfast, lunch and dinner text views, in that order.
        assertEquals(listOf("250 ml", "330 ml", "1 l"), listOf(R.id.breakfast_text, R.id.lunch_text, R.id.dinner_text).map { old.text(it) })
        assertEquals(R.drawable.home_popup_add_ic_juice, ShortcutWaterService().drinkIconRes("juice"))
        assertEquals(R.drawable.toggle_ic_water_3, ShortcutWaterService().drinkIconRes("water"))

        dart.call(SHORTCUT, "setEnabled", mapOf("enabled" to false))
        assertEquals(false, dart.call(SHORTCUT, "isEnabled").value)
        // Disabling stops both water services.
        assertTrue(stoppedServices().containsAll(listOf(".shortcut.ShortcutWaterServiceNew", ".shortcut.ShortcutWaterService")))
    }

    @Test
    fun yesterdaysWaterIsZeroedAndAMissingArgumentIsAnError() {
        prefs().saveWater(750, 2000)
        // A last update date in the past makes refreshService reset today's amount to 0.
        prefs().setLastUpdateCurrentWaterDate("2000-01-01")
        ShortcutPlugin.getInstance(app).refreshService()
        assertEquals(0, prefs().waterCurrent)
        // A missing enabled argument, or current without budget, returns error.
        assertEquals("error", dart.call(SHORTCUT, "setEnabled").errorCode)
        assertEquals("error", dart.call(SHORTCUT, "setWaterEnergy", mapOf("current" to 1)).errorCode)
    }

    @Test
    fun theMealNotificationShowsBadgesAndTheEnergyBarWhileTheCalorieToggleIsOn() {
        dart.call(SHORTCUT, "setShortcutBadgeEnabled", mapOf("index" to 2, "enabled" to true))
        // A badge alone posts nothing while the calorie toggle is off.
        assertNull(notification(1))
        dart.call(SHORTCUT, "setCalorieToggleEnabled", mapOf("enabled" to true))
        val views = views(1)
        val badges = listOf(R.id.breakfast_badge, R.id.lunch_badge, R.id.dinner_badge, R.id.snack_badge, R.id.exercise_badge)
        // Badge index 2 is the third view, dinner, which turns visible and tints dinner_text with
        // the warning color.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE), badges.map { views.findViewById<View>(it).visibility })
        assertEquals(app.getColor(R.color.notification_title_warn), views.findViewById<TextView>(R.id.dinner_text).currentTextColor)
        assertEquals(View.VISIBLE, views.findViewById<View>(R.id.remaining_progress).visibility)

        // Current above budget, 2100 of 2000, swaps the normal bar for the full bar.
        dart.call(SHORTCUT, "setEnergy", mapOf("current" to 2100, "budget" to 2000))
        assertEquals(View.VISIBLE, views(1).findViewById<View>(R.id.remaining_progress_full).visibility)
        assertEquals(View.GONE, views(1).findViewById<View>(R.id.remaining_progress).visibility)
        // Style 1 switches the warning color to its dark variant.
        dart.call(SHORTCUT, "setStyle", mapOf("style" to 1))
        assertEquals(app.getColor(R.color.notification_title_warn_dark), views(1).findViewById<TextView>(R.id.dinner_text).currentTextColor)

        stoppedServices()
        dart.call(SHORTCUT, "setCalorieToggleEnabled", mapOf("enabled" to false))
        assertTrue(".shortcut.ShortcutService" in stoppedServices())
    }

    @Test
    fun aBadgeAlarmInThePastGoesToTheNextDayAndTurnsItsBadgeOn() {
        dart.call(SHORTCUT, "setCalorieToggleEnabled", mapOf("enabled" to true))
        val past = System.currentTimeMillis() - 3_600_000
        dart.call(SHORTCUT, "scheduleShortcutBadge", mapOf("index" to 1, "enabled" to true, "time" to past))
        // Index 1 is armed under request code 11, and a time one hour past moves forward exactly
        // 24 hours.
        val alarm = alarms(11).single()
        assertEquals(past + 24 * 3_600_000, alarm.triggerAtTime)
        fire(alarm)
        assertTrue(prefs().isBadgeEnabled(1))
        // Firing turns badge 1 on, and the rebuilt notification shows the lunch badge.
        assertEquals(View.VISIBLE, views(1).findViewById<View>(R.id.lunch_badge).visibility)
    }

    @Test
    fun aTappedEntryReachesDartAndClearsItsBadge() {
        dart.call(SHORTCUT, "setCalorieToggleEnabled", mapOf("enabled" to true))
        dart.call(SHORTCUT, "setShortcutBadgeEnabled", mapOf("index" to 1, "enabled" to true))
        // The lunch entry's PendingIntent uses request code 11, the same as its badge alarm; its
        // saved intent is what a tap would launch.
        val entry = PendingIntent.getActivity(app, 11, Intent(app, MainActivity::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        val tapped = shadowOf(entry).savedIntent
        val launched = startMain(tapped)
        // Launching from the entry gives add_lunch to Dart and clears badge 1.
        assertEquals("add_lunch", launched.dart.call(SHORTCUT, "getShortcutAction").value)
        assertTrue(!prefs().isBadgeEnabled(1))

        launched.newIntent(Intent(tapped).putExtra("shortcut_action", "view_energy"))
        // An action arriving on a running activity is also pushed to Dart once, with the name as
        // its only argument.
        assertEquals(mapOf("name" to "view_energy"), launched.dart.invokedOnDart(SHORTCUT).single().arguments)
        assertEquals("view_energy", launched.dart.call(SHORTCUT, "getShortcutAction").value)
        dart.call(SHORTCUT, "setShortcutBadgeEnabled", mapOf("index" to 2, "enabled" to true))
        // The dinner entry, request code 12, clears badge 2 the same way.
        launched.newIntent(shadowOf(PendingIntent.getActivity(app, 12, Intent(app, MainActivity::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)).savedIntent)
        assertTrue(!prefs().isBadgeEnabled(2))

        // A relaunch from recents carries the old extras but must not replay the action.
        val fromHistory = startMain(Intent(tapped).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertNull(fromHistory.dart.call(SHORTCUT, "getShortcutAction").value)
    }

    @Test
    fun bootAndRefreshBroadcastsRestartTheNotifications() {
        prefs().setCalorieToggleEnabled(true)
        // With the calorie toggle on, a boot broadcast brings back notification 1.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        runHost()
        assertTrue(notification(1) != null)
        // Cancelling everything first means the next check only passes if the refresh broadcast
        // posts id 3 anew.
        app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        app.sendBroadcast(Intent(app, ShortcutReceiver::class.java).putExtra("refresh_water_new", true))
        runHost()
        assertTrue(notification(3) != null)
    }
}

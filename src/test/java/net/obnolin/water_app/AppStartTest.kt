/*
 * Starts the app from its manifest under Robolectric. It then checks that the main engine answers
 * on the water reminder and shortcut channels, has the ad plugin, and that the reminder engine is
 * cached.
 */
package net.obnolin.water_app

import app.ads.AdBridge
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun tearDown() = resetSingletons()

    @Test
    fun theAppStartsWithItsPluginsAnsweringOnTheMainEngine() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApp)
        // Building MainActivity through setup runs its lifecycle to resumed, so the app counts as
        // in the foreground.
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        val dart = engine.dartExecutor
        // With nothing scheduled, the next weight notification time is 0.
        assertEquals(0L, dart.invokeFromDart("net.obnolin/water_reminder", "getNextWeightNotificationTime").value)
        assertEquals(true, dart.invokeFromDart("net.obnolin/notification_shortcut", "isEnabled").value)
        assertTrue(engine.plugins.has(AdBridge::class.java))
        assertNotNull(FlutterEngineCache.getInstance().get("waterReminderEngine"))
        assertTrue(MainApp.getInstance().isInForeground)
    }
}

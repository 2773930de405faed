/*
 * Adds the reminder, shortcut and ad plugins to each engine this activity configures.
 */
package net.obnolin.water_app

import app.ads.AdBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import net.obnolin.water_app.reminder.WaterReminderPlugin
import net.obnolin.water_app.shortcut.ShortcutPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Skipping a class the engine already holds avoids adding a second instance.
        if (!flutterEngine.plugins.has(WaterReminderPlugin::class.java)) {
            flutterEngine.plugins.add(WaterReminderPlugin.getInstance(this))
        }
        if (!flutterEngine.plugins.has(ShortcutPlugin::class.java)) {
            flutterEngine.plugins.add(ShortcutPlugin.getInstance(this))
        }
        if (!flutterEngine.plugins.has(AdBridge::class.java)) {
            // A new bridge for each engine, so each engine's channel joins `AdBridge.channels`.
            flutterEngine.plugins.add(AdBridge())
        }
    }
}

/*
 * Routes broadcasts that should update the shortcut notifications: boot and app-update actions, a
 * water refresh request, and per-badge alarms from ShortcutService.scheduleAlarms, which carry
 * only an "index" extra. Each branch ends in a call on ShortcutPlugin; the badge branch first
 * stores that badge as enabled.
 */
package net.obnolin.water_app.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import app.prefs.NotificationShortcutPrefs

class ShortcutReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("ShortcutReceiver", "onReceive: ${intent?.action} index ${intent?.hasExtra("index")}")
        if (context == null) return

        val plugin = ShortcutPlugin.getInstance(context)
        val prefs = NotificationShortcutPrefs.getInstance(context)

        // Branches are tested top to bottom, so a boot action wins even if the intent also carries
        // extras.
        when {
            intent?.action in bootActions -> {
                plugin.onDataChanged()
            }

            intent?.hasExtra("refresh_water_new") == true -> {
                Log.d("ShortcutReceiver", "onReceive: ${intent.getBooleanExtra("refresh_water_new", false)}")
                plugin.refreshService()
            }

            intent?.hasExtra("index") == true -> {
                // Alarm for a badge went off: enable that badge and refresh
                val index = intent.getIntExtra("index", -1)
                // The index is the badge position in ShortcutService.badgeIds, as put into the
                // alarm intent.
                prefs.setBadgeEnabled(index, true)
                plugin.onDataChanged()
            }

            else -> {
                plugin.onDataChanged()
            }
        }
    }

    /**
     * Standard boot-completed and package-replaced actions plus two vendor quick-boot actions.
     */
    val bootActions = listOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        "android.intent.action.QUICKBOOT_POWERON",
        "com.htc.intent.action.QUICKBOOT_POWERON"
    )
}

/*
 * Logs a named event with no values through AttributionStore, using the app instance as context.
 */
package app.prefs

import net.obnolin.water_app.MainApp

object AnalyticsTracker {

    fun trackEvent(eventName: String) {
        AttributionStore.logEvent(MainApp.getInstance(), eventName, null)
    }
}

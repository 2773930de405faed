/*
 * Maps app event names to Adjust event tokens and sends them through the Adjust SDK, and reports
 * whether a network value other than the default has been stored.
 */
package app.prefs

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustEventTracker {

    /**
     * Names missing from this map are dropped by trackEvent rather than sent.
     */
    private val eventTokens: Map<String, String> = mapOf(
        "notification_chance_facebook" to "ADJUST_EVENT_TOKEN_1",
        "notification_screen_first_show" to "ADJUST_EVENT_TOKEN_2",
        "notification_screen_show" to "ADJUST_EVENT_TOKEN_3",
        "notification_screen_chance" to "ADJUST_EVENT_TOKEN_4",
        "notification_chance_organic" to "ADJUST_EVENT_TOKEN_5",
        "notification_chance_others" to "ADJUST_EVENT_TOKEN_6",
        "notification_chance_googleads" to "ADJUST_EVENT_TOKEN_7",
        "notification_chance_ttads" to "ADJUST_EVENT_TOKEN_8",
        "ad_dialog_native_revenue" to "ADJUST_EVENT_TOKEN_9"
    )

    fun trackEvent(eventName: String) {
        val eventToken = eventTokens[eventName]
        // A null token covers unknown names; an empty token is skipped as well.
        if (!eventToken.isNullOrEmpty()) {
            val adjustEvent = AdjustEvent(eventToken)
            Adjust.trackEvent(adjustEvent)
        }
    }

    fun isAttributed(context: Context): Boolean {
        val adjustNetwork = AttributionStore.getAdjustNetwork(context)
        // getAdjustNetwork returns "NA" when nothing was saved, so true means a stored network
        // other than "NA".
        return adjustNetwork != "NA"
    }
}

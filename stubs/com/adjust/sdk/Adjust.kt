// Stand-in for the Adjust SDK (its attribution server can't be had here): it keeps the events it
// is given, in order, as the server would receive them.
package com.adjust.sdk

class AdjustEvent(val eventToken: String)

object Adjust {
    val trackedEvents = ArrayList<AdjustEvent>()

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        trackedEvents.add(event)
    }
}

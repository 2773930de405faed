// Stand-in for the AppsFlyer SDK (its attribution server can't be had here): it keeps the events
// it is given, in order, as the server would receive them.
package com.appsflyer

import android.content.Context

class AppsFlyerLib private constructor() {
    class Event(val name: String, val values: Map<String, Any>?)

    val loggedEvents = ArrayList<Event>()

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        loggedEvents.add(Event(eventName, eventValues))
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}

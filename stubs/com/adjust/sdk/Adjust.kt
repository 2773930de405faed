// Stand-in for the Adjust SDK (its attribution server can't be had here): it keeps the events it
// is given, in order, as the server would receive them. It never attributes by itself: only a
// test's own call to changeAttribution hands an attribution to the listener of the started config.
package com.adjust.sdk

import android.content.Context

class AdjustEvent(val eventToken: String)

class AdjustAttribution {
    var trackerToken: String? = null
    var trackerName: String? = null
    var network: String? = null
    var campaign: String? = null
    var adgroup: String? = null
    var creative: String? = null
    var fbInstallReferrer: String? = null
}

fun interface OnAttributionChangedListener {
    fun onAttributionChanged(attribution: AdjustAttribution)
}

@Suppress("UNUSED_PARAMETER")
class AdjustConfig(context: Context, appToken: String, environment: String) {
    internal var listener: OnAttributionChangedListener? = null

    fun setOnAttributionChangedListener(listener: OnAttributionChangedListener) {
        this.listener = listener
    }

    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

object Adjust {
    val trackedEvents = ArrayList<AdjustEvent>()
    private var config: AdjustConfig? = null

    @JvmStatic
    fun initSdk(config: AdjustConfig) {
        this.config = config
    }

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        trackedEvents.add(event)
    }

    /** Not Adjust's API: a test's own call, as the attribution server's answer would arrive. */
    fun changeAttribution(attribution: AdjustAttribution) {
        config?.listener?.onAttributionChanged(attribution)
    }
}

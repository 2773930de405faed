// Stand-in for AppLovin's SDK entry points (the ad service can't be had here).
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {
    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

object AppLovinSdkUtils {
    /** [dp] times the display density, in whole pixels. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
}

// Stand-in for AppLovin MAX's app-open and interstitial ads (the ad service can't be had here).
// An ad is ready from its load until shown; showing reports displayed, revenue paid and hidden.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxTestLoads
import com.applovin.sdk.AppLovinSdk

open class MaxFullscreenAd internal constructor(val adUnitId: String, private val format: MaxAdFormat) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null

    val isReady: Boolean
        get() = loadedAd != null

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        // Answers within this call; the real SDK loads asynchronously.
        when (val answer = MaxTestLoads.load(adUnitId, format)) {
            is MaxError -> listener?.onAdLoadFailed(adUnitId, answer)
            else -> {
                loadedAd = answer as MaxAd
                listener?.onAdLoaded(answer)
            }
        }
    }

    fun showAd() {
        val ad = loadedAd ?: return
        loadedAd = null
        // Fires displayed, revenue and hidden at once; the real SDK reports hidden only when the
        // user closes the ad.
        listener?.onAdDisplayed(ad)
        revenueListener?.onAdRevenuePaid(ad)
        listener?.onAdHidden(ad)
    }
}

class MaxAppOpenAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, MaxAdFormat.APP_OPEN)

class MaxInterstitialAd(adUnitId: String, sdk: AppLovinSdk, activity: Activity) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL)

// Stand-in for AppLovin MAX's ad types (the ad service can't be had here): an ad, its format, an
// error, and the listeners that the ad managers implement.
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
    val format: MaxAdFormat
    val networkName: String
    val networkPlacement: String
    val revenue: Double
    val revenuePrecision: String
    val dspName: String?
    val dspId: String?
}

class MaxAdFormat private constructor(val label: String) {
    companion object {
        @JvmField val APP_OPEN = MaxAdFormat("APP_OPEN")
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER")
        @JvmField val NATIVE = MaxAdFormat("NATIVE")
    }
}

class MaxError(val code: Int, val message: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

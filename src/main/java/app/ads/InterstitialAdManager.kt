/*
 * Runs interstitial ads for three ad unit IDs through AppLovin MAX. Each MaxInterstitialAd is tied
 * to the activity that AdBridge.activity held when the ad was created, and is rebuilt once that
 * activity is destroyed. Loads record each unit's revenue for findBestAd, which picks the
 * highest-revenue ready unit or else the first ready unit in list order. Failed loads retry per
 * unit with exponential backoff on the main looper, and a successful load or startLoad resets the
 * count. Every callback forwards the ad's details and the last chance value through AdBridge.send.
 */
package app.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk

import net.obnolin.water_app.MainApp

import kotlin.math.pow

object InterstitialAdManager : MaxAdListener, MaxAdRevenueListener {
    val adUnitIds = listOf("YOUR_INTERSTITIAL_AD_UNIT_ID_1", "YOUR_INTERSTITIAL_AD_UNIT_ID_2", "YOUR_INTERSTITIAL_AD_UNIT_ID_3")
    val adsByUnitId = HashMap<String, MaxInterstitialAd>(4)
    /// Last revenue per ad unit ID.
    val revenueByUnitId = HashMap<String, Double>(4)
    /**
     * Consecutive load failures for each unit. A missing entry counts as zero.
     */
    var retryCounts = HashMap<String, Int>(4)
    /// The activity each cached ad was created with.
    private val activityByUnitId = HashMap<String, Activity>(4)

    fun getOrCreateAd(adUnitId: String): MaxInterstitialAd? {
        var ad = adsByUnitId[adUnitId]
        val activity = AdBridge.activity
        // With no activity and nothing cached, this returns null. A cached ad keeps the activity
        // it was created with until that activity is destroyed; then it is made anew.
        if (activityByUnitId[adUnitId]?.isDestroyed == true) {
            ad = null
        }
        if (ad == null && activity != null) {
            ad = MaxInterstitialAd(adUnitId, AppLovinSdk.getInstance(MainApp.context), activity)
            ad.setListener(this)
            ad.setRevenueListener(this)
            adsByUnitId[adUnitId] = ad
            activityByUnitId[adUnitId] = activity
        }
        return ad
    }

    /// Returns the ready ad with the highest cached revenue, else the first ready ad unit in order, or null.
    fun findBestAd(): MaxInterstitialAd? {
        // Example: with revenues {ID_2: 0.04, ID_1: 0.01}, if ID_2 is not ready the search falls
        // back to order and returns ID_1 if it is ready. The isReady calls there may create ads
        // for IDs not cached yet.
        val bestRevenueEntry = revenueByUnitId.entries.maxByOrNull { it.value }
        val candidates = if (bestRevenueEntry != null) {
            adsByUnitId.values.filter { it.isReady && it.adUnitId == bestRevenueEntry.key }
        } else {
            emptyList()
        }

        // No ready ad with the highest cached revenue: fall back to the first ready ad unit
        if (candidates.isEmpty()) {
            val readyId = adUnitIds.firstOrNull { isReady(it) }
            return if (readyId != null) getOrCreateAd(readyId) else null
        }
        // Otherwise, return the ready ad with the highest cached revenue
        return candidates.firstOrNull()
    }

    /// The ad unit ID of the ad to actually display (the one with highest cached revenue).
    fun currentAdUnitId(): String? = findBestAd()?.adUnitId

    /**
     * Resetting the count first means the next failure waits the shortest delay, 2 s.
     */
    fun startLoad(adUnitId: String) {
        retryCounts[adUnitId] = 0
        val ad = getOrCreateAd(adUnitId)
        if (ad != null && !ad.isReady) {
            log("InterstitialAd start load: $adUnitId")
            ad.loadAd()
        } else {
            log("InterstitialAd is already loaded")
        }
    }

    /**
     * Unlike the app-open retry, no flag gates this. With no activity it returns without loading,
     * so no further failure callback arrives and the retries for that unit stop.
     */
    private fun retryLoad(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId) ?: return
        if (!ad.isReady) {
            log("InterstitialAd retry load: $adUnitId")
            ad.loadAd()
        }
    }

    var chance = "other"

    /**
     * The unit's revenue is cleared even when no ad exists, so findBestAd stops preferring it.
     */
    fun show(adUnitId: String, chance: String) {
        this.chance = chance
        val ad = getOrCreateAd(adUnitId)
        revenueByUnitId.remove(adUnitId)
        ad?.showAd()
    }

    /**
     * False whenever no ad can be created, for example when no activity is available.
     */
    fun isReady(adUnitId: String): Boolean = getOrCreateAd(adUnitId)?.isReady ?: false

    /**
     * The top-level adUnitId and error entries are added only when passed. In the callbacks below,
     * only onAdDisplayFailed passes them.
     */
    fun buildEventParams(ad: MaxAd, adUnitId: String? = null, error: MaxError? = null): Map<String, Any?> {
        val params = linkedMapOf<String, Any?>()
        val adMap = linkedMapOf<String, Any?>()
        adMap["adUnitId"] = ad.adUnitId
        adMap["format"] = ad.format.label.lowercase()
        adMap["networkName"] = ad.networkName
        adMap["networkPlacement"] = ad.networkPlacement
        adMap["revenue"] = ad.revenue
        adMap["revenuePrecision"] = ad.revenuePrecision
        adMap["dspName"] = ad.dspName ?: ""
        adMap["dspId"] = ad.dspId ?: ""
        params["ad"] = adMap
        if (adUnitId != null) {
            params["adUnitId"] = adUnitId
        }
        if (error != null) {
            val errMap = linkedMapOf<String, Any?>()
            errMap["code"] = error.code
            errMap["domain"] = "MaxError"
            errMap["message"] = error.message
            params["error"] = errMap
        }
        params["chance"] = chance
        return params
    }

    override fun onAdClicked(ad: MaxAd) {
        log("InterstitialAd onAdClicked: ${ad.adUnitId}")
        AdBridge.send("onInterstitialAdClicked", buildEventParams(ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AdBridge.send("onInterstitialAdDisplayFailed", buildEventParams(ad, ad.adUnitId, error))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        log("InterstitialAd onAdDisplayed: ${ad.adUnitId}")
        AdBridge.send("onInterstitialAdDisplayed", buildEventParams(ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        log("InterstitialAd onAdClosed: ${ad.adUnitId}")
        AdBridge.send("onInterstitialAdClosed", buildEventParams(ad))
    }

    /**
     * There is no retry cap here. The delay is 2^min(count, 6) seconds: count 1 waits 2 s, 3 waits
     * 8 s, 6 or more waits 64 s.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        log("InterstitialAd onAdLoadFailed: $adUnitId")
        val retryCount = (retryCounts[adUnitId] ?: 0) + 1
        retryCounts[adUnitId] = retryCount
        val interval = (2.0.pow(minOf(retryCount, 6))).toInt()
        Handler(Looper.getMainLooper()).postDelayed({
            retryLoad(adUnitId)
        }, interval * 1000L)
    }

    override fun onAdLoaded(ad: MaxAd) {
        // A null ad unit ID skips both the reset and the revenue record.
        ad.adUnitId?.let {
            retryCounts[it] = 0
            revenueByUnitId[it] = ad.revenue
        }
        log("InterstitialAd onAdLoaded: ${ad.adUnitId}, price: ${ad.revenue}")
        val params = buildEventParams(ad)
        AdBridge.send("onInterstitialAdLoaded", params)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        log("InterstitialAd onAdRevenuePaid :${ad.revenue} USD")
        AdBridge.send("onInterstitialAdRevenuePaid", buildEventParams(ad))
    }

    fun log(message: String) {}
}

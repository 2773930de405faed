/*
 * Runs app-open ads through AppLovin MAX. One MaxAppOpenAd per ad unit ID is created lazily and
 * cached, with this object as its load, display and revenue listener. Each successful load records
 * that unit's revenue, and findBestAd uses these records to pick which ready unit to show. preload
 * raises the preloading flag, which onAdLoadFailed needs before it schedules backoff retries on
 * the main looper. onAdLoaded or cancelRetry lowers it again, and the callbacks forward ad
 * details, plus the chance and isSession from the last show, through AdBridge.send.
 */
package app.ads

import android.os.Handler
import android.os.Looper

import config.RemoteConfig

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd

import app.prefs.AnalyticsTracker

import net.obnolin.water_app.MainApp

import kotlin.math.pow

object AppOpenAdManager : MaxAdListener, MaxAdRevenueListener {
    /**
     * Any exception while reading the remote flag counts as false. The two ID properties below
     * call this once, when the object is first initialized, so later config changes do not switch
     * the IDs.
     */
    fun usesInterFormat(): Boolean {
        return try { RemoteConfig.getInstance().getString("app_open_use_inter_format") == "true" }
        catch (e: Exception) { false }
    }

    val preloadAdUnitId = if (usesInterFormat()) "YOUR_INTER_FORMAT_PRELOAD_AD_UNIT_ID" else "YOUR_APP_OPEN_PRELOAD_AD_UNIT_ID"
    val fallbackAdUnitId = if (usesInterFormat()) "YOUR_INTER_FORMAT_FALLBACK_AD_UNIT_ID" else "YOUR_APP_OPEN_FALLBACK_AD_UNIT_ID"
    /// Ad unit IDs checked in order when no ready ad has the highest cached revenue.
    val adUnitIds = listOf(preloadAdUnitId, fallbackAdUnitId)
    /**
     * Filled only by getOrCreateAd and never cleared here, so each ad unit keeps one ad instance
     * for the life of the process.
     */
    val adsByUnitId = HashMap<String, MaxAppOpenAd>(4)
    /// Last revenue per ad unit ID.
    val revenueByUnitId = HashMap<String, Double>(4)

    /**
     * The listeners are attached only when the ad is created, so each cached ad reports exactly
     * once to this object. isReady, show, startLoad and preload all go through here, so calling
     * any of them with a new ID creates an ad.
     */
    fun getOrCreateAd(adUnitId: String): MaxAppOpenAd {
        var ad = adsByUnitId[adUnitId]
        if (ad == null) {
            ad = MaxAppOpenAd(adUnitId, MainApp.context)
            ad.setListener(this)
            ad.setRevenueListener(this)
            adsByUnitId[adUnitId] = ad
        }
        return ad
    }

    /// Returns the ready ad with the highest cached revenue, else the first ready ad unit in order, or null.
    fun findBestAd(): MaxAppOpenAd? {
        // Example: with revenues {fallback: 0.05, preload: 0.02} and only the preload ad ready, no
        // candidate matches the fallback entry. The code then walks adUnitIds in order and returns
        // the preload ad. A ready unit with lower revenue is reached only through this fallback.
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

    /// The ad unit ID of the ad to actually display.
    fun currentAdUnitId(): String? = findBestAd()?.adUnitId

    fun startLoad(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId)
        if (!ad.isReady) {
            log("AppOpenAd start load: $adUnitId")
            ad.loadAd()
        } else {
            log("AppOpenAd is already loaded")
        }
    }

    /**
     * retryLoad and onAdLoadFailed check this flag, so retries happen only between preload and the
     * next load or cancelRetry.
     */
    var preloading = false
    var maxRetries = Int.MAX_VALUE
    /**
     * Counts consecutive failed loads of the preload unit. It also sets the backoff delay.
     */
    var retryCount = 0

    private fun retryLoad(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId)
        if (preloading && !ad.isReady) {
            log("AppOpenAd retry load: $adUnitId")
            ad.loadAd()
        }
    }

    fun cancelRetry() {
        log("cancelAppOpenRetry")
        retryCount = 0
        preloading = false
    }

    /**
     * preloading is set before the load check. A retry that is already pending then still goes
     * ahead, and when retryCount is above zero no second load is started alongside it.
     */
    fun preload(maxRetries: Int = Int.MAX_VALUE) {
        this.maxRetries = maxRetries
        preloading = true
        val adUnitId = preloadAdUnitId
        val ad = getOrCreateAd(adUnitId)
        if (!ad.isReady) {
            log("AppOpenAd start preload: $adUnitId")
            if (retryCount == 0) {
                ad.loadAd()
            }
        } else {
            log("AppOpenAd is already loaded")
        }
    }

    var chance = "other"
    var isSession = false

    /**
     * chance and isSession are stored for buildAdInfo in the callbacks that follow. Removing the
     * unit's revenue keeps findBestAd from preferring this unit until it loads again.
     */
    fun show(adUnitId: String, chance: String, isSession: Boolean) {
        this.chance = chance
        this.isSession = isSession
        val ad = getOrCreateAd(adUnitId)
        // Clear cached revenue for this ad unit before showing
        revenueByUnitId.remove(adUnitId)
        ad.showAd()
    }

    fun isReady(adUnitId: String): Boolean = getOrCreateAd(adUnitId).isReady

    fun buildAdInfo(ad: MaxAd): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        val adMap = linkedMapOf<String, Any?>()
        adMap["adUnitId"] = ad.adUnitId
        adMap["format"] = ad.format.label.lowercase()
        adMap["networkName"] = ad.networkName
        adMap["networkPlacement"] = ad.networkPlacement
        adMap["revenue"] = ad.revenue
        adMap["revenuePrecision"] = ad.revenuePrecision
        // A missing DSP name or ID becomes an empty string, so these keys always hold a value.
        adMap["dspName"] = ad.dspName ?: ""
        adMap["dspId"] = ad.dspId ?: ""
        result["ad"] = adMap
        result["chance"] = chance
        result["isSession"] = isSession
        return result
    }

    override fun onAdClicked(ad: MaxAd) {
        log("AppOpenAd onAdClicked: ${ad.adUnitId}")
        AdBridge.send("onAppOpenAdClicked", buildAdInfo(ad))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        log("AppOpenAd onAdDisplayed: ${ad.adUnitId}")
        AdBridge.send("onAppOpenAdDisplayed", buildAdInfo(ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

    override fun onAdHidden(ad: MaxAd) {}

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        log("AppOpenAd onAdLoadFailed: $adUnitId")
        // Only failures of the preload unit during a preload retry. With the default Int.MAX_VALUE
        // the retries never run out.
        if (preloading && adUnitId == preloadAdUnitId) {
            if (retryCount < maxRetries) {
                retryCount++
                val interval = (2.0.pow(minOf(retryCount, 6))).toInt()
                // The delay is 2^min(retryCount, 6) seconds: the first retry waits 2 s, the third
                // 8 s, and the sixth and later 64 s.
                Handler(Looper.getMainLooper()).postDelayed({
                    retryLoad(adUnitId)
                }, interval * 1000L)
            } else {
                // The retries are spent: the next preload starts loading again.
                cancelRetry()
            }
        }
    }

    /**
     * Any unit's successful load ends the retry cycle, not only the preload unit's.
     */
    override fun onAdLoaded(ad: MaxAd) {
        retryCount = 0
        preloading = false
        log("AppOpenAd onAdLoaded: ${ad.adUnitId}, ecpm: ${ad.revenue}")
        if (ad.adUnitId == preloadAdUnitId) {
            AnalyticsTracker.trackEvent("ad_appopen_preload_success")
        }
        ad.adUnitId?.let { revenueByUnitId[it] = ad.revenue }
        AdBridge.send("onAppOpenAdLoaded", buildAdInfo(ad))
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        log("AppOpenAd onAdRevenuePaid adUnitId: ${ad.adUnitId} revenue: ${ad.revenue} USD")
        AdBridge.send("onAppOpenAdRevenuePaid", buildAdInfo(ad))
    }

    fun log(message: String) {}
}

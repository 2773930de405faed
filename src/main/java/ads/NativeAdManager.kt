package ads

import android.content.Context
import app.prefs.AdjustEventTracker
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView

/**
 * Loads native ads per ad unit, keeps one ready ad per unit and renders it into an ad view.
 */
class NativeAdManager private constructor() {
    private val loaders = HashMap<String, MaxNativeAdLoader>()
    private val readyAds = HashMap<String, MaxAd>()

    fun loadAd(context: Context, adUnitId: String) {
        if (isReady(adUnitId)) return
        val loader = loaders.getOrPut(adUnitId) {
            MaxNativeAdLoader(adUnitId, context.applicationContext).apply {
                setNativeAdListener(object : MaxNativeAdListener {
                    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                        readyAds[adUnitId] = ad
                    }

                    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
                })
                setRevenueListener { AdjustEventTracker.trackEvent("ad_dialog_native_revenue") }
            }
        }
        loader.loadAd()
    }

    fun isReady(adUnitId: String): Boolean = readyAds.containsKey(adUnitId)

    /** Renders the ready ad of [adUnitId] into [adView] and returns it, or null when none is ready. */
    fun loadNativeAd(adUnitId: String, adView: MaxNativeAdView): MaxAd? {
        val ad = readyAds.remove(adUnitId) ?: return null
        return if (loaders.getValue(adUnitId).render(adView, ad)) ad else null
    }

    fun destroyAd(adUnitId: String, ad: MaxAd) {
        loaders[adUnitId]?.destroy(ad)
    }

    companion object {
        private val instance = NativeAdManager()

        fun getInstance(): NativeAdManager = instance
    }
}

// Stand-in for AppLovin MAX's native ads (the ad service can't be had here): the view binder, the
// ad view that inflates the bound layout, and the loader that loads, renders and destroys ads.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxTestLoads

class MaxNativeAdViewBinder private constructor(val layoutResourceId: Int) {
    class Builder(private val layoutResourceId: Int) {
        fun setTitleTextViewId(id: Int) = this
        fun setBodyTextViewId(id: Int) = this
        fun setIconImageViewId(id: Int) = this
        fun setMediaContentViewGroupId(id: Int) = this
        fun setOptionsContentViewGroupId(id: Int) = this
        fun setCallToActionButtonId(id: Int) = this
        fun build() = MaxNativeAdViewBinder(layoutResourceId)
    }
}

class MaxNativeAdView(binder: MaxNativeAdViewBinder, context: Context) : FrameLayout(context) {
    var renderedAd: MaxAd? = null
        internal set

    init {
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true)
    }
}

interface MaxNativeAdListener {
    fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: MaxError)
}

class MaxNativeAdLoader(private val adUnitId: String, context: Context) {
    private var listener: MaxNativeAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private val liveAds = HashSet<MaxAd>()

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        when (val answer = MaxTestLoads.load(adUnitId, MaxAdFormat.NATIVE)) {
            is MaxError -> listener?.onNativeAdLoadFailed(adUnitId, answer)
            else -> {
                liveAds.add(answer as MaxAd)
                listener?.onNativeAdLoaded(null, answer)
            }
        }
    }

    /** Puts a loaded, not yet destroyed ad into [view]; the first render pays its revenue. */
    fun render(view: MaxNativeAdView, ad: MaxAd): Boolean {
        if (ad !in liveAds) return false
        if (view.renderedAd !== ad) revenueListener?.onAdRevenuePaid(ad)
        view.renderedAd = ad
        return true
    }

    fun destroy(ad: MaxAd) {
        liveAds.remove(ad)
    }
}

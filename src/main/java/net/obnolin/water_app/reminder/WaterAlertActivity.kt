/*
 * Shows a water alert screen with the title and body from the launching intent, a random hint
 * count and, for non-VIP users, a native ad when one is ready. Back presses are ignored, so the
 * close, remind later and go buttons are the only ways out. Each button finishes the activity and
 * cancels any pending app-open ad retry, which onDestroy also does along with destroying a shown
 * ad.
 */
package net.obnolin.water_app.reminder

import android.os.Bundle
import android.view.View

import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

import kotlin.random.Random

import net.obnolin.water_app.R

import attrs.BaseActivity
import app.prefs.AnalyticsTracker

import app.ads.AppOpenAdManager
import ads.NativeAdManager

import app.prefs.NotificationShortcutPrefs

import databinding.WaterAlertBinding

class WaterAlertActivity : BaseActivity() {
    private lateinit var binding: WaterAlertBinding
    private var nativeAd: MaxAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = WaterAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupContent()
        bindClickListeners()

        // The show time is stored on every creation, including recreation after a configuration
        // change.
        NotificationShortcutPrefs.getInstance(this).setLastWaterAlertShowTime(System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()

        // nativeAd is set only when loadNativeAd returned an ad in setupContent, so nothing is
        // destroyed when no ad was shown.
        nativeAd?.let {
            NativeAdManager.getInstance().destroyAd("YOUR_MAX_AD_UNIT_ID", it)
        }

        AppOpenAdManager.cancelRetry()
    }

    override fun onBackPressed() {
        // 禁止返回键关闭
    }

    private fun onCloseClick(view: View) {
        finish()

        AppOpenAdManager.cancelRetry()
    }

    private fun onRemindLaterClick(view: View) {
        WaterReminderPlugin.getInstance(applicationContext).launchReminderSetting(this)

        finish()

        AppOpenAdManager.cancelRetry()
    }

    private fun onGoClick(view: View) {
        WaterReminderPlugin.getInstance(applicationContext).launchHomeFromPush(this)

        finish()

        AppOpenAdManager.cancelRetry()
    }

    private fun bindClickListeners() {
        binding.closeButton.setOnClickListener(this::onCloseClick)
        binding.remindLaterButton.setOnClickListener(this::onRemindLaterClick)
        binding.goButton.setOnClickListener(this::onGoClick)
    }

    private fun setupContent() {
        // A missing extra, or a missing intent, leaves the text empty.
        binding.titleText.text = activity.intent?.getStringExtra("key_title") ?: ""
        binding.bodyText.text = activity.intent?.getStringExtra("key_body") ?: ""

        val min = 1000
        val max = 2000
        // nextInt(2000) yields 0 to 1999, so the hint shows a count from 1000 to 2999; for example
        // 1000 + 437 = 1437.
        val randomCount = min + Random.nextInt(max)
        binding.hintText.text = resources.getString(R.string.water_alert_hint, randomCount)

        // VIP users get the texts and hint but return here before any ad work.
        if (NotificationShortcutPrefs.getInstance(this).isVip()) {
            return
        }

        if (NativeAdManager.getInstance().isReady("YOUR_MAX_AD_UNIT_ID")) {
            val binder =
                MaxNativeAdViewBinder.Builder(R.layout.flutter_max_native_ad_alert_style)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setOptionsContentViewGroupId(R.id.ad_options_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .build()
            val adView = MaxNativeAdView(binder, context)
            nativeAd = NativeAdManager.getInstance().loadNativeAd("YOUR_MAX_AD_UNIT_ID", adView)
            // The container is shown and the ad tracked only when loadNativeAd returns an ad;
            // otherwise the container keeps its visibility from the layout.
            if (nativeAd != null) {
                binding.adContainer.visibility = View.VISIBLE
                binding.adContainer.addView(adView)

                AnalyticsTracker.trackEvent("ad_dialog_native_show")
            }
        }
    }
}

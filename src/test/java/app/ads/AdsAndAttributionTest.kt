/*
 * Tests the ad channel "net.obnolin/ads" and the attribution-driven feature gate by playing the
 * Dart side against a started MainActivity. Ad loads are scripted through MaxTestLoads: each
 * queued revenue or failure answers the next load in order. The reports that reach Dart, AppsFlyer
 * and Adjust are then checked. Retry back-offs are driven by idling the main looper for exact
 * spans of time. All ad, prefs and tracker state is shared statics, so tearDown clears it after
 * each test.
 */
package app.ads

import android.content.Intent
import android.telephony.TelephonyManager
import app.prefs.AdjustEventTracker
import app.prefs.AnalyticsTracker
import app.prefs.OrganicFeatureGate
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.applovin.mediation.MaxTestLoads
import com.appsflyer.AppsFlyerLib
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineCache
import net.obnolin.water_app.WATER
import net.obnolin.water_app.app
import net.obnolin.water_app.call
import net.obnolin.water_app.dart
import net.obnolin.water_app.resetSingletons
import net.obnolin.water_app.startMain
import net.obnolin.water_app.reminder.ScreenPushPlugin
import net.obnolin.water_app.reminder.WaterReminderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsAndAttributionTest {
    /**
     * Each test gets a fresh MainActivity, already set up, whose engine carries the ad plugin.
     */
    private val main = startMain()
    private val dart = main.dart
    private val ads = "net.obnolin/ads"

    @After
    fun tearDown() = resetSingletons()

    /**
     * Gives the names of the methods the native side has invoked on Dart over the ad channel, in
     * call order.
     */
    private fun sentToDart() = dart.invokedOnDart(ads).map { it.method }

    @Test
    fun appOpenAdLoadsShowsAndReportsEachEvent() {
        // Queues a revenue of 0.25 for the next load, then loads the preload unit. The revenue
        // shows up again in the revenue report's "ad" map.
        val unit = AppOpenAdManager.preloadAdUnitId
        MaxTestLoads.answerNextLoadWithRevenue(0.25)
        dart.call(ads, "startAppOpenAdLoad", mapOf("adUnitId" to unit))
        assertEquals(true, dart.call(ads, "isAppOpenAdReady", mapOf("adUnitId" to unit)).value)
        assertEquals(unit, dart.call(ads, "currentAppOpenAdUnitId").value)
        // Showing emits displayed and then revenue-paid. The later null current unit shows that
        // the ad is used up once shown.
        dart.call(ads, "showAppOpenAd", mapOf("adUnitId" to unit, "chance" to "launch", "isSession" to true))
        assertEquals(listOf("onAppOpenAdLoaded", "onAppOpenAdDisplayed", "onAppOpenAdRevenuePaid"), sentToDart())
        @Suppress("UNCHECKED_CAST")
        val info = dart.invokedOnDart(ads).last().arguments as Map<String, Any?>
        assertEquals("launch", info["chance"])
        assertEquals(0.25, (info["ad"] as Map<*, *>)["revenue"])
        assertEquals("ad_appopen_preload_success", AppsFlyerLib.getInstance().loggedEvents.single().name)
        assertNull(dart.call(ads, "currentAppOpenAdUnitId").value)
        // An unknown method answers notImplemented. showAppOpenAd with no arguments answers with
        // the "error" code rather than throwing.
        assertTrue(dart.call(ads, "noSuchAdCall").notImplemented)
        assertEquals("error", dart.call(ads, "showAppOpenAd").errorCode)
    }

    @Test
    fun aFailedPreloadRetriesAfterTheBackOffUntilCancelled() {
        // Three failures are queued. The first load fails at once (retryCount 1), the retry at 2 s
        // fails (count 2), and the next one, 4 s later, fails (count 3), so the wait doubles.
        repeat(3) { MaxTestLoads.failNextLoad(204) }
        dart.call(ads, "preloadAppOpenAd")
        // Idling 1999 ms leaves the count at 1, and 1 ms more reaches the 2 s mark, which pins the
        // first back-off to exactly 2000 ms.
        ShadowLooper.idleMainLooper(1999, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(1, AppOpenAdManager.retryCount)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(2, AppOpenAdManager.retryCount)
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(3, AppOpenAdManager.retryCount)
        // After the cancel, 8 s pass with no retry, so nothing loads even though no failure is
        // left queued.
        dart.call(ads, "cancelAppOpenAdRetry")
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(AppOpenAdManager.isReady(AppOpenAdManager.preloadAdUnitId))

        MaxTestLoads.failNextLoad(204)
        // With maxRetries 1, the one retry after 2 s finds no queued failure and succeeds.
        dart.call(ads, "preloadAppOpenAd", mapOf("maxRetries" to 1))
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(AppOpenAdManager.isReady(AppOpenAdManager.preloadAdUnitId))
        assertTrue("onAppOpenAdLoaded" in sentToDart())

        // The ready ad is shown to consume it, so the next preload starts from an empty unit.
        AppOpenAdManager.show(AppOpenAdManager.preloadAdUnitId, "other", false)
        repeat(2) { MaxTestLoads.failNextLoad(204) }
        // Both loads fail and maxRetries 1 stops further retries. A plain preload afterwards loads
        // at once.
        dart.call(ads, "preloadAppOpenAd", mapOf("maxRetries" to 1))
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        dart.call(ads, "preloadAppOpenAd")
        assertTrue(AppOpenAdManager.isReady(AppOpenAdManager.preloadAdUnitId))
    }

    @Test
    fun theInterstitialShownIsTheReadyOneWithTheHighestRevenue() {
        val (first, second) = InterstitialAdManager.adUnitIds
        // Revenues are consumed in load order: 0.5 goes to the first unit and 2.0 to the second.
        MaxTestLoads.answerNextLoadWithRevenue(0.5)
        MaxTestLoads.answerNextLoadWithRevenue(2.0)
        dart.call(ads, "startInterstitialAdLoad", mapOf("adUnitId" to first))
        dart.call(ads, "startInterstitialAdLoad", mapOf("adUnitId" to second))
        // The current unit is the ready one with the higher revenue. Once it is shown, the first
        // unit, 0.5, becomes current.
        assertEquals(second, dart.call(ads, "currentInterstitialAdUnitId").value)
        dart.call(ads, "showInterstitialAd", mapOf("adUnitId" to second, "chance" to "record"))
        assertEquals(first, dart.call(ads, "currentInterstitialAdUnitId").value)
        assertEquals(listOf("onInterstitialAdLoaded", "onInterstitialAdLoaded", "onInterstitialAdDisplayed",
            "onInterstitialAdRevenuePaid", "onInterstitialAdClosed"), sentToDart())

        // Showing the first unit empties it. Its reload then fails, setting its retry count to 1,
        // and the retry 2 s later loads it.
        MaxTestLoads.failNextLoad(204)
        dart.call(ads, "showInterstitialAd", mapOf("adUnitId" to first))
        dart.call(ads, "startInterstitialAdLoad", mapOf("adUnitId" to first))
        assertEquals(1, InterstitialAdManager.retryCounts[first])
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(true, dart.call(ads, "isInterstitialAdReady", mapOf("adUnitId" to first)).value)
    }

    @Test
    fun anInterstitialShowsFromTheMainEngineAfterTheReminderScreenClosed() {
        // The reminder screen is built over a locked keyguard and driven through to destroy. The
        // test then checks that its teardown leaves interstitials working on the main engine.
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        Robolectric.buildActivity(WaterReminderActivity::class.java, FlutterActivity.CachedEngineIntentBuilder(
            WaterReminderActivity::class.java, "waterReminderEngine").build(app)).setup().pause().stop().destroy()
        val unit = InterstitialAdManager.adUnitIds.first()
        dart.call(ads, "startInterstitialAdLoad", mapOf("adUnitId" to unit))
        dart.call(ads, "showInterstitialAd", mapOf("adUnitId" to unit))
        assertEquals(listOf("onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdRevenuePaid",
            "onInterstitialAdClosed"), sentToDart())

        // An ad is loaded for the current activity and the activity is then recreated.
        dart.call(ads, "startInterstitialAdLoad", mapOf("adUnitId" to unit))
        main.recreate()
        // The ad loaded for the destroyed activity is not shown on the new one.
        assertEquals(false, main.dart.call(ads, "isInterstitialAdReady", mapOf("adUnitId" to unit)).value)
    }

    @Test
    fun noInterstitialWithoutAnActivity() {
        // Once the main activity is destroyed, no ad is ready and a load stores nothing.
        main.pause().stop().destroy()
        assertEquals(false, dart.call(ads, "isInterstitialAdReady", mapOf("adUnitId" to "unit")).value)
        dart.call(ads, "startInterstitialAdLoad", mapOf("adUnitId" to "unit"))
        assertTrue(InterstitialAdManager.adsByUnitId.isEmpty())
    }

    /**
     * Asks the cached reminder engine's screen-push plugin, added here, whether the user is
     * feature limited.
     */
    private fun featureLimited(): Any? {
        val engine = FlutterEngineCache.getInstance().get("waterReminderEngine")!!
        engine.plugins.add(ScreenPushPlugin.getInstance(app))
        return engine.dartExecutor.call("net.obnolin/screen_push", "isFeatureLimitedUser").value
    }

    // As the attribution server's answer reaches the listener that MainApp gave Adjust at the start.
    private fun attribute(network: String) = Adjust.changeAttribution(AdjustAttribution().apply { this.network = network })

    @Test
    fun theFeatureGateFollowsAttributionAndIsTurnedOffForTesting() {
        // The gate starts limited and stays so for "Organic". It opens for "Facebook Installs".
        // Once testing features are enabled, an "Organic" attribution no longer limits.
        assertEquals(true, featureLimited())
        attribute("Organic")
        assertEquals(true, featureLimited())
        attribute("Facebook Installs")
        assertEquals(false, featureLimited())
        dart.call(WATER, "setTestingFeatures", mapOf("isEnabled" to true))
        attribute("Organic")
        assertEquals(false, featureLimited())
    }

    @Test
    fun aPeerRegionBySimOrNetworkIsLimitedAndTheAnswerIsCached() {
        // The attribution is non-organic, so here only the SIM country decides. Once "cn" has made
        // the app a candidate, switching the SIM to "us" does not change the answer, because it is
        // cached.
        attribute("Facebook Installs")
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setSimCountryIso("cn")
        assertTrue(OrganicFeatureGate.isOrganicCandidate(app))
        telephony.setSimCountryIso("us")
        assertTrue(OrganicFeatureGate.isOrganicCandidate(app))
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun aChineseLocaleIsAPeerRegion() {
        // No SIM is set here. The zh-rTW locale alone makes the app a candidate.
        attribute("Facebook Installs")
        assertTrue(OrganicFeatureGate.isOrganicCandidate(app))
    }

    @Test
    fun eventsReachAppsFlyerAndAdjustWithTheirTokens() {
        // AnalyticsTracker events reach AppsFlyer by name. AdjustEventTracker sends known names as
        // their token, and an unknown name tracks nothing, so only one Adjust event is recorded.
        AnalyticsTracker.trackEvent("screen_unlock_chance")
        AdjustEventTracker.trackEvent("notification_screen_chance")
        AdjustEventTracker.trackEvent("no_such_event")
        assertEquals("screen_unlock_chance", AppsFlyerLib.getInstance().loggedEvents.single().name)
        assertEquals(listOf("ADJUST_EVENT_TOKEN_4"), Adjust.trackedEvents.map { it.eventToken })
    }
}

/*
 * The channel between the Kotlin ad managers and Dart, one per Flutter engine. Each engine's
 * bridge adds its channel and activity to lists shared in the companion, so managers can call
 * `send` or read `activity` without holding a bridge. `onMethodCall` routes calls by name to
 * `AppOpenAdManager` or `InterstitialAdManager`. Queries reply with their value, commands reply
 * null, and unknown names get `notImplemented`.
 */
package app.ads

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The ad managers' channel to the Dart side: Dart's calls reach the managers, and their events go
 * out through send.
 */
class AdBridge : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Kept so that `onDetachedFromEngine` removes this bridge's own channel from the shared list
     * and no other.
     */
    private var channel: MethodChannel? = null
    /**
     * The activity this bridge put into `attachedActivities`, so that `attach` takes out only its
     * own entry.
     */
    private var attached: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "net.obnolin/ads").also {
            it.setMethodCallHandler(this)
            // Once added, `send` reaches this engine's Dart side too.
            channels.add(it)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, `send` no longer invokes methods on a detached engine's channel.
        channel?.let { channels.remove(it) }
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // May be null. Every branch that uses it applies `!!`, so a call without `adUnitId` throws
        // `NullPointerException` before any reply is sent.
        val adUnitId = call.argument<String>("adUnitId")
        val chance = call.argument<String>("chance") ?: "other"
        when (call.method) {
            "startAppOpenAdLoad" -> AppOpenAdManager.startLoad(adUnitId!!)
            "preloadAppOpenAd" -> AppOpenAdManager.preload(call.argument<Int>("maxRetries") ?: Int.MAX_VALUE)
            "isAppOpenAdReady" -> return result.success(AppOpenAdManager.isReady(adUnitId!!))
            "currentAppOpenAdUnitId" -> return result.success(AppOpenAdManager.currentAdUnitId())
            "showAppOpenAd" -> AppOpenAdManager.show(adUnitId!!, chance, call.argument<Boolean>("isSession") ?: false)
            "cancelAppOpenAdRetry" -> AppOpenAdManager.cancelRetry()
            "startInterstitialAdLoad" -> InterstitialAdManager.startLoad(adUnitId!!)
            "isInterstitialAdReady" -> return result.success(InterstitialAdManager.isReady(adUnitId!!))
            "currentInterstitialAdUnitId" -> return result.success(InterstitialAdManager.currentAdUnitId())
            "showInterstitialAd" -> InterstitialAdManager.show(adUnitId!!, chance)
            else -> return result.notImplemented()
        }
        // Reached only by the command branches; each query branch returns its own reply first, so
        // every call is answered exactly once.
        result.success(null)
    }

    /** Makes [activity] this bridge's activity, in place of the one it held. */
    private fun attach(activity: Activity?) {
        // `remove` takes out one equal entry, so another bridge attached to the same activity
        // keeps its entry.
        attached?.let { attachedActivities.remove(it) }
        attached = activity
        activity?.let { attachedActivities.add(it) }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        attach(binding.activity)
    }

    /**
     * Until `onReattachedToActivityForConfigChanges` runs, `activity` falls back to another
     * engine's activity, or null.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        attach(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        attach(binding.activity)
    }

    override fun onDetachedFromActivity() {
        attach(null)
    }

    companion object {
        private val channels = ArrayList<MethodChannel>()
        private val attachedActivities = ArrayList<Activity>()

        /**
         * The activity attached last among those still attached to an engine's bridge, for ads
         * that need one.
         */
        val activity: Activity?
            get() = attachedActivities.lastOrNull()

        /** Invokes [method] on the Dart side of every engine that has this bridge. */
        fun send(method: String, args: Any?) {
            // With no engine attached the list is empty and nothing is sent.
            channels.forEach { it.invokeMethod(method, args) }
        }
    }
}

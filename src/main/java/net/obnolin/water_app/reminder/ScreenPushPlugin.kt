/*
 * Bridges a Flutter reminder screen and its hosting activity over the "net.obnolin/screen_push"
 * method channel. When an activity attaches, the plugin keeps a reference to it and reads a title
 * and body from its intent extras. Dart reads those strings, values from preferences and rotating
 * push texts. It then calls a jump or close method: the jump methods launch another page through
 * WaterReminderPlugin, and both kinds finish the activity and reset the stored strings. Every jump
 * also counts one notification click and cancels the app-open ad retry, while closeActivity counts
 * no click.
 */
package net.obnolin.water_app.reminder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import net.obnolin.water_app.R

import app.ads.AppOpenAdManager

import app.prefs.NotificationShortcutPrefs
import app.prefs.OrganicFeatureGate
import app.prefs.RemoteConfigFlags

/**
 * The constructor is private, so instances are created only through getInstance.
 */
class ScreenPushPlugin private constructor(context: Context) : MethodChannel.MethodCallHandler,
    PluginRegistry.NewIntentListener, ActivityAware, FlutterPlugin {
    /**
     * Only the application context is kept, so the static instance never holds on to the context
     * passed to getInstance.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Assigned in onAttachedToEngine.
     */
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var reminderTitle: String = ""
    private var reminderBody: String = ""
    /**
     * Ensures clearNotificationOnce counts at most one click until readIntentExtras or
     * clearReminderState resets it.
     */
    private var notificationCleared = false

    // --- Companion ---

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ScreenPushPlugin? = null

        /**
         * Uses a null check, then a lock, then a second check, so only one instance is built. The
         * context from the first call is used, and contexts passed later are ignored.
         */
        fun getInstance(context: Context): ScreenPushPlugin {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ScreenPushPlugin(context)
                    }
                }
            }
            return instance!!
        }
    }

    // --- Instance reset ---

    fun clearReminderState() {
        // This finishes the activity but keeps the reference; activity becomes null only when a
        // detach callback runs.
        activity?.finish()
        reminderTitle = ""
        reminderBody = ""
        notificationCleared = false
    }

    // --- Celebrity push ---

    fun replyCelebrityPushTitle(result: MethodChannel.Result) {
        // Rotates through the bodies on each call. For example, with 3 bodies and a stored index
        // of 3, the index wraps to 0 and 1 is stored for the next call.
        val bodies = appContext.resources.getStringArray(R.array.celebrity_push_bodies)
        var index = NotificationShortcutPrefs.getInstance(appContext).getCelebrityPushBodyIndex()
        if (index >= bodies.size) index = 0
        NotificationShortcutPrefs.getInstance(appContext).setCelebrityPushBodyIndex(index + 1)
        result.success(mapOf("index" to index, "title" to bodies[index]))
    }

    // --- Test reminder ---

    fun replyTestReminderTitle(result: MethodChannel.Result) {
        // Uses the same wrap-and-advance rotation as replyCelebrityPushTitle, but with its own
        // stored index.
        val array = appContext.resources.getStringArray(R.array.water_push_titles_test)
        var index = NotificationShortcutPrefs.getInstance(appContext).getPushTestTextIndex()
        if (index >= array.size) index = 0
        NotificationShortcutPrefs.getInstance(appContext).setPushTestTextIndex(index + 1)
        result.success(array[index])
    }

    // --- Click rate ---

    // True when clicks per shown screen notification fall below the remote threshold (in percent).
    fun isUnderClickRateLimit(): Boolean {
        // The flag is a percentage and becomes a fraction, so 5.0 gives 0.05.
        val maxRate = RemoteConfigFlags.getDoubleFlag(
            "notification_screen_underrate_changed", 0.0
        ) / 100.0
        // A threshold of zero or below, which includes an unset flag, turns the check off.
        if (maxRate <= 0.0) return false
        // One is subtracted from the stored count, so a stored count of 1 or less gives false on
        // the next line.
        val shown = NotificationShortcutPrefs.getInstance(appContext)
            .getScreenNotificationShownCount() - 1
        if (shown <= 0) return false
        val clicks = NotificationShortcutPrefs.getInstance(appContext)
            .getScreenNotificationClickCount()
        // With no clicks, a ratio can't be used, so the limit trips only once shown exceeds
        // 1/maxRate, which is 20 at 0.05. Otherwise the ratio is compared: 1 click over 30 shown
        // is about 0.033, which is under 0.05, so the result is true.
        return if (clicks == 0) shown > 1 / maxRate else clicks.toDouble() / shown < maxRate
    }

    // --- Lifecycle helpers ---

    fun readIntentExtras(activity: Activity) {
        // Runs on both attach and reattach, so each new activity can count one click again.
        this.activity = activity
        this.notificationCleared = false
        // If the intent or an extra is missing, the stored value becomes an empty string.
        reminderTitle = activity.intent?.getStringExtra("key_title") ?: ""
        reminderBody = activity.intent?.getStringExtra("key_body") ?: ""
    }

    fun clearNotificationOnce() {
        if (!notificationCleared) {
            NotificationShortcutPrefs.getInstance(appContext)
                .incrementScreenNotificationClickCount()
            notificationCleared = true
        }
    }

    // --- Lifecycle ---

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        readIntentExtras(binding.activity)
        // Registers this object so later intents sent to the activity reach onNewIntent.
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Only the reference is dropped here; the reminder strings stay until
        // onReattachedToActivityForConfigChanges reads the extras again.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        readIntentExtras(binding.activity)
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "net.obnolin/screen_push")
        channel.setMethodCallHandler(this)
    }

    /**
     * Nothing is released; the channel keeps this object as its handler.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    // --- Method channel ---

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getReminderTitle" -> result.success(reminderTitle)
            "getReminderBody" -> result.success(reminderBody)
            "jumpToReminderSetting" -> {
                // The activity is used to launch the next page before clearReminderState finishes
                // it. If no activity is attached, nothing is launched, but the state is still
                // reset and a click is still counted.
                activity?.let {
                    NotificationUtils.dismissKeyguard(it)
                    WaterReminderPlugin.getInstance(it.applicationContext).launchReminderSetting(it)
                }
                clearReminderState()
                result.success(null)
                clearNotificationOnce()
                AppOpenAdManager.cancelRetry()
            }
            "getBudgetWater" -> result.success(
                NotificationShortcutPrefs.getInstance(appContext).waterBudget
            )
            "getCurrentWater" -> result.success(
                NotificationShortcutPrefs.getInstance(appContext).waterCurrent
            )
            "getAge" -> result.success(
                NotificationShortcutPrefs.getInstance(appContext).getUserProfileAge()
            )
            "isVip" -> result.success(
                NotificationShortcutPrefs.getInstance(appContext).isVip()
            )
            "isFeatureLimitedUser" -> result.success(
                OrganicFeatureGate.isOrganicCandidate(appContext)
            )
            "getWaterUnit" -> result.success(
                NotificationShortcutPrefs.getInstance(appContext).fluidUnitDisplay
            )
            "getTestReminderTitle" -> replyTestReminderTitle(result)
            "getCelebrityPushTitle" -> replyCelebrityPushTitle(result)
            "isLowClickRate" -> result.success(isUnderClickRateLimit())
            "getIntValueFromSp" -> {
                val key = call.argument<String>("key")
                // If the key is missing, the reply is 0 whatever defaultValue was.
                val def = call.argument<Int>("defaultValue") ?: 0
                if (key != null) {
                    result.success(NotificationShortcutPrefs.getInstance(appContext).getInt(key, def))
                } else {
                    result.success(0)
                }
            }
            "setIntValueToSp" -> {
                val key = call.argument<String>("key")
                val value = call.argument<Int>("value")
                // If either argument is missing, nothing is written, but the reply is still
                // success.
                if (key != null && value != null) {
                    NotificationShortcutPrefs.getInstance(appContext).putInt(key, value)
                }
                result.success(null)
            }
            "jumpToHome" -> {
                activity?.let {
                    NotificationUtils.dismissKeyguard(it)
                    WaterReminderPlugin.getInstance(it.applicationContext).launchHomeFromPush(it)
                }
                clearReminderState()
                result.success(null)
                clearNotificationOnce()
                AppOpenAdManager.cancelRetry()
            }
            "jumpToTest" -> {
                // If index is null, the launch is skipped, but the reset, the click count and the
                // ad cancel still run.
                val index = call.argument<Int>("index")
                if (index != null) {
                    activity?.let {
                        NotificationUtils.dismissKeyguard(it)
                        WaterReminderPlugin.getInstance(appContext)
                            .launchCelebrityPage(it, index)
                    }
                }
                clearReminderState()
                result.success(null)
                clearNotificationOnce()
                AppOpenAdManager.cancelRetry()
            }
            "jumpToPage" -> {
                // As with jumpToTest, a missing action only skips the launch.
                val action = call.argument<String>("action")
                if (action != null) {
                    activity?.let {
                        NotificationUtils.dismissKeyguard(it)
                        WaterReminderPlugin.getInstance(appContext)
                            .launchPage(it, action)
                    }
                }
                clearReminderState()
                result.success(null)
                clearNotificationOnce()
                AppOpenAdManager.cancelRetry()
            }
            "closeActivity" -> {
                // Unlike the jump methods, this does not call clearNotificationOnce, so closing
                // counts no click.
                clearReminderState()
                result.success(null)
                AppOpenAdManager.cancelRetry()
            }
        }
    }

    /**
     * Only the activity's intent is replaced; reminderTitle and reminderBody are read again only
     * when readIntentExtras runs. Returning true marks the intent as handled.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        activity?.intent = intent
        return true
    }
}

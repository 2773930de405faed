/*
 * Bridges a Flutter method channel to the shortcut notification preferences and the Android
 * services that show them. Each channel call writes its arguments to the shared preference store,
 * then calls refreshService to start or stop the water service of the chosen style, onDataChanged
 * to start or stop the meal and energy service, or both. Both of those methods read their
 * decisions back from the store, so a setter must save before either runs. Activity callbacks keep
 * the current activity, and shortcut launches carry "shortcut_action" and "shortcut_index" extras
 * that clear badges and are forwarded to Dart as onShortcutAction.
 */
package net.obnolin.water_app.shortcut

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry.NewIntentListener
import app.prefs.NotificationShortcutPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One process-wide instance, made through getInstance, serves every engine and activity
 * attachment; it keeps only the application context so it can outlive activities.
 */
class ShortcutPlugin private constructor(context: Context) : FlutterPlugin, MethodCallHandler,
    ActivityAware, NewIntentListener {
    private var channel: MethodChannel? = null
    private val appContext: Context
    private val store: NotificationShortcutPrefs
    private var activity: Activity? = null

    init { this.appContext = context.applicationContext
        this.store = NotificationShortcutPrefs.getInstance(appContext) }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side uses; calls with any method name not
        // listed below get notImplemented.
        channel = MethodChannel(binding.getBinaryMessenger(), "net.obnolin/notification_shortcut")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setEnabled" -> setEnabled(call, result)
            "isEnabled" -> isEnabled(call, result)
            "setStyle" -> setStyle(call, result)
            "setEnergy" -> setEnergy(call, result)
            "setWaterRecent" -> setWaterRecent(call, result)
            "setWaterEnergy" -> setWaterEnergy(call, result)
            "scheduleShortcutBadge" -> scheduleShortcutBadge(call, result)
            "setShortcutBadgeEnabled" -> setShortcutBadgeEnabled(call, result)
            "getShortcutAction" -> getShortcutAction(call, result)
            "setWaterToggleStyle" -> setWaterToggleStyle(call, result)
            "setCalorieToggleEnabled" -> setCalorieToggleEnabled(call, result)
            else -> result.notImplemented()
        }
    }

    private fun setEnabled(call: MethodCall, result: MethodChannel.Result) {
        // Every argument read here and in the other handlers is force-unwrapped, so a missing or
        // null argument throws before the store is touched.
        val enabled = call.argument<Boolean?>("enabled")!!
        store.isServiceEnabled = enabled
        // onDataChanged and refreshService both read the saved flag, so it is stored first;
        // turning it off stops all three services.
        onDataChanged()

        refreshService()
        result.success(null)
    }

    private fun isEnabled(call: MethodCall, result: MethodChannel.Result) {
        result.success(store.isServiceEnabled)
    }

    private fun setStyle(call: MethodCall, result: MethodChannel.Result) {
        val style = call.argument<Int?>("style")!!
        store.setStyle(style)
        onDataChanged()

        result.success(null)
    }

    private fun setEnergy(call: MethodCall, result: MethodChannel.Result) {
        val current = call.argument<Int?>("current")!!
        val budget = call.argument<Int?>("budget")!!
        store.saveEnergy(current, budget)
        refreshService()
        onDataChanged()
        result.success(null)
    }

    private fun setWaterRecent(call: MethodCall, result: MethodChannel.Result) {
        val first = call.argument<String?>("first")!!
        val second = call.argument<String?>("second")!!
        val third = call.argument<String?>("third")!!

        val firstIcon = call.argument<String?>("firstIcon")!!
        val secondIcon = call.argument<String?>("secondIcon")!!
        val thirdIcon = call.argument<String?>("thirdIcon")!!
        // The three labels and three icon strings are stored as given; only the water service is
        // refreshed, not the meal and energy one.
        store.setWaterPresets(first, second, third, firstIcon, secondIcon, thirdIcon)
        refreshService()

        result.success(null)
    }

    private fun setWaterEnergy(call: MethodCall, result: MethodChannel.Result) {
        val current = call.argument<Int?>("current")!!
        val budget = call.argument<Int?>("budget")!!
        store.saveWater(current, budget)
        // The pattern matches the one in resetDailyCountIfNeeded, since the two date strings are
        // compared for equality.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val todayStr = fmt.format(Date())
        // The date is stored after the amount and before refreshService, so
        // resetDailyCountIfNeeded in that refresh finds today's date and keeps the value just
        // saved instead of zeroing it.
        store.setLastUpdateCurrentWaterDate(todayStr)
        refreshService()

        result.success(null)
    }

    private fun scheduleShortcutBadge(call: MethodCall, result: MethodChannel.Result) {
        val index = call.argument<Int?>("index")!!
        val enabled = call.argument<Boolean?>("enabled")!!
        val time = call.argument<Long?>("time")!!
        store.setScheduleBadge(index, enabled, time)
        onDataChanged()

        result.success(null)
    }

    private fun setShortcutBadgeEnabled(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<Int?>("index")!!
        val enabled = call.argument<Boolean?>("enabled")!!
        store.setBadgeEnabled(id, enabled)
        onDataChanged()

        result.success(null)
    }

    private fun setWaterToggleStyle(call: MethodCall, result: MethodChannel.Result) {
        val useNew = call.argument<Boolean?>("enabled")!!
        // The new style takes effect through refreshService, which stops the service of the other
        // style before starting the chosen one.
        store.isWaterToggleStyleNewEnabled = useNew
        refreshService()

        result.success(null)
    }

    private fun setCalorieToggleEnabled(call: MethodCall, result: MethodChannel.Result) {
        val enabled = call.argument<Boolean?>("enabled")!!
        store.setCalorieToggleEnabled(enabled)
        onDataChanged()

        result.success(null)
    }

    private fun getShortcutAction(call: MethodCall, result: MethodChannel.Result) {
        val intent = activity?.getIntent()
        // A launch from the recents list redelivers the original intent with its extras, so it
        // reports null rather than repeating an old shortcut action.
        if (intent != null && (intent
                .getFlags() and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        ) {
            result.success(null)
        } else {
            // With no activity attached, or an intent without the extra, the result is also null.
            if (intent != null && intent
                    .hasExtra("shortcut_action")
            ) {
                result.success(intent.getStringExtra("shortcut_action"))
            } else {
                result.success(null)
            }
        }
    }

    /**
     * Service state: while enabled, the chosen style's service runs and the other one is stopped;
     * disabled stops both.
     */
    fun refreshService() {
        // Runs first so a count left over from an earlier day is zeroed before any service is
        // started.
        resetDailyCountIfNeeded()
        val svc = Intent(appContext, ShortcutWaterServiceNew::class.java)
        val oldSvc = Intent(appContext, ShortcutWaterService::class.java)
        val enabled = store.isServiceEnabled
        val useNew = store.isWaterToggleStyleNewEnabled
        if (enabled) {
            if (useNew) {
                // The other style's service is stopped before the chosen one starts, so the two
                // styles do not run side by side.
                stopService(oldSvc)
                startServiceCompat(svc)
            } else {
                stopService(svc)
                startServiceCompat(oldSvc)
            }
        } else {
            stopService(svc)
            stopService(oldSvc)
        }
    }

    private fun stopService(svc: Intent?) {
        appContext.stopService(svc)
    }

    private fun startServiceCompat(svc: Intent) {
        // From Android 12 a foreground start from the background can throw
        // ForegroundServiceStartNotAllowedException; it is caught and ignored, so the service
        // stays stopped until a later refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                appContext.startForegroundService(svc)
            } catch (e: ForegroundServiceStartNotAllowedException) {
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(svc)
            } else {
                // Before Android 8 there is no startForegroundService, so a plain start is used.
                appContext.startService(svc)
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
        // Registered on every attach, including after configuration changes, so onNewIntent keeps
        // receiving intents; the badge of the launch intent is cleared right away.
        binding.addOnNewIntentListener(this)
        clearBadgeIfNeeded()
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
        binding.addOnNewIntentListener(this)
        clearBadgeIfNeeded()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // Intents without the extra return false and are left to other listeners; handled ones
        // return true after the action name is sent to Dart.
        if (intent.hasExtra("shortcut_action")) {
            // Stored so that the badge check and a later getShortcutAction call see this action,
            // not the launch intent's.
            activity?.setIntent(intent)
            clearBadgeIfNeeded()
            val action = intent.getStringExtra("shortcut_action")
            channel?.invokeMethod("onShortcutAction", mapOf("name" to action))
            return true
        }
        return false
    }

    private fun clearBadgeIfNeeded() {
        val intent = activity?.getIntent()
        // The -1 default only marks an absent index in the log; the branch below runs only when
        // the extra exists.
        val shortcutIndex = intent?.getIntExtra("shortcut_index", -1)
        val action = intent?.getStringExtra("shortcut_action")
        Log.d("ShortcutPlugin", "clearShortcutBadgeIfNeeded: " + shortcutIndex)
        Log.d("ShortcutPlugin", "clearShortcutBadgeIfNeeded: " + action)
        if (intent != null && intent.hasExtra("shortcut_index")) {
            val idx = intent.getIntExtra("shortcut_index", 0)
            // Opening a shortcut turns its badge off, then onDataChanged starts or stops the meal
            // and energy service to match the store.
            store.setBadgeEnabled(idx, false)
            onDataChanged()
        }
    }

    private fun resetDailyCountIfNeeded() {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val todayStr = fmt.format(Date())
        val store = NotificationShortcutPrefs.getInstance(appContext)
        val lastDate = store.getLastUpdateCurrentWaterDate()
        // Nothing here writes the stored date after the reset, so if the last setWaterEnergy call
        // was yesterday, each refresh today zeroes the count again until setWaterEnergy saves
        // today's date.
        if (lastDate != todayStr) {
            NotificationShortcutPrefs.getInstance(appContext).setWaterCurrent(0)
        }
    }

    /**
     * The meal and energy notification runs while the shortcut and the calorie toggle are on.
     */
    fun onDataChanged() {
        // A start is requested each time both flags are on, even when the service is already
        // running.
        val svc = Intent(appContext, ShortcutService::class.java)
        if (store.isServiceEnabled && store.isCalorieToggleEnabled()) {
            startServiceCompat(svc)
        } else {
            stopService(svc)
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ShortcutPlugin? = null

        /**
         * Double-checked creation under the companion's lock; only the first caller's context is
         * used, and later context arguments are ignored.
         */
        fun getInstance(context: Context): ShortcutPlugin {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ShortcutPlugin(context)
                    }
                }
            }
            return instance!!
        }
    }
}

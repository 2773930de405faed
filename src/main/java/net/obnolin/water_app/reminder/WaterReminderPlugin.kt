/*
 * Bridges the Flutter channel "net.obnolin/water_reminder" to native water, weight and assessment
 * reminders. Setter calls from Dart write values into NotificationShortcutPrefs, while the water
 * schedule is kept as Gson JSON in the private "notification_prefs" file. scheduleNextWaterAlarm
 * reads that schedule, works out the next slot inside the daily window and sets a broadcast alarm
 * to AlarmReceiver, keyed by the notification id. sendReminder either opens a full-screen reminder
 * activity or posts a notification. The launch helpers start MainActivity with extras that
 * getWaterReminderAction or onNewIntent later hand back to Dart, and getInstance keeps one shared
 * object holding the application context and a shuffled list of message pairs.
 */
package net.obnolin.water_app.reminder

import app.ads.AppOpenAdManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import config.RemoteConfig
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import net.obnolin.water_app.MainActivity
import net.obnolin.water_app.R
import net.obnolin.water_app.shortcut.ShortcutPlugin
import app.push.ReminderController
import app.tasks.TaskScheduler
import app.prefs.AlarmScheduler
import app.prefs.AnalyticsTracker
import app.prefs.DateFormatter
import app.prefs.NotificationShortcutPrefs
import app.prefs.OrganicFeatureGate
import app.prefs.RemoteConfigFlags
import weight.WeightNotificationHelper
import java.util.Calendar

/**
 * Acts as a Flutter plugin, a method-call handler, an activity-aware listener and a new-intent
 * listener at once, so a single object must be registered for all four roles. Constructing it
 * already loads and shuffles the message pairs.
 */
class WaterReminderPlugin(context: Context) : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {
    /**
     * Stays null until onAttachedToEngine runs, so onNewIntent's invokeMethod is skipped through
     * the safe call before then.
     */
    private var channel: MethodChannel? = null
    /**
     * Holds only the application context, so the long-lived singleton never keeps an activity
     * alive through this field.
     */
    private val appContext = context.applicationContext
    /**
     * Holds (title, body) pairs zipped from two string arrays, in shuffled order. It is rebuilt on
     * construction and on every water schedule.
     */
    private var messagePairs = mutableListOf<Pair<String, String>>()
    /**
     * Set while the plugin is bound to an activity and cleared on detach. The intent lookups and
     * setIntent go through it and do nothing while it is null.
     */
    private var activity: Activity? = null

    init {
        loadMessages()
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or no calls arrive here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "net.obnolin/water_reminder")
        channel?.setMethodCallHandler(this)
    }

    /**
     * Dispatches on the method name. Most setters reply success(null) even when their argument is
     * missing, so a null value is ignored without any error reaching Dart. Unknown names get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initCelebrityPush" -> handleInitCelebrityPush(result)
            "scheduleWaterNotification" -> handleScheduleWaterNotification(call, result)
            "scheduleWeightNotification" -> handleScheduleWeightNotification(call, result)
            "showAssessmentNotification" -> handleShowAssessmentNotification(call, result)
            "cancelWaterNotification" -> handleCancelWaterNotification(result)
            "cancelWeightNotification" -> handleCancelWeightNotification(result)
            "getWaterReminderAction" -> handleGetWaterReminderAction(call, result)
            "setInstallTime" -> handleSetInstallTime(call, result)
            "setFluidUnit" -> handleSetFluidUnit(call, result)
            "setSound" -> handleSetSound(call, result)
            "setAssessmentList" -> handleSetAssessmentList(call, result)
            "setAge" -> handleSetAge(call, result)
            "setVip" -> handleSetVip(call, result)
            "setAgeRange" -> handleSetAgeRange(call, result)
            "setAssessmentFinished" -> handleSetAssessmentFinished(call, result)
            "setAssessmentNotification" -> handleSetAssessmentNotification(call, result)
            "setAssessmentPushEnabled" -> handleSetAssessmentPushEnabled(call, result)
            "setWaterNotificationEnabled" -> handleSetWaterNotificationEnabled(call, result)
            "setWeightNotificationEnabled" -> {
                // A missing or null "enabled" leaves the stored flag as it was but still replies
                // success.
                val enabled = call.argument<Boolean>("enabled")
                if (enabled != null) {
                    NotificationShortcutPrefs.getInstance(appContext).isWeightNotificationEnabled = enabled
                }
                result.success(null)
            }
            "setInstallVersion" -> handleSetInstallVersion(call, result)
            "setGuideFinished" -> handleSetGuideFinished(call, result)
            "setTestingFeatures" -> handleSetTestingFeatures(call, result)
            "setNextWeightNotificationTime" -> {
                // The time is read as a Long, so Dart must send a value the codec decodes as a
                // Long. A value decoded as an Int fails the cast here instead of being stored.
                val time = call.argument<Long>("time")
                if (time != null) {
                    NotificationShortcutPrefs.getInstance(appContext).setNextWeightNotificationShownTime(time)
                }
                result.success(null)
            }
            "getNextWeightNotificationTime" -> result.success(NotificationShortcutPrefs.getInstance(appContext).getNextWeightNotificationShownTime())
            "canUseFullScreenIntent" -> result.success(NotificationUtils.canUseFullScreenIntent(appContext))
            else -> {
                // Tells Dart that no handler exists, which surfaces there as a missing-plugin
                // error.
                result.notImplemented()
            }
        }
    }

    private fun handleInitCelebrityPush(result: Result) {
        // Hands the start to ReminderController with the application context and replies at once,
        // without waiting for that work.
        ReminderController.start(appContext)
        result.success(null)
    }

    private fun handleScheduleWaterNotification(call: MethodCall, result: Result) {
        // Every argument is required: a missing key makes `!!` throw before any state is written.
        val channelId = call.argument<String>("channelId")!!
        val id = call.argument<Int>("id")!!
        val buttonTitle = call.argument<String>("buttonTitle")!!
        val startTime = call.argument<Int>("startTime")!!
        val endTime = call.argument<Int>("endTime")!!
        val interval = call.argument<Int>("interval")!!
        // Title and body lists are stored empty, because the texts come from messagePairs and not
        // from Dart.
        saveNotificationDetails(WaterReminderNotification(channelId, id, emptyList<String>(), emptyList<String>(), buttonTitle, startTime, endTime, interval))
        // Resets the rotation index so the next reminder starts from the first pair of the new
        // shuffled order.
        saveNotificationIndex(0)
        // Reshuffles before scheduling, so each schedule change gives a new message order.
        loadMessages()
        // Must run after saveNotificationDetails, because it reads the schedule back from
        // preferences. Reading it earlier would use the old window.
        scheduleNextWaterAlarm()
        NotificationShortcutPrefs.getInstance(appContext).setReminderIntervalSeconds(interval)
        result.success(null)
    }


    private fun handleScheduleWeightNotification(call: MethodCall, result: Result) {
        // Both the remote flag and the user's setting must be on. Otherwise the call only replies
        // success and stores nothing.
        if (RemoteConfigFlags.isWeightPushEnabled()) {
            if (NotificationShortcutPrefs.getInstance(appContext).isWeightNotificationEnabled) {
                // channelId and id are required only inside this branch, so a call with missing
                // arguments passes silently when either gate is off.
                NotificationShortcutPrefs.getInstance(appContext).weightNotification = ReminderNotification(call.argument<String>("channelId")!!, call.argument<Int>("id")!!)
                WeightNotificationHelper.refresh(appContext)
            }
        }
        result.success(null)
    }

    private fun handleShowAssessmentNotification(call: MethodCall, result: Result) {
        // When assessment pushes are off, the handler returns at this point.
        if (!NotificationShortcutPrefs.getInstance(appContext).isAssessmentPushEnabled()) {
            return
        }
        // All seven arguments are required, and a missing one throws at its `!!`.
        val channelId = call.argument<String>("channelId")!!
        val id = call.argument<Int>("id")!!
        val title = call.argument<String>("title")!!
        val body = call.argument<String>("body")!!
        val buttonTitle = call.argument<String>("button")!!
        val closeTitle = call.argument<String>("closeButton")!!
        val assessmentId = call.argument<String>("assessmentId")!!
        NotificationUtils.showAssessmentNotification(appContext, channelId, id, title, body, buttonTitle, closeTitle, assessmentId)
        result.success(null)
    }

    private fun handleCancelWaterNotification(result: Result) {
        val notification = loadNotificationDetails()
        // With no AlarmManager the cancel is skipped, but Dart still gets success.
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            // PendingIntent matching ignores extras, so this bare intent with the same component,
            // action and request code finds the alarm made by scheduleAlarm, which also carries
            // extraAlarmMillis.
            val intent = Intent(appContext, AlarmReceiver::class.java)
            intent.action = "startWaterScreenOffNotification"
            // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there. The flags must stay compatible with those in scheduleAlarm.
            var flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            try {
                // Uses the stored notification id as the request code, so it must be the same id
                // that scheduleNextWaterAlarm used when it set the alarm.
                val pendingIntent = PendingIntent.getBroadcast(appContext, notification.id, intent, flag)
                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                }
        }
        result.success(null)
    }

    private fun handleCancelWeightNotification(result: Result) {
        // Also cancels task 1 in TaskScheduler alongside the "recordWeight" alarm.
        TaskScheduler.getInstance().cancel(1)
        val notification = NotificationShortcutPrefs.getInstance(appContext).weightNotification
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            // Matches an alarm by component, action and the stored weight notification id. Extras
            // play no part in the match.
            val intent = Intent(appContext, AlarmReceiver::class.java)
            intent.action = "recordWeight"
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            try {
                val pendingIntent = PendingIntent.getBroadcast(appContext, notification.notificationId, intent, flag)
                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                }
        }
        result.success(null)
    }

    private fun handleGetWaterReminderAction(call: MethodCall, result: Result) {
        // Reads the extras of the intent that launched the current activity. Nothing here clears
        // them, so repeated calls on the same intent return the same map.
        if (activity?.intent?.hasExtra("water_reminder_action") == true) {
            val action = activity?.intent?.getStringExtra("water_reminder_action")
            val isFromPush = activity?.intent?.getBooleanExtra("water_reminder_is_from_push", false)
            val actionIndex = activity?.intent?.getIntExtra("water_reminder_action_index", 0)
            val assessmentId = activity?.intent?.getStringExtra("assessment_id")
            // Keys match those sent by onNewIntent, so Dart can handle cold-start and warm-start
            // taps in the same way.
            val map = mapOf("action" to action, "isFromPush" to isFromPush, "actionIndex" to actionIndex, "assessmentId" to assessmentId)
            // Replies before the analytics and notification cleanup, so Dart is not kept waiting
            // on them.
            result.success(map)
            // Analytics fire only when Dart passes logEventEnabled true. A missing argument counts
            // as false.
            val logEventEnabled = call.argument<Boolean>("logEventEnabled") == true
            if (logEventEnabled) {
                // The index extra is present only on intents built like launchCelebrityPage's, so
                // only those count as header-push clicks.
                if (activity?.intent?.hasExtra("water_reminder_action_index") == true) {
                    AnalyticsTracker.trackEvent("watertest_headerpush_clicked")
                }
                if (activity?.intent?.getBooleanExtra("is_from_unlock_screen", false) == true) {
                    AnalyticsTracker.trackEvent("header_push_withoutscreen_click")
                }
            }
            val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The notification id defaults to 0, and only positive ids are cancelled, so an intent
            // without the extra removes nothing.
            val id = activity?.intent?.getIntExtra("notification_id", 0) ?: 0
            if (id > 0) {
                notificationManager.cancel(id)
            }
        } else {
            // A launch without the action extra answers null, which tells Dart there is no pending
            // reminder action.
            result.success(null)
        }
    }

    private fun handleSetInstallTime(call: MethodCall, result: Result) {
        val installTime = call.argument<Long>("time")
        if (installTime != null) {
            NotificationShortcutPrefs.getInstance(appContext).setStartTime(installTime)
        }
        result.success(null)
    }

    private fun handleSetFluidUnit(call: MethodCall, result: Result) {
        val unit = call.argument<String>("unit")
        if (unit != null) {
            NotificationShortcutPrefs.getInstance(appContext).setFluidUnitDisplay(unit)
        }
        result.success(null)
    }


    private fun handleSetSound(call: MethodCall, result: Result) {
        val soundRes = call.argument<String>("soundRes")
        if (soundRes != null) {
            NotificationShortcutPrefs.getInstance(appContext).setWaterSoundRes(soundRes)
        }
        result.success(null)
    }


    private fun handleSetAssessmentList(call: MethodCall, result: Result) {
        val list = call.argument<String>("assessmentList")
        if (list != null) {
            NotificationShortcutPrefs.getInstance(appContext).setAssessmentPushDataList(list)
        }
        result.success(null)
    }
    private fun handleSetAge(call: MethodCall, result: Result) {
        val age = call.argument<Int>("age")
        if (age != null) {
            NotificationShortcutPrefs.getInstance(appContext).setUserProfileAge(age)
        }
        result.success(null)
    }

    private fun handleSetVip(call: MethodCall, result: Result) {
        val isVip = call.argument<Boolean>("isVip")
        if (isVip != null) {
            NotificationShortcutPrefs.getInstance(appContext).setVip(isVip)
        }
        result.success(null)
    }
    private fun handleSetAgeRange(call: MethodCall, result: Result) {
        val ageRange = call.argument<String>("ageRange")
        if (ageRange != null) {
            NotificationShortcutPrefs.getInstance(appContext).setUserAgeRange(ageRange)
        }
        result.success(null)
    }

    private fun handleSetAssessmentFinished(call: MethodCall, result: Result) {
        val id = call.argument<String>("id")!!
        NotificationShortcutPrefs.getInstance(appContext).addFinishedAssessmentId(id)
        result.success(null)
    }

    private fun handleSetAssessmentNotification(call: MethodCall, result: Result) {
        NotificationShortcutPrefs.getInstance(appContext).assessmentNotification = ReminderNotification(call.argument<String>("channelId")!!, call.argument<Int>("id")!!)
        result.success(null)
    }


    private fun handleSetAssessmentPushEnabled(call: MethodCall, result: Result) {
        val isEnabled = call.argument<Boolean>("isEnabled")
        if (isEnabled != null) {
            NotificationShortcutPrefs.getInstance(appContext).setAssessmentPushEnabled(isEnabled)
        }
        result.success(null)
    }

    private fun handleSetWaterNotificationEnabled(call: MethodCall, result: Result) {
        val enabled = call.argument<Boolean>("enabled")
        if (enabled != null) {
            // Writes straight to "notification_prefs" under the key that isNotificationEnabled
            // reads. Turning it off stops new alarms from being set but does not cancel one
            // already pending.
            getPrefs().edit().putBoolean("is_water_notification_enabled", enabled).apply()
        }
        result.success(null)
    }

    private fun handleSetInstallVersion(call: MethodCall, result: Result) {
        val version = call.argument<String>("version")
        if (version != null) {
            NotificationShortcutPrefs.getInstance(appContext).setInstallVersion(version)
        }
        result.success(null)
    }

    private fun handleSetGuideFinished(call: MethodCall, result: Result) {
        val isFinished = call.argument<Boolean>("isFinished")
        if (isFinished != null) {
            NotificationShortcutPrefs.getInstance(appContext).setGuideFinished(isFinished)
        }
        result.success(null)
    }

    private fun handleSetTestingFeatures(call: MethodCall, result: Result) {
        val isEnabled = call.argument<Boolean>("isEnabled")
        if (isEnabled != null) {
            // Forwards the flag to OrganicFeatureGate, which also decides isOrganicCandidate in
            // canUseFullScreenNotification.
            OrganicFeatureGate.setOrganicFeatureEnabled(appContext, isEnabled)
        }
        result.success(null)
    }

    private fun loadMessages() {
        // zip pairs by position and drops any extra entries from the longer array. For 5 titles
        // and 4 bodies, for example, 4 pairs remain.
        val titles = appContext.resources.getStringArray(R.array.water_push_titles)
        val bodies = appContext.resources.getStringArray(R.array.water_push_bodies)
        messagePairs = titles.zip(bodies).toMutableList()
        // Shuffling changes which text a given stored index selects after every reload.
        messagePairs.shuffle()
    }

    private fun getPrefs(): SharedPreferences {
        return appContext.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
    }

    fun loadNotificationDetails(): WaterReminderNotification {
        val sp = getPrefs()
        // Any parse failure becomes null, so broken JSON ends up in the default branch below.
        val notification = if (sp.contains("notification_details")) {
            try {
                Gson().fromJson(sp.getString("notification_details", null), WaterReminderNotification::class.java)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        // Missing or unreadable details fall back to the default notification
        if (notification?.channelId == null) {
            // Overwrites only when the key exists but is unreadable. When the key is absent, the
            // default is returned and nothing is written.
            if (sp.contains("notification_details")) {
                saveNotificationDetails(WaterReminderNotification.getDefault())
            }
            return WaterReminderNotification.getDefault()
        }
        return notification
    }

    private fun saveNotificationDetails(notification: WaterReminderNotification) {
        val sp = getPrefs()
        var json = ""
        try {
            json = Gson().toJson(notification)
        } catch (e: Exception) {
        }
        // The write goes through apply, so it is queued in memory at once and saved to disk later.
        sp.edit().putString("notification_details", json).apply()
    }

    fun saveNotificationIndex(index: Int) {
        val sp = getPrefs()
        sp.edit().putInt("notification_index", index).apply()
    }

    fun getNotificationIndex(): Int {
        val sp = getPrefs()
        // Defaults to 0 when no index has been saved.
        return sp.getInt("notification_index", 0)
    }

    fun getMessageCount(): Int {
        return messagePairs.size
    }

    fun getMessageTitle(index: Int): String {
        // An index outside the list falls back to the first pair.
        return if (index in 0 until messagePairs.size) {
            messagePairs[index].second
        } else {
            messagePairs[0].second
        }
    }

    fun getMessageBody(index: Int): String {
        // Uses the same fallback to the first pair as getMessageTitle.
        return if (index in 0 until messagePairs.size) {
            messagePairs[index].first
        } else {
            messagePairs[0].first
        }
    }

    private fun isNotificationEnabled(): Boolean {
        val sp = getPrefs()
        // Defaults to true, so reminders stay on until Dart calls setWaterNotificationEnabled with
        // false.
        return sp.getBoolean("is_water_notification_enabled", true)
    }

    fun scheduleNextWaterAlarm() {
        // Returns before touching alarms when water reminders are turned off.
        if (!isNotificationEnabled()) return
        val notification = loadNotificationDetails()
        val nowC = Calendar.getInstance()
        // Turns the current clock time into seconds since local midnight, the same unit as
        // startTime, endTime and interval.
        val nowSecs = nowC.get(Calendar.HOUR_OF_DAY) * 3600 + nowC.get(Calendar.MINUTE) * 60 + nowC.get(Calendar.SECOND)
        val scheduleC = Calendar.getInstance()
        // Starts from today at startTime. Its seconds part is dropped because SECOND is set to 0.
        scheduleC.set(Calendar.HOUR_OF_DAY, notification.startTime / 3600)
        scheduleC.set(Calendar.MINUTE, (notification.startTime % 3600) / 60)
        scheduleC.set(Calendar.SECOND, 0)
        scheduleC.set(Calendar.MILLISECOND, 0)
        // Before the start time the alarm stays at today's start; past the last slot it moves to tomorrow
        if (nowSecs < notification.startTime) {
        } else if (nowSecs < notification.endTime - notification.interval) {
            // Takes the number of whole intervals since the start, plus one, to reach the next
            // slot. With start 28800 (08:00), interval 3600 and now 10:20 (37200), (8400 / 3600 +
            // 1) * 3600 = 10800, giving 11:00.
            val secondsToAdd = ((nowSecs - notification.startTime) / notification.interval + 1) * notification.interval
            scheduleC.add(Calendar.SECOND, secondsToAdd)
        } else {
            // For example, with endTime 79200 (22:00) the last slot handled by the branch above
            // starts at 75600 (21:00), so from 21:00 on the alarm moves to 08:00 tomorrow.
            scheduleC.add(Calendar.DAY_OF_MONTH, 1)
        }
        val scheduleTime = scheduleC.getTimeInMillis()

        // Only sets the alarm, the shortcut date and the shortcut refresh when the computed time
        // is not in the past.
        if (scheduleTime >= System.currentTimeMillis()) {
            Log.d("WaterReminderPlugin", "Set alarm: " + scheduleTime + ", id:" + notification.id)
            scheduleAlarm(scheduleTime, notification.id)
            NotificationShortcutPrefs.getInstance(appContext).setShortCutNextReminderDate(scheduleTime)
            // Refreshes the shortcut service after the new reminder date is stored, so it shows
            // that date.
            ShortcutPlugin.getInstance(appContext).refreshService()
        }
    }

    private fun scheduleAlarm(time: Long, id: Int) {
        val intent = Intent(appContext, AlarmReceiver::class.java)
        intent.action = "startWaterScreenOffNotification"
        // The planned time travels as an extra, but PendingIntent matching ignores it, so the
        // cancel in handleCancelWaterNotification still matches this alarm.
        intent.putExtra("extraAlarmMillis", time)
        var flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // With FLAG_UPDATE_CURRENT and the same id, each call replaces the previous pending alarm
        // instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(appContext, id, intent, flag)
        try {
            // A failure from AlarmScheduler is only printed, so the caller gets no sign that no
            // alarm was set.
            AlarmScheduler.scheduleAlarm(appContext, time, pendingIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendReminder(showInNotification: Boolean, channelId: String, id: Int, title: String, body: String) {
        // Must run before reading waterCurrent, or yesterday's intake could make the goal look
        // already met today.
        clearInvalidDate()
        val water = NotificationShortcutPrefs.getInstance(appContext)
        val current = water.waterCurrent
        val budget = water.waterBudget
        // Sends nothing once the day's intake reaches the budget.
        if (current >= budget) {
            return
        }

        // Full-screen reminder instead of a notification when it is allowed and due
        if (!showInNotification) {
            // The full-screen path needs all of these at once: the caller asked for no
            // notification, the gate allows it, overlay permission is granted and the screen is
            // due. If any check fails, control falls through to the normal notification.
            if (canUseFullScreenNotification()) {
                if (canDrawOverlays()) {
                    if (isNextAlarmDue()) {

                        // CachedEngineIntentBuilder opens the activity on the engine cached under
                        // "waterReminderEngine", so that engine must already be in
                        // FlutterEngineCache.
                        val intent = FlutterActivity.CachedEngineIntentBuilder(WaterReminderActivity::class.java, "waterReminderEngine").build(appContext)
                        // NEW_TASK is needed because the start comes from the application context,
                        // and CLEAR_TASK replaces any task already present.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("key_title", title)
                        intent.putExtra("key_body", body)
                        intent.putExtra("key_is_top_permission", true)
                        appContext.startActivity(intent)
                        return
                    }
                }
            }

        }

        NotificationUtils.showHomeNotification(appContext, showInNotification, channelId, id, title, body, buildSoundUri())
        // Records the time of this notification chance. A notification is posted, not a
        // full-screen showing.
        NotificationShortcutPrefs.getInstance(appContext).recordScreenChanceTime(System.currentTimeMillis())
        if (NotificationUtils.hasNotificationPermission(appContext) && showInNotification) {
            // Preloads an app-open ad only when the notification is visible, permission is
            // granted, the remote flag is on and the user is not VIP.
            if (RemoteConfig.getInstance().getBoolean("preload_appopen_chance") && !NotificationShortcutPrefs.getInstance(appContext).isVip()) {
                AppOpenAdManager.preload(1)
            }
        }
    }

    fun clearInvalidDate() {
        val water = NotificationShortcutPrefs.getInstance(appContext)
        val lastUpdateDate = water.getLastUpdateCurrentWaterDate()
        // Compares with today's formatted date, so the first reminder on a new day resets the
        // intake to zero.
        if (lastUpdateDate != DateFormatter.getCurrentDate()) {
            water.setWaterCurrent(0)
        }
    }

    fun canUseFullScreenNotification(): Boolean {
        // Returns false only for organic candidates whose remote strategy is "noad". Every other
        // case allows full screen.
        if (OrganicFeatureGate.isOrganicCandidate(appContext)) {
            val controlType = RemoteConfig.getInstance().getString("nature_control_strategy")
            if (controlType == "noad") {
                return false
            }
        }
        return true
    }

    // True when the last full-screen showing is older than the oldest of the recorded chance times
    private fun isNextAlarmDue(): Boolean {

        val values = NotificationShortcutPrefs.getInstance(appContext).getLastThreeNotificationScreenChanceTime()
        // Fewer than three recorded chances means never due. For example, with values [100, 200,
        // 300] and lastShown 50 it is due, while lastShown 150 is not.
        if (values.size < 3) {
            return false
        }
        var earliest = values.min()
        val lastShown = NotificationShortcutPrefs.getInstance(appContext).getLastNotificationScreenShowTime()

        return lastShown < earliest
    }

    private fun canDrawOverlays(): Boolean {
        // Before Android 6.0 (M) the overlay permission is granted at install, so no runtime check
        // exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        return Settings.canDrawOverlays(appContext)
    }

    fun buildSoundUri(): Uri? {
        val soundResName = NotificationShortcutPrefs.getInstance(appContext).waterSoundRes
        if (soundResName != null && soundResName != "") {
            // getIdentifier returns 0 for an unknown name, and the method then returns null.
            val resId = appContext.resources.getIdentifier(soundResName, "raw", appContext.packageName)
            if (resId > 0) {
                // Builds an android.resource URI from the package name and the numeric raw
                // resource id.
                return Uri.parse("android.resource://" + appContext.packageName + "/" + resId)
            }
        }
        return null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onNewIntent(intent: Intent): Boolean {
        if (intent.hasExtra("water_reminder_action")) {
            val action = intent.getStringExtra("water_reminder_action")
            val isFromPush = intent.getBooleanExtra("water_reminder_is_from_push", false)
            val actionIndex = intent.getIntExtra("water_reminder_action_index", 0)
            val assessmentId = intent.getStringExtra("assessment_id")
            val map = mapOf("action" to action, "isFromPush" to isFromPush, "actionIndex" to actionIndex, "assessmentId" to assessmentId)
            // Pushes the action to Dart immediately, since the activity is already running and
            // will not call getWaterReminderAction again for this tap.
            channel?.invokeMethod("onWaterReminderAction", map)
            if (intent.hasExtra("water_reminder_action_index")) {
                AnalyticsTracker.trackEvent("watertest_headerpush_clicked")
            }
            if (intent.getBooleanExtra("is_from_unlock_screen", false)) {
                AnalyticsTracker.trackEvent("header_push_withoutscreen_click")
            }
            // Replaces the activity's intent, so a later getWaterReminderAction sees this tap and
            // not the original launch.
            activity?.setIntent(intent)
            // Returning true marks the intent as handled by this listener.
            return true
        }
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Intents without the reminder action still cancel their notification when they carry a
        // positive id. Reminder intents skip this cleanup here.
        val id = intent.getIntExtra("notification_id", 0)
        if (id > 0) {
            notificationManager.cancel(id)
        }
        return false
    }
    fun launchPage(context: Activity, pageAction: String) {
        val launchIntent = Intent(context, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops the current task, so MainActivity starts fresh
        // and reads the action from its launch intent.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        launchIntent.putExtra("water_reminder_action", pageAction)
        launchIntent.putExtra("water_reminder_is_from_push", false)
        context.startActivity(launchIntent)
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // requestDismissKeyguard exists from Android 8.0 (O) and only runs when the device is
        // locked. Below that, the page opens behind the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km.isKeyguardLocked) {
            km.requestDismissKeyguard(context, null)
        }
    }
    fun launchHomeFromPush(context: Activity) {
        val launchIntent = Intent(context, MainActivity::class.java)
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Sends the fixed action "jumpToHome"; otherwise it builds the same launch as launchPage.
        launchIntent.putExtra("water_reminder_action", "jumpToHome")
        launchIntent.putExtra("water_reminder_is_from_push", false)
        context.startActivity(launchIntent)
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km.isKeyguardLocked) {
            km.requestDismissKeyguard(context, null)
        }
    }
    fun launchReminderSetting(context: Activity) {
        val launchIntent = Intent(context, MainActivity::class.java)
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Sends the fixed action "jumpToReminderSetting"; otherwise it builds the same launch as
        // launchPage.
        launchIntent.putExtra("water_reminder_action", "jumpToReminderSetting")
        launchIntent.putExtra("water_reminder_is_from_push", false)
        context.startActivity(launchIntent)
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km.isKeyguardLocked) {
            km.requestDismissKeyguard(context, null)
        }
    }
    fun launchCelebrityPage(context: Activity, index: Int) {
        val launchIntent = Intent(context, MainActivity::class.java)
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        launchIntent.putExtra("water_reminder_action", "jumpToCelebrityPage")
        // Adding the index extra makes the intent count as a header-push click in
        // getWaterReminderAction and onNewIntent, and reaches Dart as actionIndex.
        launchIntent.putExtra("water_reminder_action_index", index)
        launchIntent.putExtra("is_header_push_clicked", false)
        launchIntent.putExtra("water_reminder_is_from_push", false)
        context.startActivity(launchIntent)
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km.isKeyguardLocked) {
            km.requestDismissKeyguard(context, null)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
        // Registers for new intents so onNewIntent gets taps while the activity is running.
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Drops the activity during a configuration change. The next binding sets it again in
        // onReattachedToActivityForConfigChanges.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
        // The new binding needs the listener registered again.
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }


    companion object {
        /**
         * Holds the shared plugin. The suppression is for the static field, which stores an object
         * whose context is the application context.
         */
        @SuppressLint("StaticFieldLeak")

        private var instance: WaterReminderPlugin? = null

        /**
         * Double-checked creation under the companion lock. Only the first caller's context is
         * used, and later contexts are ignored.
         */
        fun getInstance(context: Context): WaterReminderPlugin {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = WaterReminderPlugin(context)
                    }
                }
            }
            return instance!!
        }
    }
}

/*
 * Keeps app-wide settings and notification state in one private SharedPreferences file: water and
 * energy counters, drink presets, badge and schedule flags, reminder timing, push counters and
 * assessment data. Callers get it through getInstance, so every screen and service shares one
 * object built from the application context. Each write goes through an editor committed with
 * apply(), so later reads in this process see the new value at once while the disk write happens
 * asynchronously. Some values are stored as comma-separated strings or Gson JSON and are parsed
 * again on every read.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.Date
import com.google.gson.reflect.TypeToken
import net.obnolin.water_app.reminder.ReminderNotification
import net.obnolin.water_app.unlock.AssessmentPushData

class NotificationShortcutPrefs (context: Context) {
    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees the instance only after another
         * thread has fully built and published it.
         */
        @Volatile
        private var instance: NotificationShortcutPrefs? = null

        /**
         * Double-checked locking: the outer null check avoids locking once the instance exists,
         * and the inner check stops two threads that both saw null from each building one; the
         * context passed on later calls is ignored.
         */
        fun getInstance(context: Context): NotificationShortcutPrefs =
            instance ?: synchronized(this) {
                instance ?: NotificationShortcutPrefs(context).also { instance = it }
            }
    }

    /**
     * Taking applicationContext keeps the long-lived singleton from holding on to an Activity
     * context.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE)

    /**
     * Generic accessors share the key space with the named keys below, so putInt("water_current",
     * x) changes the same value waterCurrent reads.
     */
    fun getInt(key: String, defaultValue: Int = 0): Int = prefs.getInt(key, defaultValue)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    val waterCurrent: Int
        get() = prefs.getInt("water_current", 0)

    fun setWaterCurrent(value: Int) {
        prefs.edit().putInt("water_current", value).apply()
    }

    /**
     * A budget of 1000 is reported until saveWater stores one.
     */
    val waterBudget: Int
        get() = prefs.getInt("water_budget", 1000)

    /**
     * Both keys go into one editor, so they are committed together rather than as two separate
     * writes.
     */
    fun saveWater(current: Int, budget: Int) {
        prefs.edit().apply {
            putInt("water_current", current)
            putInt("water_budget", budget)
            apply()
        }
    }

    /**
     * Each preset label and icon falls back to its literal default when unset; the elvis operator
     * also covers a null from the platform getString.
     */
    fun getWaterFirstStr(): String {
        return prefs.getString("water_first_str", "100 ml") ?: "100 ml"

    }
    fun getWaterSecondStr(): String {
        return prefs.getString("water_second_str", "200 ml") ?: "200 ml"

    }
    fun getWaterThirdStr(): String {
        return prefs.getString("water_third_str", "500 ml") ?: "500 ml"
    }

    fun getWaterFirstIcon(): String {
        return prefs.getString("water_first_icon", "water") ?: "water"
    }
    fun getWaterSecondIcon(): String {
        return prefs.getString("water_second_icon", "water") ?: "water"
    }
    fun getWaterThirdIcon(): String {
        return prefs.getString("water_third_icon", "water") ?: "water"
    }

    /**
     * All six preset strings are committed in one edit, so labels and icons change together.
     */
    fun setWaterPresets(
        first: String ,
        second: String ,
        third: String ,
        firstIcon: String,
        secondIcon: String,
        thirdIcon: String
    ) {
        prefs.edit().apply {
            putString("water_first_str", first)
            putString("water_second_str", second)
            putString("water_third_str", third)
            putString("water_first_icon", firstIcon)
            putString("water_second_icon", secondIcon)
            putString("water_third_icon", thirdIcon)
            apply()
        }
    }

    /** 能量 当前值 */
    val energyCurrent: Int
        get() = prefs.getInt("energy_current", 0)

    /** 能量 预算 */
    val energyBudget: Int
        get() = prefs.getInt("energy_budget", 1000)


    /**
     * Same single-edit pattern as saveWater, for the energy pair.
     */
    fun saveEnergy(current: Int, budget: Int) {
        prefs.edit().apply {
            putInt("energy_current", current)
            putInt("energy_budget", budget)
            apply()
        }
    }

    /**
     * The block-form apply is Kotlin's scope function and returns the editor; the trailing
     * no-argument apply() is the Editor call that commits the write.
     */
    fun setLastUpdateCurrentWaterDate(date: String) {
        prefs.edit().apply {
            putString("last_update_current_water_date", date)
        }.apply()
    }

    /**
     * Returns an empty string, not null, when no date has ever been saved.
     */
    fun getLastUpdateCurrentWaterDate(): String? {
        return prefs.getString("last_update_current_water_date", "")
    }


    /** 开启某个角标时，先关闭全部角标 */
    fun setBadgeEnabled(index: Int, enabled: Boolean) {
        // Enabling clears badge keys 0 through 4 before setting the chosen one; for example
        // setBadgeEnabled(2, true) writes false for 0–4 and then true for 2, so at most one of
        // those is on. Disabling writes only the given index.
        val editor = prefs.edit()
        if (enabled) {
            (0..4).forEach {
                editor.putBoolean("badge_enabled_$it", false)
            }
        }

        editor.putBoolean("badge_enabled_$index", enabled)
        editor.apply()
    }

    /**
     * Flag and time for a badge index share one edit, so they are committed together.
     */
    fun setScheduleBadge(index: Int, enabled: Boolean, timeMills: Long) {
        val editor = prefs.edit()
        editor.putBoolean("schedule_enabled_badge_$index", enabled)
        editor.putLong("schedule_time_badge_$index", timeMills)
        editor.apply()
    }

    /**
     * With no stored time this gives Date(0), the epoch, rather than null.
     */
    fun getScheduleTimeBadge(index: Int): Date {
        return Date(prefs.getLong("schedule_time_badge_$index", 0))
    }

    /** 是否是 VIP 用户 */
    fun isVip(): Boolean = prefs.getBoolean("is_vip", false)

    fun setStartTime(time: Long) {
        prefs.edit().putLong("start_time", time).apply()
    }

    fun getStartTime(): Long {
        return prefs.getLong("start_time", 0)
    }

    fun setVip(value: Boolean) {
        prefs.edit().putBoolean("is_vip", value).apply()
    }

    /** 水声资源，默认 "pour_water1" */
    val waterSoundRes: String?
        get() = prefs.getString("water_sound_res", "pour_water1")

    fun setWaterSoundRes(sound: String) {
        prefs.edit().putString("water_sound_res", sound).apply()
    }

    /**
     * Unset badge and schedule flags read as false.
     */
    fun isBadgeEnabled(index: Int): Boolean = prefs.getBoolean("badge_enabled_$index", false)

    fun isScheduleEnabledBadge(index: Int): Boolean = prefs.getBoolean("schedule_enabled_badge_$index", false)

    val style: Int
        get() = prefs.getInt("style", 0)

    fun setStyle(value: Int) {
        prefs.edit().putInt("style", value).apply()
    }

    /** 用户用的单位 */
    val fluidUnitDisplay: String
        get() = prefs.getString("fluid_unit_display", "ml") ?: "ml"

    fun setFluidUnitDisplay(unitDisplay: String) {
        prefs.edit().putString("fluid_unit_display", unitDisplay).apply()
    }


    fun setGuideFinished(value: Boolean) {
        prefs.edit().putBoolean("is_guide_finished", value).apply()
    }

    /**
     * These toggles default to true until explicitly written false.
     */
    var isServiceEnabled: Boolean
        get() = prefs.getBoolean("service_enabled", true)
        set(value) = prefs.edit().putBoolean("service_enabled", value).apply()

    var isWeightNotificationEnabled: Boolean
        get() = prefs.getBoolean("is_weight_notification_enabled", true)
        set(value) = prefs.edit().putBoolean("is_weight_notification_enabled", value).apply()

    var isWaterToggleStyleNewEnabled: Boolean
        get() = prefs.getBoolean("is_water_toggle_style_new_enabled", true)
        set(value) = prefs.edit().putBoolean("is_water_toggle_style_new_enabled", value).apply()

    /**
     * If the key is missing, the stored JSON fails to parse, or Gson returns null, the getter
     * falls back to ReminderNotification("1003", 300); each read builds a new object, so changes
     * to a returned value are stored only through the setter.
     */
    var weightNotification: ReminderNotification
        get() = if (prefs.contains("weight_notification"))
            try { Gson().fromJson(prefs.getString("weight_notification", null), ReminderNotification::class.java) } catch (e: Exception) { null } ?: ReminderNotification("1003", 300)
        else ReminderNotification("1003", 300)
        set(notification) = prefs.edit().putString("weight_notification", Gson().toJson(notification)).apply()

    /**
     * Same fallback rules as weightNotification, with ReminderNotification("1005", 500) as the
     * default.
     */
    var assessmentNotification: ReminderNotification
        get() = if (prefs.contains("assessment_notification"))
            try { Gson().fromJson(prefs.getString("assessment_notification", null), ReminderNotification::class.java) } catch (e: Exception) { null } ?: ReminderNotification("1005", 500)
        else ReminderNotification("1005", 500)
        set(notification) = prefs.edit().putString("assessment_notification", Gson().toJson(notification)).apply()

    fun setCalorieToggleEnabled(value: Boolean) {
        prefs.edit().putBoolean("is_calorie_toggle_enabled", value).apply()
    }

    fun isCalorieToggleEnabled(): Boolean = prefs.getBoolean("is_calorie_toggle_enabled", false)

    fun setInstallVersion(version: String) {
        prefs.edit().putString("install_version", version).apply()
    }

    /** 最多保存三个时间 */
    fun recordScreenChanceTime(time: Long) {
        // Only the last two stored times are kept once three exist, then the new time is
        // appended, so the string never holds more than three comma-separated values.
        val lastThreeChanceList = getLastThreeNotificationScreenChanceTime().let { list ->
            if (list.size >= 3) {
                // Example: stored "10,20,30" plus time 40 gives takeLast(2) = [20, 30], saved as
                // "20,30,40"; with only "10,20" stored it becomes "10,20,40".
                list.takeLast(2)
            } else {
                list
            }
        }
        prefs.edit().apply {
            putString(
                "last_three_notification_screen_chance_time",
                lastThreeChanceList.toMutableList().apply {
                    add(time)
                }.joinToString(",") { it.toString() }
            )
            apply()
        }
    }

    /**
     * An empty or missing string gives an empty list; otherwise each comma-separated piece is
     * parsed with toLong, which throws NumberFormatException if a piece is not a number.
     */
    fun getLastThreeNotificationScreenChanceTime(): List<Long> {
        return prefs.getString("last_three_notification_screen_chance_time", "")?.let { str ->
            if (str.isEmpty()) {
                emptyList<Long>()
            } else {
                str.split(",").map {
                    it.toLong()
                }
            }
        } ?: emptyList<Long>()
    }

    fun isAssessmentPushEnabled(): Boolean = prefs.getBoolean("is_assessment_push_enabled", true)

    fun setAssessmentPushEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("is_assessment_push_enabled", enabled).apply()
    }

    /**
     * An empty string, a JSON parse failure or a null result all give an empty list; the anonymous
     * TypeToken subclass keeps the List<AssessmentPushData> element type that Gson needs at
     * runtime.
     */
    fun getAssessmentPushDataList(): List<AssessmentPushData> {
        val json = prefs.getString("assessment_push_data_list", "") ?: ""
        if (json.isEmpty()) return emptyList()
        return try {
            Gson().fromJson<List<AssessmentPushData>>(json, object : TypeToken<List<AssessmentPushData>>() {}.type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }
    /**
     * The string is stored exactly as given, so it must be JSON shaped as a list of
     * AssessmentPushData; anything else makes the getter return an empty list.
     */
    fun setAssessmentPushDataList(dataList: String) {
        prefs.edit().putString("assessment_push_data_list", dataList).apply()
    }

    /** pushTest 文案下标 */
    fun getPushTestTextIndex(): Int = prefs.getInt("push_test_text_index", 0)
    fun setPushTestTextIndex(index: Int) {
        prefs.edit().putInt("push_test_text_index", index).apply()
    }

    /**
     * Ids are split on commas, so an id that contains a comma comes back as two entries.
     */
    fun getFinishedAssessmentIds(): MutableList<String> {
        return prefs.getString("finished_assessment_ids", "")?.let { list ->
            if (list.isEmpty()) {
                mutableListOf()
            } else {
                list.split(",").toMutableList()
            }
        }?:mutableListOf<String>()
    }

    /**
     * Reads the current list, appends, and rewrites the whole string; duplicates are not checked,
     * so adding the same id twice stores it twice.
     */
    fun addFinishedAssessmentId(assessmentId: String) {
        val ids =getFinishedAssessmentIds()
        ids.add(assessmentId)
        prefs.edit().putString("finished_assessment_ids", ids.joinToString(",")).apply()
    }

    fun getNextWeightNotificationShownTime(): Long {
        return prefs.getLong("next_weight_notification_shown_time", 0)
    }
    fun setNextWeightNotificationShownTime(time: Long) {
        prefs.edit().putLong("next_weight_notification_shown_time", time).apply()
    }

    /** 提醒间隔（秒） */
    fun setReminderIntervalSeconds(seconds: Int) {
        prefs.edit().putInt("reminder_interval_seconds", seconds).apply()
    }

    /**
     * Defaults to 60 * 60 = 3600 seconds, one hour.
     */
    fun getReminderIntervalSeconds(): Int = prefs.getInt("reminder_interval_seconds", 60 * 60)

    /** 快捷记录到期时间（毫秒），0 表示未设置 */
    fun getShortCutNextReminderDate(): Long = prefs.getLong("short_cut_next_reminder_date", 0)

    fun setShortCutNextReminderDate(timeMills: Long) {
        prefs.edit().putLong("short_cut_next_reminder_date", timeMills).apply()
    }
    /**
     * Uses the largest of the stored times rather than the last one in the list, and gives 0 when
     * none are stored.
     */
    fun getLastNotificationScreenChanceTime(): Long {
        return getLastThreeNotificationScreenChanceTime().maxOrNull() ?: 0
    }

    fun getLastUnlockPushShowTime(): Long {
        return prefs.getLong("last_unlock_push_show_time", 0)
    }

    fun getCelebrityPushBodyIndex(): Int {
        return prefs.getInt("celebrity_push_body_index", 0)
    }

    fun setCelebrityPushBodyIndex(value: Int) {
        prefs.edit().putInt("celebrity_push_body_index", value).apply()
    }

    fun getLastCelebrityPushShownTime(): Long {
        return prefs.getLong("last_celebrity_push_shown_time", 0L)
    }

    fun setLastCelebrityPushShownTime(value: Long) {
        prefs.edit().putLong("last_celebrity_push_shown_time", value).apply()
    }

    fun getScreenPushShownCount(): Int {
        return prefs.getInt("screen_push_shown_count", 0)
    }

    fun setScreenPushShownCount(value: Int) {
        prefs.edit().putInt("screen_push_shown_count", value).apply()
    }

    fun getLastNotificationScreenShowTime(): Long {
        return prefs.getLong("last_notification_screen_show_time", 0)
    }

    fun setLastNotificationScreenShowTime(value: Long) {
        prefs.edit().putLong("last_notification_screen_show_time", value).apply()
    }

    fun getScreenNotificationShownCount(): Int {
        return prefs.getInt("screen_notification_shown_count", 0)
    }

    fun getScreenNotificationClickCount(): Int {
        return prefs.getInt("screen_notification_click_count", 0)
    }

    /**
     * Reads the count and writes count + 1 in a new edit; starting from nothing this stores 1.
     */
    fun incrementScreenNotificationShownCount() {
        prefs.edit().putInt("screen_notification_shown_count", getScreenNotificationShownCount() + 1).apply()
    }

    /**
     * Same read-then-write pattern for the click counter.
     */
    fun incrementScreenNotificationClickCount() {
        prefs.edit().putInt("screen_notification_click_count", getScreenNotificationClickCount() + 1).apply()
    }

    fun setLastWaterAlertShowTime(value: Long) {
        prefs.edit().putLong("last_water_alert_show_time", value).apply()
    }

    fun setLastUnlockPushShowTime(value: Long) {
        prefs.edit().putLong("last_unlock_push_show_time", value).apply()
    }

    /**
     * Reads true until setScreenPushFirstShown(false) is called.
     */
    val isScreenPushFirstShown: Boolean
        get() = prefs.getBoolean("is_screen_push_first_shown", true)

    fun setScreenPushFirstShown(value: Boolean) {
        prefs.edit().putBoolean("is_screen_push_first_shown", value).apply()
    }

    /**
     * Age reads as 30 until setUserProfileAge stores another value.
     */
    fun getUserProfileAge(): Int = prefs.getInt("user_profile_age", 30)
    fun setUserProfileAge(age: Int) {
        prefs.edit().putInt("user_profile_age", age).apply()
    }

    fun setUserAgeRange(ageRange: String) {
        prefs.edit().putString("user_age_range", ageRange).apply()
    }

}

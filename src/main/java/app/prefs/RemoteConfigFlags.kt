/*
 * Reads feature flags from RemoteConfig, treating any exception from it as the flag being off or
 * as the given default.
 */
package app.prefs

import config.RemoteConfig
import java.util.Locale

object RemoteConfigFlags {

    fun isWeightPushEnabled(): Boolean {
        return try {
            // Only the exact string "true" enables the flag; values such as "TRUE" or "1" leave it
            // off.
            RemoteConfig.getInstance().getString("weight_push_enabled") == "true"
        } catch (e: Exception) {
            false
        }
    }

    fun isAssessmentEnabled(): Boolean {
        val language = Locale.getDefault().language
        // The default locale's language must be English or Portuguese before the remote value is
        // consulted.
        if (language != "en" && language != "pt") return false
        return try {
            RemoteConfig.getInstance().getString("assessment_enabled") == "true"
        } catch (e: Exception) {
            false
        }
    }

    fun isScreenPushFailedListenEnabled(): Boolean {
        return try {
            RemoteConfig.getInstance().getString("screen_push_failed_listen_enabled") == "true"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * defaultValue is used only when the read throws, not when the key simply has no remote value.
     */
    fun getDoubleFlag(key: String, defaultValue: Double): Double {
        return try {
            RemoteConfig.getInstance().getDouble(key)
        } catch (e: Exception) {
            defaultValue
        }
    }
}

package app.prefs

import bb.m_2
import java.util.Locale

object RemoteConfigFlags {

    fun isWeightPushEnabled(): Boolean {
        return try {
            m_2.q().s("weight_push_enabled") == "true"
        } catch (e: Exception) {
            false
        }
    }

    fun isAssessmentEnabled(): Boolean {
        val language = Locale.getDefault().language
        if (language != "en" && language != "pt") return false
        return try {
            m_2.q().s("assessment_enabled") == "true"
        } catch (e: Exception) {
            false
        }
    }

    fun isScreenPushFailedListenEnabled(): Boolean {
        return try {
            m_2.q().s("screen_push_failed_listen_enabled") == "true"
        } catch (e: Exception) {
            false
        }
    }

    fun getDoubleFlag(key: String, defaultValue: Double): Double {
        return try {
            m_2.q().o(key)
        } catch (e: Exception) {
            defaultValue
        }
    }
}

/*
 * Keeps install attribution in a private preferences file, which OrganicFeatureGate also opens,
 * and forwards events to AppsFlyer. saveOrganicInfo and saveAdjustInfo write the values, and the
 * getters read them back with fallback defaults. AdjustEventTracker, OrganicFeatureGate and
 * RegionChecker read getAdjustNetwork to judge attribution and organic status.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.appsflyer.AppsFlyerLib

object AttributionStore {

    private fun getPrefs(context: Context): SharedPreferences {
        // Using applicationContext opens the same file whichever Context is passed.
        return context.applicationContext.getSharedPreferences("af_user_status_pref", Context.MODE_PRIVATE)
    }

    fun logEvent(
        context: Context,
        eventName: String,
        eventValues: Map<String, Any>? = null
    ) {
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
    }

    /**
     * Each value is written only when it differs from what its getter currently returns.
     */
    fun saveOrganicInfo(context: Context, isOrganicUser: Boolean, media: String?, mediaSource: String?) {
        val prefs = getPrefs(context)

        if (isOrganicUser(context) != isOrganicUser) {
            prefs.edit().putBoolean("key_is_organic_user", isOrganicUser).apply()
        }
        // getMedia turns a missing value into an empty string, so a null media never matches and
        // is written on every call; putString with null removes the key.
        if (getMedia(context) != media) {
            prefs.edit().putString("key_media", media).apply()
        }
        if (getMediaSource(context) != mediaSource) {
            prefs.edit().putString("key_media_source", mediaSource).apply()
        }
    }

    fun saveAdjustInfo(
        context: Context,
        network: String,
        campaign: String,
        trackerToken: String,
        trackerName: String,
        adgroup: String,
        creative: String,
        fbInstallReferrer: String
    ) {
        val prefs = getPrefs(context)

        // All seven values go into one editor, so they are applied together.
        prefs.edit()
            .putString("key_adjust_network", network)
            .putString("key_adjust_campaign", campaign)
            .putString("key_adjust_trackerName", trackerName)
            .putString("key_adjust_trackerToken", trackerToken)
            .putString("key_adjust_adgroup", adgroup)
            .putString("key_adjust_creative", creative)
            .putString("key_adjust_referrer", fbInstallReferrer)
            .apply()
    }

    fun getAdjustNetwork(context: Context): String {
        val prefs = getPrefs(context)
        // "NA" marks that no network was stored; AdjustEventTracker.isAttributed tests for it.
        return prefs.getString("key_adjust_network", "NA") ?: "NA"
    }

    fun isOrganicUser(context: Context): Boolean {
        // A user counts as organic until saveOrganicInfo stores false.
        return getPrefs(context).getBoolean("key_is_organic_user", true) // 默认值为 true 表示有机用户
    }

    fun getMedia(context: Context): String {
        return getPrefs(context).getString("key_media", "") ?: ""
    }

    fun getMediaSource(context: Context): String {
        return getPrefs(context).getString("key_media_source", "") ?: "organic"
    }
}

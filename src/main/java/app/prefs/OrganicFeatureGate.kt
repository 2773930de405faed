/*
 * Stores an on/off flag in the same preferences file as AttributionStore and combines it with
 * attribution and region checks to classify a user as an organic candidate.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

object OrganicFeatureGate {

    fun isOrganicFeatureEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean("key_is_organic_feature_enabled", false)
    }

    fun setOrganicFeatureEnabled(context: Context, isEnabled: Boolean) {
        getPrefs(context).edit().putBoolean("key_is_organic_feature_enabled", isEnabled).apply()
    }

    fun isOrganicCandidate(context: Context): Boolean {
        // Once the flag is set, the user is never a candidate, whatever the other checks say.
        if (isOrganicFeatureEnabled(context)) {
            return false
        }

        // Checks run in order and the first match returns true, so an unattributed user never
        // reaches the region check.
        if (!AdjustEventTracker.isAttributed(context)) {
            return true
        }

        if (AttributionStore.getAdjustNetwork(context) == "Organic") {
            return true
        }

        // RegionChecker may cache a true result in preferences, so this call can change stored
        // state.
        if (RegionChecker.isPeerRegion(context)) {
            return true
        }

        return false
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("af_user_status_pref", Context.MODE_PRIVATE)
    }
}

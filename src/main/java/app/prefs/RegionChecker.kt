/*
 * Decides whether the device appears tied to the regions listed in isPeerRegion, using the locale,
 * the network and SIM country codes, and the stored Adjust network. A positive answer is cached in
 * default shared preferences, so later calls return true without checking again; a negative answer
 * is recomputed on every call.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import java.util.Locale

object RegionChecker {

    private fun getDefaultPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    private fun getLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The first locale in the list is the primary one.
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
    }

    fun isPeerRegion(context: Context): Boolean {
        // peer region is cache after first check
        val prefs = getDefaultPrefs(context)
        // Only true is ever cached, so once set the result stays true until that preference is
        // cleared.
        if (prefs.getBoolean("peer_utils_maybe", false)) {
            return true
        }

        // Either country code can be empty, for example with no SIM, and an empty code matches no
        // listed region.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkCountryIso = telephonyManager.networkCountryIso
        val simCountryIso = telephonyManager.simCountryIso
        val locale = getLocale(context)

        val peerRegions = listOf("cn", "hk", "sg")
        // Each test below can only switch the result on, so any single match is enough; a zh_TW
        // locale, for example, fails the country list but passes the language test.
        var isPeerRegion = peerRegions.contains(locale.country.lowercase(Locale.ROOT))

        if (locale.language.lowercase(Locale.ROOT).startsWith("zh")) {
            isPeerRegion = true
        }

        if (peerRegions.contains(networkCountryIso.lowercase(Locale.ROOT))) {
            isPeerRegion = true
        }

        if (peerRegions.contains(simCountryIso.lowercase(Locale.ROOT))) {
            isPeerRegion = true
        }

        var adjustData = AttributionStore.getAdjustNetwork(context)
        // A stored network of "Organic" in any letter case also counts as a match.
        if ("organic" == adjustData.lowercase(Locale.ROOT)) {
            isPeerRegion = true
        }

        if (isPeerRegion) {
            prefs.edit().putBoolean("peer_utils_maybe", true).apply()
        }

        return isPeerRegion
    }
}

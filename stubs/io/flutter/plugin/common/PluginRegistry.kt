// Stand-in for Flutter's PluginRegistry listeners (the Flutter engine is not served by any
// registry here).
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}

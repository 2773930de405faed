// Stand-in for Flutter's plug-in registry of an engine (the Flutter engine is not served by any
// registry here): attaches plug-ins to the engine and hands them the activity and its new intents.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val pluginBinding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    /**
     * Attaches [plugin] to the engine, and to the activity when one is attached; a second plug-in
     * of the same class is ignored.
     */
    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(pluginBinding)
        val binding = activityBinding
        if (binding != null && plugin is ActivityAware) plugin.onAttachedToActivity(binding)
    }

    fun attachToActivity(activity: Activity) {
        detachFromActivity()
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        if (activityBinding == null) return
        activityBinding = null
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    /**
     * Hands [intent] to each new-intent listener.
     */
    fun onNewIntent(intent: Intent) {
        activityBinding?.newIntentListeners?.forEach { it.onNewIntent(intent) }
    }
}

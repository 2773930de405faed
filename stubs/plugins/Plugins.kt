// Stand-ins for two Flutter plug-ins that come from outside packages and are attached to the
// reminder engine; they have no channel of their own here.
package plugins

import io.flutter.embedding.engine.plugins.FlutterPlugin

class EnginePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}

class SingletonPlugin private constructor() : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    companion object {
        private val instance = SingletonPlugin()

        @JvmStatic
        fun getInstance(): SingletonPlugin = instance
    }
}

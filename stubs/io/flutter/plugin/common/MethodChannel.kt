// Stand-in for Flutter's MethodChannel (the Flutter engine is not served by any registry here).
package io.flutter.plugin.common

/**
 * A named channel on a messenger: the platform side sets a handler for the Dart side's calls and
 * invokes methods on the Dart side.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokeOnDart(name, MethodCall(method, arguments))
    }
}

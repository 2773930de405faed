// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served by any registry here).
// It carries method calls in process, as objects, with no message codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun invokeOnDart(channel: String, call: MethodCall)
}

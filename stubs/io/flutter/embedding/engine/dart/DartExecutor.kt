// Stand-in for Flutter's DartExecutor (the Flutter engine is not served by any registry here).
// It plays the Dart side of the engine's channels for the start example and the tests.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val invokedOnDart = HashMap<String, MutableList<MethodCall>>()

    /**
     * What the platform side answered to one call: a success value, an error, or not implemented.
     */
    class Reply : MethodChannel.Result {
        var replied = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            replied = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replied = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            replied = true
            notImplemented = true
        }
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeOnDart(channel: String, call: MethodCall) {
        invokedOnDart.getOrPut(channel) { ArrayList() }.add(call)
    }

    /**
     * The Dart side calls [method] on [channel]; a channel with no handler answers not
     * implemented, and a handler that throws answers an error, as the engine does.
     */
    fun invokeFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        try {
            if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
        return reply
    }

    /**
     * The calls that the platform side has invoked on the Dart side of [channel], oldest first.
     */
    fun invokedOnDart(channel: String): List<MethodCall> = invokedOnDart[channel].orEmpty()
}

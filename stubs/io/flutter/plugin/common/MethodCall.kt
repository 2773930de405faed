// Stand-in for Flutter's MethodCall (the Flutter engine is not served by any registry here).
package io.flutter.plugin.common

/**
 * A method name and its arguments, as one side of a channel sends them.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * The value under [key] when the arguments are a map, else null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

// Stand-in for the remote-config service (its server can't be had here): the server's values are
// a map that the start example or a test fills; a missing key gives "", false, 0.0.
package config

class RemoteConfig private constructor() {
    val values = HashMap<String, String>()

    fun getString(key: String): String = values[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).equals("true", ignoreCase = true)

    fun getDouble(key: String): Double = getString(key).toDoubleOrNull() ?: 0.0

    companion object {
        private val instance = RemoteConfig()

        @JvmStatic
        fun getInstance(): RemoteConfig = instance
    }
}

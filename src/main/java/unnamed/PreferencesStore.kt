/*
 * Wraps one private SharedPreferences file, storing strings and booleans under the caller's key
 * plus a type suffix.
 */
package unnamed

import android.content.Context

class PreferencesStore(private val context: Context) {
    private val prefsName = "PREFERENCES"
    private val stringSuffix = "STR"
    private val boolSuffix = "BOOL"

    fun putString(key: String, data: String) {
        // Because of the suffix, putString("a") and putBoolean("a") write to separate keys, "aSTR"
        // and "aBOOL"; apply saves asynchronously.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("$key$stringSuffix", data).apply()
    }

    fun getString(key: String): String {
        // A key never written reads as "", and getBoolean returns false for one.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("$key$stringSuffix", "") ?: ""
    }

    fun putBoolean(key: String, value: Boolean) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean("$key$boolSuffix", value).apply()
    }

    fun getBoolean(key: String): Boolean {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean("$key$boolSuffix", false)
    }

}

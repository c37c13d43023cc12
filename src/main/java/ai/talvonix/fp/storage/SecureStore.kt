package ai.talvonix.fp.storage

import android.content.Context

/**
 * Keeps the SDK's ids (install_id, visitor_id, device_fp_id) in the app's private
 * SharedPreferences, so they outlive configure calls and process restarts.
 */
internal class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("talvonix_fp_store", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}

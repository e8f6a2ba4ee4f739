package legacy

import android.util.Log

/** Logs the use of a type that belongs to React Native's legacy architecture. */
object LegacyUsageLogger {
    private const val TAG = "LegacyUsage"

    fun logUsage(name: String) {
        Log.w(TAG, "$name uses the legacy architecture")
    }
}

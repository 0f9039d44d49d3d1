/*
 * Logs each JavaScript evaluation result and, if a dashboard navigation is pending, clears the
 * flag and opens the dashboard after 200 ms on the main thread.
 */
package app.lamp.tasks

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ValueCallback
import ru.braratra.batlamp.MainActivity

class ScriptResultCallback(private val activity: MainActivity) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        Log.d("MainActivity", "JavaScript выполнен, результат: $result")
        if (activity.shouldNavigateToDashboard) {
            // Cleared first so that later results do not navigate again.
            activity.shouldNavigateToDashboard = false
            Handler(Looper.getMainLooper()).postDelayed({
                activity.navigateToPage("dashboard")
            }, 200)
        }
    }
}

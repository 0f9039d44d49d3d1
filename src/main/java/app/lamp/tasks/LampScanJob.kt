/*
 * Scans the current subnet for the lamp on the IO dispatcher, takes the first address found,
 * fetches its firmware version and reloads the web view with a dashboard navigation flag set.
 * Whatever the outcome, the finally block clears the scanning and network flags, hides the
 * progress bar and shows the search layout.
 */
package app.lamp.tasks

import android.util.Log
import android.view.View.VISIBLE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braratra.batlamp.MainActivity

class LampScanJob(private val activity : MainActivity) {
    suspend fun CoroutineScope.execute() {
        try {
            val subnet = activity.currentSubnet
            // A null subnet is reported as Wi‑Fi not being connected, and no scan runs.
            if (subnet != null) {
                Log.d("MainActivity", "Начало сканирования подсети: $subnet")
                val ips = withContext(Dispatchers.IO) {
                    SubnetScanner(subnet, activity).scan()
                }

                val resultMsg = if (ips.isEmpty()) {
                    "Лампа не найдена в сети"
                } else {
                    // With several hits only the first address is used; for example, 3 hits give a
                    // message with the count 3 and the first address as the connected one.
                    val targetIp = ips.first()
                    val version = withContext(Dispatchers.IO) {
                        FirmwareVersionFetcher(targetIp, activity).fetch()
                    }
                    activity.apply {
                        setDeviceIp(targetIp)
                        setFirmwareVersion(version)
                        hideEmptyState()
                        // После успешного поиска переходим на основной экран
                        shouldNavigateToDashboard = true
                        // The flag is set before the reload so that a later script result callback
                        // can act on it.
                        webView.reload()
                    }
                    if (ips.size > 1) {
                        "Найдено устройств: ${ips.size}. Подключено: $targetIp"
                    } else {
                        "Найдена лампа: $targetIp"
                    }
                }
                activity.showSnackbar(resultMsg)
            } else {
                activity.showSnackbar("Wi‑Fi не подключён")
                // These resets repeat the finally block; the only extra step in this branch is
                // showing the filled search container.
                activity.isScanning = false
                activity.isNetworkOperationInProgress = false
                activity.showProgressBar(false)
                activity.runOnUiThread {
                    activity.deviceSearchFilledContainer.visibility = VISIBLE
                }
            }
        } catch (e: Exception) {
            // Failures from the scanner or the version fetcher land here, and an exception with no
            // message gets a generic text.
            val msg = "Ошибка поиска: ${e.message ?: "неизвестная ошибка"}"
            activity.showSnackbar(msg)
        } finally {
            activity.isScanning = false
            activity.isNetworkOperationInProgress = false
            activity.showProgressBar(false)
            // runOnUiThread covers the case where this coroutine is not on the main thread when it
            // touches the view.
            activity.runOnUiThread {
                activity.deviceSearchLayout.visibility = VISIBLE
            }
        }
    }
}

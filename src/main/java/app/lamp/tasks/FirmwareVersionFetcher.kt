/*
 * Returns the firmware version of the lamp at one address, read through the activity's service.
 */
package app.lamp.tasks

import android.util.Log
import ru.braratra.batlamp.MainActivity

class FirmwareVersionFetcher(
    private val address: String,
    private val activity: MainActivity,
) {

    suspend fun fetch(): String {
        return try {
            activity.getBatLampService().getFirmwareVersion(address)
        } catch (e: Exception) {
            // Failures are logged and turned into a fixed placeholder version.
            Log.e("MainActivity", "Ошибка получения версии прошивки: ${e.message}", e)
            "неизвестна"
        }
    }
}

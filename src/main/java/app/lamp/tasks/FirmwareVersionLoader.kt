/*
 * Loads the lamp's firmware version off the main thread and stores it on the activity, with a
 * placeholder when the lookup fails.
 */
package app.lamp.tasks

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braratra.batlamp.MainActivity

class FirmwareVersionLoader(
    private val address: String,
    private val activity: MainActivity,
) {

    suspend fun load() {
        try {
            // The service call runs on the IO dispatcher, and setFirmwareVersion then runs back in
            // the caller's context.
            val version = withContext(Dispatchers.IO) {
                activity.getBatLampService().getFirmwareVersion(address)
            }
            activity.setFirmwareVersion(version)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка получения версии прошивки при старте: ${e.message}", e)
            activity.setFirmwareVersion("неизвестна")
        }
    }

    private companion object {
        const val TAG = "MainActivity"
    }
}

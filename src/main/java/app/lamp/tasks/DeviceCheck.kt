/*
 * Decides whether an IP hosts a lamp by fetching /api/config over the service's api.
 */
package app.lamp.tasks

import android.util.Log
import ru.braratra.batlamp.BatLampService

class DeviceCheck(
    private val ip: String,
    private val service: BatLampService
) {
    suspend fun check(): Boolean {
        return try {
            val response = service.api.getConfig("http://$ip/api/config")
            // A device counts as a lamp only for a successful reply whose body starts with BL,1,.
            // Any exception, including a timeout, yields false.
            response.isSuccessful && response.body()?.startsWith("BL,1,") == true
        } catch (e: Exception) {
            Log.d("BatLampService", "Ошибка проверки устройства $ip: ${e.message}")
            false
        }
    }
}

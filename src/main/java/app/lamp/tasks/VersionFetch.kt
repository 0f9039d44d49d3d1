/*
 * Gets a lamp's firmware version string from /api/version.
 */
package app.lamp.tasks

import android.util.Log
import ru.braratra.batlamp.BatLampService

class VersionFetch(
    private val ip: String,
    private val service: BatLampService
) {
    suspend fun fetch(): String {
        return try {
            val response = service.api.getVersion("http://$ip/api/version")
            val body = response.body()
            if (response.isSuccessful && body != null) {
                // The regex takes the first "version": "…" string value from the body, without
                // parsing it as JSON. A missing match, a failed reply or an exception each return
                // the same fixed fallback string.
                val match =
                    Regex("\"version\"\\s*:\\s*\"([^\"]+)\"").find(body)
                match?.groupValues?.get(1) ?: "неизвестна"
            } else {
                "неизвестна"
            }
        } catch (e: Exception) {
            Log.d("BatLampService", "Ошибка получения версии $ip: ${e.message}")
            "неизвестна"
        }
    }
}

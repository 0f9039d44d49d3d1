/*
 * Reads a lamp's power state from its comma-separated /api/config reply.
 */
package app.lamp.tasks

import android.util.Log
import ru.braratra.batlamp.BatLampService

class PowerStateFetch(
    private val ip: String,
    private val service: BatLampService
) {
    /**
     * A non-successful reply or an exception yields false. A reply that arrives but does not match
     * the expected format yields true.
     */
    suspend fun fetch(): Boolean {
        return try {
            val response = service.api.getConfig("http://$ip/api/config")
            if (response.isSuccessful && response.body() != null) {
                val config = response.body()!!
                val parts = config.split(',')
                // At least six fields are required, with BL and 1 as the first two, so powerIndex
                // is always at least 1.
                if (parts.size >= 6 && parts[0] == "BL" && parts[1] == "1") {
                    // The power flag is the fifth field from the end; for example,
                    // BL,1,a,b,c,d,e,f has 8 parts, so index 3 ("b") is read.
                    val powerIndex = parts.size - 5
                    if (powerIndex in parts.indices) {
                        // A field that is not a number is read as 0, so the lamp is reported off.
                        val powerValue = parts[powerIndex].toIntOrNull() ?: 0
                        Log.d(
                            "BatLampService",
                            "Состояние питания лампы $ip: $powerValue (индекс: $powerIndex, всего частей: ${parts.size})"
                        )
                        return powerValue != 0
                    }
                }
                Log.d(
                    "BatLampService",
                    "Не удалось распарсить состояние питания из конфигурации: ${
                        config.take(
                            100
                        )
                    }"
                )
                // Only the first 100 characters of the config are logged above; the lamp is then
                // assumed to be on.
                true
            } else {
                Log.d(
                    "BatLampService",
                    "Не удалось получить конфигурацию лампы $ip (код: ${response.code()})"
                )
                false
            }
        } catch (e: Exception) {
            Log.d("BatLampService", "Ошибка получения состояния питания $ip: ${e.message}")
            false
        }
    }
}

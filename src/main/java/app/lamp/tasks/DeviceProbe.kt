/*
 * Probes an IP by requesting its config endpoint with a two-second limit and returns true only
 * when a successful response has a body starting with the lamp prefix. Every failure path (HTTP
 * error, missing body, timeout or other exception) logs the reason and yields false rather than
 * throwing.
 */
package app.lamp.tasks

import android.util.Log

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import ru.braratra.batlamp.BatLampService

suspend fun DeviceProbe(ip: String, service: BatLampService): Boolean {
    return try {
        val url = "http://$ip/api/config"
        Log.d("BatLampService", "Проверка устройства: $url")
        val startTime = System.currentTimeMillis()
        // The TimeoutCancellationException thrown here is caught below, so a slow host counts as
        // not a lamp instead of cancelling the caller.
        val response = withTimeout(2000L) {
            ConfigFetch(url, service).fetch()
        }
        val elapsed = System.currentTimeMillis() - startTime
        Log.d("BatLampService", "$ip: ответ получен за ${elapsed}ms, код: ${response.code()}, успешно: ${response.isSuccessful}")
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                // Only the first 100 characters are logged, and longer bodies get an ellipsis
                // appended.
                val bodyPreview = if (body.length > 100) body.take(100) + "..." else body
                Log.d("BatLampService", "$ip: тело ответа (${body.length} символов): $bodyPreview")
                // For example, a body starting "BL,1," matches, while one starting "BL,2," begins
                // with BL but fails this check.
                val result = body.startsWith("BL,1,")
                Log.d("BatLampService", if (result) {
                    "✓ Найдено BatLamp устройство: $ip"
                } else {
                    val firstChars = body.take(10)
                    "✗ $ip ответил, но не BatLamp. Первые 10 символов: '$firstChars', начинается с BL: ${body.startsWith("BL")}"
                })
                return result
            } else {
                Log.d("BatLampService", "✗ $ip: тело ответа пустое")
                return false
            }
        } else {
            val errorBody = response.errorBody()?.string()
            Log.d("BatLampService", "✗ $ip недоступен (код: ${response.code()}, ошибка: ${errorBody?.take(100)})")
            return false
        }
    } catch (e: TimeoutCancellationException) {
        Log.d("BatLampService", "✗ $ip: таймаут при проверке (превышено 2 секунды)")
        false
    } catch (e: Exception) {
        Log.d("BatLampService", "✗ $ip: исключение при проверке - ${e.javaClass.simpleName}: ${e.message}")
        e.printStackTrace()
        false
    }
}

/*
 * Scans host addresses 1 to 254 of a subnet by launching one async probe per host, with a
 * semaphore capping how many run at once, then collects the addresses whose quick check returned
 * true.
 */
package app.lamp.tasks

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

import kotlin.jvm.internal.Ref

import ru.braratra.batlamp.BatLampService

/**
 * Быстрое сканирование подсети - проверка всех адресов параллельно
 */
suspend fun CoroutineScope.SubnetScan(
    subnet: String, // например, "192.168.1"
    maxConcurrent: Int,
    lampService: BatLampService
): List<String> {
    Log.d("BatLampService", "Начало сканирования подсети: $subnet")
    val startTime = System.currentTimeMillis()
    // maxConcurrent must be at least 1, because a Semaphore rejects zero or negative permits.
    val permitPool = Semaphore(maxConcurrent)
    val foundIps = mutableListOf<String>()
    val checked = Ref.IntRef()
    
    // Создаем проверки для всех адресов в подсети
    val tasks = (1..254).map { host ->
        async {
            HostProbe(permitPool, subnet, host, checked, lampService)
        }
    }
    
    // Ждем всех результатов
    val results = tasks.awaitAll()
    // awaitAll keeps results in task order, so found addresses are listed by ascending host
    // number.
    foundIps.addAll(results.filterNotNull())
    
    val duration = System.currentTimeMillis() - startTime
    Log.d("BatLampService", "Сканирование $subnet завершено за ${duration}ms. Найдено устройств: ${foundIps.size}")
    return foundIps
}

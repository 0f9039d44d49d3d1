/*
 * Checks one host of a subnet while holding a semaphore permit and returns its address if the
 * quick check returns true, otherwise null; the permit is released in finally, even on exception.
 */
package app.lamp.tasks

import android.util.Log

import kotlinx.coroutines.sync.Semaphore

import kotlin.jvm.internal.Ref

import ru.braratra.batlamp.BatLampService

suspend fun HostProbe(
    permitPool: Semaphore,
    subnet: String,
    hostIndex: Int,
    counter: Ref.IntRef,
    lampService: BatLampService
): String? {
    permitPool.acquire()
    try {
        val ip = "$subnet.$hostIndex"
        counter.element++
        if (counter.element % 50 == 0) {
            Log.d("BatLampService", "Сканирование $subnet: проверено ${counter.element}/254")
        }
        return if (lampService.quickCheckDevice(ip)) ip else null
    } finally {
        permitPool.release()
    }
}

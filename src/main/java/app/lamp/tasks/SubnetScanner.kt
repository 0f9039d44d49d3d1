package app.lamp.tasks

import android.util.Log
import ru.braratra.batlamp.MainActivity

class SubnetScanner(
    private val subnet: String,
    private val activity: MainActivity,
) {

    suspend fun scan(): List<String> {
        return try {
            Log.d("MainActivity", "Сканирование подсети: $subnet")
            val result = activity.getBatLampService().scanNetwork(subnet)
            Log.d("MainActivity", "Подсеть $subnet: найдено ${result.size} устройств")
            result
        } catch (e: Exception) {
            Log.e("MainActivity", "Ошибка сканирования $subnet: ${e.message}", e)
            // A failed subnet is thrown on, so the caller reports the error, not an empty subnet.
            throw e
        }
    }
}

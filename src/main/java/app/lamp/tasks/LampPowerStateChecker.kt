/*
 * Polls the lamp's power state through the activity's service and keeps the activity's
 * isLampPoweredOn flag in step, refreshing menu items only when the flag changes.
 */
package app.lamp.tasks

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braratra.batlamp.MainActivity

class LampPowerStateChecker(
    private val address: String,
    private val activity: MainActivity,
) {

    suspend fun check() {
        try {
            val isOn = withContext(Dispatchers.IO) {
                activity.getBatLampService().getLampPowerState(address)
            }
            // The old value is read before it is overwritten so a change can be detected, and
            // equal states skip the menu refresh.
            val wasOn = activity.isLampPoweredOn
            activity.isLampPoweredOn = isOn

            if (wasOn != isOn) {
                activity.updateMenuItemsState()
                Log.d("MainActivity", "Состояние питания лампы изменилось: ${if (isOn) "включена" else "выключена"}")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Ошибка проверки состояния питания: ${e.message}", e)
            val wasOn = activity.isLampPoweredOn
            // An error is treated as the lamp being off.
            activity.isLampPoweredOn = false
            if (wasOn != activity.isLampPoweredOn) {
                activity.updateMenuItemsState()
            }
        }
    }
}

/*
 * Checks whether an IP hosts a lamp and, if so, stores its address and firmware in the activity,
 * flags dashboard navigation and reloads the web view; each outcome ends in a snackbar.
 */
package app.lamp.tasks

import kotlinx.coroutines.CoroutineScope

import ru.braratra.batlamp.MainActivity

suspend fun CoroutineScope.ConnectDeviceTask(activity: MainActivity, ip: String) {
    try {
        val isLamp = activity.getBatLampService().checkDevice(ip)
        val message = if (isLamp) {
            // The firmware is fetched before any activity state changes, so if this call throws,
            // nothing is stored and only the error snackbar appears.
            val firmware = activity.getBatLampService().getFirmwareVersion(ip)
            activity.setDeviceIp(ip)
            activity.setFirmwareVersion(firmware)
            activity.hideEmptyState()
            activity.shouldNavigateToDashboard = true
            activity.webView.reload()
            "Лампа найдена: $ip"
        } else {
            "Устройство по адресу $ip не является BatLamp"
        }
        activity.showSnackbar(message)
    } catch (e: Exception) {
        val errorMessage = "Ошибка подключения к $ip: ${e.message ?: "неизвестная ошибка"}"
        activity.showSnackbar(errorMessage)
    } finally {
        activity.isNetworkOperationInProgress = false
    }
}

package ru.braratra.batlamp

import android.content.Context
import android.content.SharedPreferences

// Хранение настроек (например, последний используемый IP)
class DevicePrefs(context: Context) {
    /**
     * MODE_PRIVATE keeps this file readable only by this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("batlamp_prefs", Context.MODE_PRIVATE)

    /**
     * This is null until setLastDeviceIp has been called once.
     */
    val lastDeviceIp: String? get() = prefs.getString("last_ip", null)

    fun setLastDeviceIp(ip: String) {
        // apply() writes asynchronously, so a crash right after this call may lose the value.
        prefs.edit().putString("last_ip", ip).apply()
    }

    // Тема приложения: тёмная (true) или светлая (false). По умолчанию — тёмная.
    var isDarkTheme: Boolean
        get() = prefs.getBoolean("dark_theme", true)
        set(value) {
            prefs.edit().putBoolean("dark_theme", value).apply()
        }
}

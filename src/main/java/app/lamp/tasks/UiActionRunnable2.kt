package app.lamp.tasks

import ru.braratra.batlamp.MainActivity

/**
 * Runnable, выполняющий одно из действий MainActivity по его номеру
 */
class UiActionRunnable2(val activity: MainActivity, val action: Int) : Runnable {

    override fun run() {
        val mainActivity = this.activity
        // Actions 3 and 4 share one branch; any number outside 0 to 5 falls back to opening the
        // dashboard.
        when (action) {
            0 -> MainActivity.applyMenuDividers(mainActivity)
            1 -> MainActivity.refreshDrawerMenu(mainActivity)
            2 -> MainActivity.refreshMenuItems(mainActivity)
            3, 4 -> {
                // Re-enables the scan, IP and drawer controls, then refreshes menu state so it
                // matches the enabled buttons.
                mainActivity.btnScanLamps.isEnabled = true
                mainActivity.btnSetIp.isEnabled = true
                mainActivity.fabOpenDrawer.isEnabled = true
                mainActivity.updateMenuItemsState()
            }
            5 -> mainActivity.checkLampPowerState()
            else -> mainActivity.navigateToPage("dashboard")
        }
    }
}

/*
 * Runs one MainActivity UI step chosen by a number, so it can be run or posted as a Runnable;
 * codes 3 and 4 end a scan and a typed-address connect.
 */
package app.lamp.tasks

import ru.braratra.batlamp.MainActivity

/**
 * Runnable, выполняющий одно из действий MainActivity по его номеру
 */
class UiActionRunnable(val activity: MainActivity, val action: Int) : Runnable {

    override fun run() {
        when (action) {
            0 -> MainActivity.applyMenuDividers(activity)
            1 -> MainActivity.refreshDrawerMenu(activity)
            2 -> MainActivity.refreshMenuItems(activity)
            3, 4 -> {
                activity.btnScanLamps.isEnabled = true
                activity.btnSetIp.isEnabled = true
                activity.fabOpenDrawer.isEnabled = true
                // This reads isNetworkOperationInProgress, so the search menu group is re-enabled
                // only if that flag was cleared before this runs.
                activity.updateMenuItemsState()
            }
            5 -> activity.checkLampPowerState()
            else -> activity.navigateToPage("dashboard")
        }
    }
}

/*
 * Drives the two ways of finding a lamp through the real activity, with LampStub servers on
 * loopback addresses. scan clicks the search button, checks the busy state, runs the looper until
 * the network flag clears and checks that the controls came back. connect fills the IP dialog and
 * waits the same way. Each test then checks the snackbar text, currentIp, the firmware text in the
 * drawer header and the empty-state container.
 */
package ru.braratra.batlamp

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.LampStub

@RunWith(RobolectricTestRunner::class)
class FindLampTest {
    private fun scan(activity: MainActivity): MainActivity {
        activity.btnScanLamps.performClick()
        assertTrue(activity.isScanning && !activity.btnScanLamps.isEnabled)
        // The work runs in coroutines, so the main looper must be run until the flag clears
        // instead of checking at once.
        idleUntil { !activity.isNetworkOperationInProgress }
        assertFalse(activity.isScanning)
        assertTrue(activity.btnScanLamps.isEnabled && activity.btnSetIp.isEnabled && activity.fabOpenDrawer.isEnabled)
        return activity
    }

    private fun connect(activity: MainActivity, ip: String): MainActivity {
        activity.btnSetIp.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The field carries android.R.id.edit, set in showIpDialog.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(ip)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !activity.isNetworkOperationInProgress }
        assertTrue(activity.btnScanLamps.isEnabled)
        return activity
    }

    private fun firmwareText(activity: MainActivity) =
        activity.findViewById<TextView>(R.id.firmwareVersionText).text.toString()

    @Test
    fun scanConnectsTheLampItFinds() {
        // use closes the server when the block ends, freeing port 80 on that address.
        LampStub("127.0.0.77", lampConfig(1), "2.5").use {
            val activity = scan(startOnWifi("127.0.0.77"))
            assertEquals("Найдена лампа: 127.0.0.77", snackbarText(activity))
            assertEquals("127.0.0.77", activity.currentIp)
            assertEquals("Прошивка: 2.5", firmwareText(activity))
            assertEquals(View.GONE, activity.deviceSearchFilledContainer.visibility)
        }
    }

    @Test
    fun scanCountsSeveralLampsAndSkipsAHostThatIsNoLamp() {
        LampStub("127.0.0.77", lampConfig(1), "2.5").use {
            LampStub("127.0.0.78", lampConfig(0), "2.5").use {
                // This config line differs from lampConfig in its second field, and the expected
                // count shows that host is not counted.
                LampStub("127.0.0.76", "BL,2,0,0,0,1,0,0,0,0", "2.5").use {
                    val activity = scan(startOnWifi("127.0.0.77"))
                    // The lamp with power 0 on .78 still counts, giving two devices; the connected
                    // one is .77.
                    assertEquals("Найдено устройств: 2. Подключено: 127.0.0.77", snackbarText(activity))
                }
            }
        }
    }

    @Test
    fun scanWithoutWifiSaysSo() {
        // With no address set, currentSubnet is null.
        val activity = scan(startOnWifi(null))
        assertEquals("Wi‑Fi не подключён", snackbarText(activity))
        assertEquals(View.VISIBLE, activity.deviceSearchLayout.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun connectByIpConnectsTheLampAndTheNextStartRemembersIt() {
        LampStub("127.0.0.77", lampConfig(1), "2.5").use {
            val activity = connect(startOnWifi("127.0.0.77"), "127.0.0.77")
            assertEquals("Лампа найдена: 127.0.0.77", snackbarText(activity))
            assertEquals(View.GONE, activity.deviceSearchFilledContainer.visibility)

            // A new activity reads the saved address in onCreate and loads the firmware version
            // from it.
            val next = startOnWifi("127.0.0.77")
            idleUntil { firmwareText(next).endsWith("2.5") }
            assertEquals("127.0.0.77", next.currentIp)
            assertEquals("Прошивка: 2.5", firmwareText(next))
            assertEquals(View.GONE, next.deviceSearchFilledContainer.visibility)
        }
        // With the server closed, the version load fails and the text ends with "неизвестна".
        val withoutLamp = startOnWifi("127.0.0.77")
        idleUntil { firmwareText(withoutLamp).endsWith("неизвестна") }
        assertEquals("Прошивка: неизвестна", firmwareText(withoutLamp))
    }

    @Test
    fun connectByIpToAnAddressWithNoLampSaysSo() {
        val activity = connect(startOnWifi("127.0.0.77"), "127.0.0.79")
        assertEquals("Устройство по адресу 127.0.0.79 не является BatLamp", snackbarText(activity))
        // A failed check leaves currentIp unset.
        assertNull(activity.currentIp)
    }
}

package ru.braratra.batlamp

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

// A config line of the lamp with its power field (index size - 5) set to `power`
fun lampConfig(power: Int) = "BL,1,0,0,0,$power,0,0,0,0"

// Points Robolectric's Wi-Fi address at a loopback address, then starts MainActivity as the launcher does
fun startOnWifi(address: String?): MainActivity {
    val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    val info = ShadowWifiInfo.newInstance()
    // Without an address the info keeps ipAddress 0, which MainActivity reads as no Wi-Fi.
    if (address != null) shadowOf(info).setInetAddress(InetAddress.getByName(address))
    shadowOf(wifi).setConnectionInfo(info)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

// Runs the main looper while the coroutines' IO threads work, for 20 s at most
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives the IO threads time; done is first checked after one pass, and a timeout
        // returns quietly, leaving the caller's assertions to fail.
        Thread.sleep(20)
    } while (!done() && System.currentTimeMillis() < end)
}

fun snackbarText(activity: MainActivity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

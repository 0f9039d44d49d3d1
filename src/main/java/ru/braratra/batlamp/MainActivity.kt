/*
 * Shows the lamp's web interface from the app assets in a WebView, and lets the user find a lamp
 * by a subnet scan or a typed IP address. Network work runs in coroutines on the activity's
 * MainScope: beginNetworkOperation disables the search controls and sets
 * isNetworkOperationInProgress, and each job ends with UiActionRunnable code 3 or 4 to re-enable
 * them. refreshMenuItems reads currentIp, isLampPoweredOn and that flag to decide which drawer
 * groups are enabled. DevicePrefs keeps the theme and the last lamp address, which onCreate uses
 * to set currentIp and load the firmware version at start.
 */
package ru.braratra.batlamp

import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import app.lamp.tasks.BackPressCallback
import app.lamp.tasks.BatLampWebClient
import app.lamp.tasks.ConnectDeviceTask
import app.lamp.tasks.FirmwareVersionLoader
import app.lamp.tasks.LampPowerStateChecker
import app.lamp.tasks.LampScanJob
import app.lamp.tasks.UiActionRunnable

// Главный экран: WebView с веб-интерфейсом лампы, поиск лампы и боковое меню
class MainActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    lateinit var drawerLayout: DrawerLayout
    lateinit var webView: WebView
    lateinit var fabOpenDrawer: View
    lateinit var btnScanLamps: Button
    lateinit var btnSetIp: Button
    lateinit var deviceSearchLayout: View
    lateinit var deviceSearchFilledContainer: View
    private lateinit var progressBar: ProgressBar
    private lateinit var navView: NavigationView
    private lateinit var prefs: DevicePrefs

    // Клиент для API-запросов веб-интерфейса, которые BatLampWebClient пересылает лампе
    val httpClient = OkHttpClient()
    private val batLampService = BatLampService()

    /**
     * Null until a lamp address is set; while null, the pages group of the drawer stays disabled.
     */
    var currentIp: String? = null
    /**
     * Set before a page load; the web UI test shows the web client clearing it once the page
     * script has run and then opening the dashboard.
     */
    var shouldNavigateToDashboard = false
    var isNetworkOperationInProgress = false
    var isScanning = false
    /**
     * Together with currentIp, this decides whether the pages group is enabled.
     */
    var isLampPoweredOn = false

    // Первые три октета IPv4-адреса Wi-Fi, null без подключения
    val currentSubnet: String?
        get() {
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val ip = wifi.connectionInfo?.ipAddress ?: 0
            return if (ip == 0) null else "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}"
        }

    fun getBatLampService(): BatLampService = batLampService

    override fun onCreate(savedInstanceState: Bundle?) {
        // applyTheme reads prefs, so prefs must exist first; setting the night mode before
        // super.onCreate lets the layout inflate in the chosen mode.
        prefs = DevicePrefs(this)
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawerLayout)
        webView = findViewById(R.id.webView)
        fabOpenDrawer = findViewById(R.id.fabOpenDrawer)
        btnScanLamps = findViewById(R.id.btnScanLamps)
        btnSetIp = findViewById(R.id.btnSetIp)
        deviceSearchLayout = findViewById(R.id.deviceSearchLayout)
        deviceSearchFilledContainer = findViewById(R.id.deviceSearchFilledContainer)
        progressBar = findViewById(R.id.progressBar)
        navView = findViewById(R.id.navView)

        // navigateToPage calls window.showPage through evaluateJavascript, which needs JavaScript
        // on.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = BatLampWebClient(this)
        webView.loadUrl("file:///android_asset/www/index.html")

        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
        fabOpenDrawer.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        btnScanLamps.setOnClickListener { startScan() }
        btnSetIp.setOnClickListener { showIpDialog() }
        navView.setNavigationItemSelectedListener { onDrawerItemSelected(it) }
        // Code 1 inflates the drawer menu and sets its enabled groups, so it must run after
        // navView is found.
        UiActionRunnable(this, 1).run()

        // Последняя подключённая лампа подключается сразу при запуске
        prefs.lastDeviceIp?.let { ip ->
            currentIp = ip
            hideEmptyState()
            launch { FirmwareVersionLoader(ip, this@MainActivity).load() }
        }
    }

    private fun applyTheme() {
        delegate.localNightMode =
            if (prefs.isDarkTheme) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
    }

    /**
     * The drawer closes first for every item; returning true marks the item as handled.
     */
    private fun onDrawerItemSelected(item: MenuItem): Boolean {
        drawerLayout.closeDrawer(GravityCompat.START)
        when (item.itemId) {
            R.id.nav_dashboard -> navigateToPage("dashboard")
            R.id.nav_scan -> startScan()
            R.id.nav_set_ip -> showIpDialog()
            R.id.nav_theme -> {
                // Flipping the stored flag both applies the other mode now and keeps it for the
                // next start.
                prefs.isDarkTheme = !prefs.isDarkTheme
                applyTheme()
            }
        }
        return true
    }

    // Блокирует кнопки поиска на время сетевой операции; UiActionRunnable (3 и 4) включает их обратно
    private fun beginNetworkOperation() {
        isNetworkOperationInProgress = true
        btnScanLamps.isEnabled = false
        btnSetIp.isEnabled = false
        fabOpenDrawer.isEnabled = false
        // Refreshes the drawer so its search group is disabled along with the buttons.
        updateMenuItemsState()
    }

    private fun startScan() {
        // Scan and typed-address connect share this flag, so neither starts while the other runs.
        if (isNetworkOperationInProgress) return
        isScanning = true
        beginNetworkOperation()
        // The search layout is hidden while the progress bar is shown; the scan test expects it
        // visible again after a scan without Wi-Fi.
        deviceSearchLayout.visibility = View.GONE
        showProgressBar(true)
        launch {
            with(LampScanJob(this@MainActivity)) { execute() }
            // Code 3 runs only after execute() returns, in the same coroutine, so the controls
            // stay disabled for the whole scan.
            UiActionRunnable(this@MainActivity, 3).run()
        }
    }

    private fun showIpDialog() {
        // The fixed id lets the dialog's field be found by id, as the find-lamp test does.
        val input = EditText(this).apply { id = android.R.id.edit }
        AlertDialog.Builder(this)
            .setTitle(R.string.ip_dialog_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val ip = input.text.toString().trim()
                beginNetworkOperation()
                launch {
                    ConnectDeviceTask(this@MainActivity, ip)
                    UiActionRunnable(this@MainActivity, 4).run()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun setDeviceIp(ip: String) {
        currentIp = ip
        // Stored so that the next onCreate sets currentIp from it and loads the firmware version.
        prefs.setLastDeviceIp(ip)
    }

    fun setFirmwareVersion(version: String) {
        // The version text sits in the first header view of the navigation drawer, not in the
        // activity layout.
        navView.getHeaderView(0).findViewById<TextView>(R.id.firmwareVersionText).text =
            getString(R.string.firmware_version, version)
    }

    fun showSnackbar(text: String) {
        Snackbar.make(drawerLayout, text, Snackbar.LENGTH_LONG).show()
    }

    fun hideEmptyState() {
        deviceSearchFilledContainer.visibility = View.GONE
    }

    fun showProgressBar(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun updateMenuItemsState() {
        UiActionRunnable(this, 2).run()
    }

    fun checkLampPowerState() {
        // Without a lamp address there is nothing to ask, so no coroutine starts.
        val ip = currentIp ?: return
        launch { LampPowerStateChecker(ip, this@MainActivity).check() }
    }

    // Открывает страницу веб-интерфейса
    fun navigateToPage(page: String) {
        // The && guard skips the call if the page script has not defined showPage; the result is
        // not read.
        webView.evaluateJavascript("window.showPage && window.showPage('$page');", null)
    }

    companion object {
        fun applyMenuDividers(activity: MainActivity) {
            activity.navView.menu.setGroupDividerEnabled(true)
        }

        fun refreshDrawerMenu(activity: MainActivity) {
            // The menu is cleared before inflating so items are not added twice; dividers and
            // enabled groups are then set again on the fresh items.
            activity.navView.menu.clear()
            activity.navView.inflateMenu(R.menu.drawer_menu)
            applyMenuDividers(activity)
            refreshMenuItems(activity)
        }

        // Страницы доступны только с включённой лампой, поиск — пока не идёт сетевая операция
        fun refreshMenuItems(activity: MainActivity) {
            val menu = activity.navView.menu
            menu.setGroupEnabled(R.id.group_pages, activity.currentIp != null && activity.isLampPoweredOn)
            menu.setGroupEnabled(R.id.group_search, !activity.isNetworkOperationInProgress)
        }
    }
}

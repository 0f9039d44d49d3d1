/*
 * Tests the activity's web client through the WebView shadow, calling its callbacks directly. API
 * requests go to the remembered lamp, fail with 500 once its server closes, and static files come
 * from the assets. After a page finishes, the lamp's API base is set in the page and the dashboard
 * opens once. A power check enables or disables the dashboard menu item.
 */
package ru.braratra.batlamp

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LampStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebUiTest {
    /**
     * A minimal GET request that is not for the main frame, enough for shouldInterceptRequest.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun startWithRememberedLamp(): MainActivity {
        // Saved before start, so onCreate sets currentIp to this address.
        DevicePrefs(RuntimeEnvironment.getApplication()).setLastDeviceIp("127.0.0.77")
        return startOnWifi("127.0.0.77")
    }

    @Test
    fun apiCallsGoToTheLampAndStaticFilesComeFromTheAssets() {
        val activity = startWithRememberedLamp()
        val client = shadowOf(activity.webView).webViewClient
        LampStub("127.0.0.77", lampConfig(1), "2.5").use {
            // The request path /api/config is sent to the lamp, whose config line comes back as
            // plain text.
            val config = client.shouldInterceptRequest(activity.webView, get("file:///api/config"))!!
            assertEquals("text/plain", config.mimeType)
            assertEquals(lampConfig(1), config.data.reader().readText())
        }
        // The server is closed by now, so the same request gets a 500 JSON reply.
        val failed = client.shouldInterceptRequest(activity.webView, get("file:///api/config"))!!
        assertEquals(500, failed.statusCode)
        assertEquals("application/json", failed.mimeType)

        // A path outside /api is served from the asset files.
        val script = client.shouldInterceptRequest(activity.webView, get("file:///static/app.js"))!!
        assertEquals("application/javascript", script.mimeType)
        assertTrue(script.data.reader().readText().contains("window.showPage = "))
    }

    @Test
    fun finishedPageGetsTheLampAndOpensTheDashboardOnceAfterASearch() {
        val activity = startWithRememberedLamp()
        val webView = shadowOf(activity.webView)
        activity.shouldNavigateToDashboard = true
        webView.webViewClient.onPageFinished(activity.webView, "file:///android_asset/www/index.html")
        assertTrue(webView.lastEvaluatedJavascript.contains("window.androidApiBase = 'http://127.0.0.77/api'"))
        // Calling the script callback stands for the page script having run; the flag must be
        // cleared by then.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertFalse(activity.shouldNavigateToDashboard)
        // The dashboard opens after a short delay, so the looper is run for 200 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("window.showPage && window.showPage('dashboard');", webView.lastEvaluatedJavascript)
    }

    @Test
    fun powerStateFollowsTheLampAndEnablesTheDashboardItem() {
        LampStub("127.0.0.77", lampConfig(1), "2.5").use { lamp ->
            val activity = startWithRememberedLamp()
            val webView = shadowOf(activity.webView)
            val menu = activity.findViewById<NavigationView>(R.id.navView).menu
            val dashboard = menu.findItem(R.id.nav_dashboard)
            assertFalse(dashboard.isEnabled)

            webView.webViewClient.onPageFinished(activity.webView, "file:///android_asset/www/index.html")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The power check runs off the main thread, so the looper is run until the flag
            // changes.
            idleUntil { activity.isLampPoweredOn }
            assertTrue(activity.isLampPoweredOn && dashboard.isEnabled)
            menu.performIdentifierAction(R.id.nav_dashboard, 0)
            assertEquals("window.showPage && window.showPage('dashboard');", webView.lastEvaluatedJavascript)

            // Changing the served config makes the next page finish read power 0, which turns the
            // flag off and disables the dashboard item.
            lamp.config = lampConfig(0)
            webView.webViewClient.onPageFinished(activity.webView, "file:///android_asset/www/index.html")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            idleUntil { !activity.isLampPoweredOn }
            assertFalse(activity.isLampPoweredOn || dashboard.isEnabled)
        }
    }
}

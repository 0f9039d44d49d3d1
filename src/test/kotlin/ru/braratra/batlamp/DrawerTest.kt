/*
 * Robolectric tests of the drawer and the back key, and of the theme switch. The first test walks
 * back presses through three stages: closing the open drawer, stepping back in WebView history,
 * then finishing the activity. The second checks that the theme chosen from the drawer is stored
 * and used by the next activity start.
 */
package ru.braratra.batlamp

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.view.GravityCompat
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    // The drawer slides only while its window is drawn
    private fun drawWhileIdling(activity: MainActivity) {
        val decor = activity.window.decorView
        // The bitmap matches the window size so each draw covers the whole window.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Fifty frames of 20 ms give one second of looper time, with a draw before each step.
        repeat(50) {
            decor.draw(Canvas(bitmap))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun fabOpensTheDrawerAndBackClosesItThenGoesBackThenFinishes() {
        val activity = startOnWifi("127.0.0.77")
        val menu = activity.findViewById<NavigationView>(R.id.navView).menu
        // No lamp is connected, so the pages group is disabled while the search group is enabled.
        assertFalse(menu.findItem(R.id.nav_dashboard).isEnabled)
        assertTrue(menu.findItem(R.id.nav_scan).isEnabled)

        activity.fabOpenDrawer.performClick()
        drawWhileIdling(activity)
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START))
        activity.onBackPressedDispatcher.onBackPressed()
        drawWhileIdling(activity)
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START))

        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/www/index.html")
        // Two history entries let the WebView go back once before the back key has nothing left to
        // undo.
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/www/index.html#dashboard")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun themeSwitchSavesTheOtherThemeForTheNextStart() {
        val activity = startOnWifi("127.0.0.77")
        // The first start is expected in night mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        activity.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_theme, 0)
        // A new DevicePrefs reads the value the switch stored.
        assertFalse(DevicePrefs(RuntimeEnvironment.getApplication()).isDarkTheme)

        val next = startOnWifi("127.0.0.77")
        assertEquals(Configuration.UI_MODE_NIGHT_NO, next.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }
}

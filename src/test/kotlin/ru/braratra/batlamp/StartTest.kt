/*
 * Draws the activity's first frame with native graphics, saves it as a PNG and checks the starting
 * state: the asset index page is loaded, the empty-state container is shown and both search
 * buttons are on screen.
 */
package ru.braratra.batlamp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.LampStub
import java.io.File

// The start: the lamp stand-in on 127.0.0.77, the Wi-Fi address there, the real MainActivity,
// and a screenshot of its window
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun opensWithEmptyStateAndItsSearchButtons() {
        LampStub("127.0.0.77", lampConfig(1), "1.0").use {
            val activity = startOnWifi("127.0.0.77")
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // The path is resolved against the test's working directory.
            val png = File("target/start.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $png")

            assertEquals("file:///android_asset/www/index.html", shadowOf(activity.webView).lastLoadedUrl)
            // No address is saved in this run, so onCreate does not hide this container.
            assertEquals(View.VISIBLE, activity.deviceSearchFilledContainer.visibility)
            assertEquals(true, activity.btnScanLamps.isShown && activity.btnSetIp.isShown)
        }
    }
}

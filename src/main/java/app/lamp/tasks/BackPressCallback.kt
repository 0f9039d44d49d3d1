/*
 * Routes the back action: closes the open start drawer, otherwise steps back in the web view
 * history, otherwise finishes the activity.
 */
package app.lamp.tasks

import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import ru.braratra.batlamp.MainActivity

/**
 * Passing true starts this callback enabled.
 */
class BackPressCallback(private val activity : MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            activity.drawerLayout.closeDrawer(GravityCompat.START)
        } else if (activity.webView.canGoBack()) {
            activity.webView.goBack()
        } else {
            activity.finish()
        }
    }
}

/*
 * Sets the light or dark look of an activity's status bar and navigation bar separately, through
 * WindowCompat's insets controller. If no controller comes back, nothing changes.
 */
package app.syvoto.module

import android.app.Activity
import androidx.core.view.WindowCompat

/** Gives an activity's system bars the light or the dark appearance. */
object AppearanceController {
    fun applyStatusBar(activity: Activity, light: Boolean) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.isAppearanceLightStatusBars = light
    }

    fun applyNavigationBar(activity: Activity, light: Boolean) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.isAppearanceLightNavigationBars = light
    }
}

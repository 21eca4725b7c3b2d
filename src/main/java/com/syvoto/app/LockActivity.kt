/*
 * Ends a lock when the lock screen is destroyed, by clearing both process-wide lock flags before
 * the normal teardown. Only destroy does this; a paused or stopped lock screen keeps the lock
 * under way.
 */
package com.syvoto.app

import android.app.Activity
import app.syvoto.module.GlyphAnimation
import app.syvoto.module.TileActionBridge

/**
 * The lock screen that AppWatchService starts over a locked app (its UI is the JS app's, through the
 * host). LockActivityMonitor follows it by this class name.
 */
class LockActivity : Activity() {
    override fun onDestroy() {
        // The lock is over: the next open of a locked app may lock again.
        GlyphAnimation.setActive(false)
        TileActionBridge.lockShown = false
        super.onDestroy()
    }
}

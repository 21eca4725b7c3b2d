/*
 * One process-wide flag, volatile so that a write on one thread is seen on the others.
 */
package app.syvoto.module

/** Keeps whether the lock screen is shown: LockActivityMonitor sets it, LockActivity clears it. */
object TileActionBridge {
    @Volatile
    var lockShown = false
}

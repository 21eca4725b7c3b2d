/*
 * A process-wide clock for the lock cover. runWhenReady starts it and runs its action on the main
 * looper, and LockActivity's destroy stops it through setActive(false). Once stopped,
 * elapsedMillis reads 0, whatever time has passed.
 */
package app.syvoto.module

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * The lock cover animation's clock. A lock is under way from runWhenReady until setActive(false);
 * elapsedMillis is the time the cover has run.
 */
object GlyphAnimation {
    @Volatile
    private var mainHandler: Handler? = null
    @Volatile
    private var active = false
    @Volatile
    private var startedAt = 0L

    /** Readies the clock once; safe from any thread. */
    fun prepare(context: Context) {
        if (mainHandler != null) return
        synchronized(this) {
            // Checked again under the lock, so two threads preparing at once still make only one
            // Handler.
            if (mainHandler == null) mainHandler = Handler(context.mainLooper)
        }
    }

    /** Marks a lock under way, starts the clock and runs the action on the main thread. */
    fun runWhenReady(context: Context, action: () -> Unit) {
        prepare(context)
        active = true
        startedAt = SystemClock.elapsedRealtime()
        val handler = mainHandler!!
        // On the main thread the action runs at once; from any other thread it is posted and runs
        // after this returns.
        if (Looper.myLooper() == handler.looper) action() else handler.post(action)
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun isActive(): Boolean = active

    /**
     * A lock started at 1000 ms and read at 1300 ms gives 300; an inactive clock always gives 0.
     */
    fun elapsedMillis(): Long = if (active) SystemClock.elapsedRealtime() - startedAt else 0L
}

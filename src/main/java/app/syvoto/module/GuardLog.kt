/*
 * Keeps the latest 200 log lines in memory, each prefixed with the time of day. read returns a
 * copy, so later logging never changes a list already handed out.
 */
package app.syvoto.module

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The guard's log: the recent lines that the service and the module write, with their time, for JS. */
object GuardLog {
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)

    // Called from the service's main thread and from the module's JS thread, so both go through
    // the object's lock.
    @Synchronized
    fun log(message: String) {
        // At 200 lines the oldest line is dropped before the new one is added, so the size never
        // goes past 200.
        if (lines.size == MAX_LINES) lines.removeFirst()
        // The shared SimpleDateFormat is not thread-safe; it is used only under the object's lock.
        lines.addLast(time.format(Date()) + " " + message)
    }

    @Synchronized
    fun read(): List<String> = lines.toList()
}

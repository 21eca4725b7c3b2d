/*
 * Watches accessibility events to tell when a locked app comes to the foreground, either by its
 * window appearing or by a tap on its icon inside a home launcher, and starts a lock activity for
 * that package. onAccessibilityEvent sends clicks to handleLauncherTap and window-state changes to
 * handleWindowChanged, and both end in handleLockedPackage. That method either brings back a lock
 * screen already showing for the package or schedules a fresh one through
 * GlyphAnimation.runWhenReady. lastPackage, leftPackage and leftTime carry foreground history
 * between events, so repeated or trailing events for the same app do not relaunch the lock.
 * Launcher packages, label maps and activity lookups are cached, and a screen-off receiver resets
 * the stay-open state.
 */
package expo.modules.dualockguard

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import app.syvoto.module.GlyphAnimation
import app.syvoto.module.LockActivityMonitor.INSTANCE as LockActivityMonitor
import app.syvoto.module.LockGuard.INSTANCE as LockGuard
import app.syvoto.module.GuardLog as LockLog
import java.util.Locale

class AppWatchService : AccessibilityService() {

    /**
     * Package last accepted as foreground; a later window event for the same locked package stops
     * early, so an app that stays open is not locked again.
     */
    private var lastPackage: String? = null
    private var screenOffReceiver: BroadcastReceiver? = null
    /**
     * Uptime of the last non-fresh lock launch, used to drop relaunches that come within 250 ms.
     */
    private var lastLaunchTime = 0L

    /**
     * Volatile because the warm-up thread in onServiceConnected writes these caches too.
     */
    @Volatile
    private var launcherPackages: Set<String> = emptySet()
    @Volatile
    private var launcherTime = 0L

    /**
     * The label map is reused only for this exact set instance (identity, not contents), so a new
     * set object from LockGuard forces a rebuild.
     */
    @Volatile
    private var cachedLocked: Set<String>? = null
    @Volatile
    private var cachedLabelsTime = 0L
    @Volatile
    private var labelMap: Map<String, String> = emptyMap()

    /**
     * Maps "package/class" to whether PackageManager knows that component as an activity.
     */
    private val activityCache = HashMap<String, Boolean>()
    /**
     * The locked package most recently navigated away from, and the elapsed realtime of that
     * moment.
     */
    private var leftPackage: String? = null
    private var leftTime = 0L

    /**
     * Calls made less than 250 ms apart collapse into one, e.g. calls at 1000 ms and 1200 ms
     * uptime start the activity once; a failed start is swallowed.
     */
    private fun launchLockScreen(pkg: String) {
        val now = SystemClock.uptimeMillis()
        if (now - lastLaunchTime < 250L) return
        lastLaunchTime = now

        runCatching { startActivity(buildLockIntent(pkg, fresh = false)) }
    }

    /**
     * If startActivity throws, the animation is switched off and the package is passed to
     * LockGuard.forgetPackage.
     */
    private fun scheduleLock(pkg: String) {
        GlyphAnimation.runWhenReady(this) {
            val started = runCatching { startActivity(buildLockIntent(pkg, fresh = true)) }.isSuccess
            if (!started) {
                GlyphAnimation.setActive(false)
                LockGuard.forgetPackage(pkg)
            }
        }
    }

    /**
     * Nothing happens while the lock activity is resumed; a lock screen already showing, still
     * locked and for this package is only brought forward, otherwise a fresh lock is scheduled
     * unless an animation is active or shouldCheck refuses.
     */
    private fun handleLockedPackage(pkg: String) {
        val monitor = LockActivityMonitor
        if (monitor.isResumed()) return

        if (monitor.isLockActivityShowing() && !monitor.isUnlocked() && monitor.getLockedPackage() == pkg) {
            lastPackage = pkg
            GlyphAnimation.runWhenReady(this) { launchLockScreen(pkg) }
            return
        }

        if (GlyphAnimation.isActive() || !LockGuard.shouldCheck(pkg)) return
        lastPackage = pkg
        scheduleLock(pkg)
    }

    /**
     * Maps each normalized app label and each launcher activity label to its package; when two
     * packages share a label, the one iterated later wins.
     */
    private fun buildLabelMap(locked: Set<String>): Map<String, String> {
        val now = SystemClock.uptimeMillis()
        if (locked === cachedLocked && now - cachedLabelsTime < 600_000L) return labelMap

        val pm = packageManager
        val map = HashMap<String, String>()
        for (pkg in locked) {
            runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)) }.getOrNull()
                ?.let { map[LABEL_MATCHER.normalize(it)] = pkg }
            val launches =
                runCatching {
                    pm.queryIntentActivities(
                        Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .setPackage(pkg),
                        0,
                    )
                }.getOrNull()
            launches?.forEach { info ->
                map[LABEL_MATCHER.normalize(info.loadLabel(pm))] = pkg
            }
        }
        // A label that normalizes to nothing must not become a key.
        map.remove("")
        labelMap = map
        cachedLocked = locked
        cachedLabelsTime = now
        return map
    }

    /**
     * Only clicks whose source package is a detected home launcher count, and packages inside
     * their stay-open window are let through.
     */
    private fun handleLauncherTap(event: AccessibilityEvent) {
        val tapped = event.packageName?.toString() ?: return
        if (tapped !in findLauncherPackages()) return
        if (!LockGuard.isGuardEnabled(this)) return
        val locked = LockGuard.getLockedPackages(this)
        if (locked.isEmpty()) return
        val pkg = matchLockedLabel(event, locked) ?: return
        if (LockGuard.isInGrace(pkg)) {
            LockLog.log("launcher tap on $pkg: inside its stay-open window")
            return
        }
        LockLog.log("launcher tap on $pkg: door")
        handleLockedPackage(pkg)
    }

    private fun handleWindowChanged(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        // Clicks and windows from this app itself or from system packages are never treated as
        // opening an app.
        if (pkg == packageName || pkg in ignoredPackages) return

        val cls = event.className
        val enabled = LockGuard.isGuardEnabled(this)
        val shownLocked = LockGuard.getLockedPackages(this)
        Log.d("SyvoToGuard", "window $pkg $cls last=$lastPackage enabled=$enabled locked=$shownLocked")
        if (!LockGuard.isGuardEnabled(this)) return
        val locked = LockGuard.getLockedPackages(this)
        // Moving to an unlocked activity records that a locked app was left and may close a lock
        // screen that was pushed behind.
        if (pkg !in locked) {
            if (!isActivityComponent(event, pkg)) return

            val prev = lastPackage
            if (prev != null && prev in locked) {
                leftPackage = prev
                leftTime = SystemClock.elapsedRealtime()
                val where = if (pkg in findLauncherPackages()) "the launcher" else "another app"
                LockLog.log("left $prev for $where")
            }

            lastPackage = pkg
            if (LockActivityMonitor.isLockActivityShowing()) {
                clearStayOpen()
            }
            return
        }

        // A one-time pass from LockGuard lets this arrival through; storing it in lastPackage
        // keeps the following events from locking.
        if (LockGuard.consumeTemporary(pkg)) {
            lastPackage = pkg
            LockLog.log("$pkg arrived after its dua: let through")
            return
        }

        if (pkg == lastPackage) return

        // A locked app that was just left may still emit window events briefly; ignore those.
        val now = SystemClock.elapsedRealtime()
        // Example: left at 10 000 ms, an event at 11 200 ms is 1200 ms later and ignored, while
        // one at 11 600 ms goes on.
        if (pkg == leftPackage && now - leftTime < 1500L) {
            LockLog.log("$pkg ${event.className}: ignored, it was left ${now - leftTime} ms ago")
            return
        }

        // Dialogs and other non-activity class names do not count as the app opening.
        if (!isActivityComponent(event, pkg)) {
            LockLog.log("$pkg ${event.className}: ignored, not an activity")
            return
        }

        // Set before the grace check so that further events for this package stop at the
        // lastPackage comparison.
        lastPackage = pkg

        if (LockGuard.isInGrace(pkg)) {
            LockLog.log("$pkg opened: inside its stay-open window")
            LockActivityMonitor.notifyListener(pkg)
            return
        }
        LockLog.log("$pkg opened (${event.className}): door")
        handleLockedPackage(pkg)
    }

    /**
     * Tries exact matches of the click's content description and texts first, then whole-word
     * containment; labels shorter than 3 characters are never matched by containment.
     */
    private fun matchLockedLabel(event: AccessibilityEvent, locked: Set<String>): String? {
        val labels = buildLabelMap(locked)
        if (labels.isEmpty()) return null
        val sources = ArrayList<String>(2)
        event.contentDescription?.let { sources += LABEL_MATCHER.normalize(it) }
        event.text?.forEach { text -> if (text != null) sources += LABEL_MATCHER.normalize(text) }
        sources.removeAll { it.isEmpty() }
        if (sources.isEmpty()) return null

        for (source in sources) {
            labels[source]?.let { return it }
        }
        // Longest labels first, so a more specific label wins over a shorter one it contains.
        for ((label, pkg) in labels.entries.sortedByDescending { it.key.length }) {
            // Example: with labels "chat" and "chat pro" and source "open chat pro", "chat pro" is
            // checked first and returned.
            if (label.length >= 3 && sources.any { LABEL_MATCHER.containsWord(it, label) }) return pkg
        }
        return null
    }

    /**
     * Home-category activities, refreshed after 60 s; an empty result (including a failed query)
     * is not reused, so the next call queries again.
     */
    private fun findLauncherPackages(): Set<String> {
        val now = SystemClock.uptimeMillis()
        if (launcherPackages.isNotEmpty() && now - launcherTime < 60_000L) return launcherPackages
        launcherTime = now

        val found = runCatching {
            packageManager
                .queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    0,
                )
                .mapNotNull { it.activityInfo?.packageName }
                .filter { it != packageName && it !in ignoredPackages }
                .toSet()
        }.getOrNull() ?: emptySet()
        launcherPackages = found
        return found
    }

    private fun isActivityComponent(event: AccessibilityEvent, pkg: String): Boolean {
        // A missing class name gives false and is not cached.
        val cls = event.className?.toString() ?: return false
        val key = "$pkg/$cls"
        activityCache[key]?.let { return it }
        // The whole cache is dropped once it grows past 256 entries instead of evicting single
        // entries.
        if (activityCache.size > 256) activityCache.clear()
        // getActivityInfo throws when the component is not a known activity, which turns into
        // false.
        val exists = runCatching {
            packageManager.getActivityInfo(ComponentName(pkg, cls), 0)
        }.isSuccess
        activityCache[key] = exists
        return exists
    }

    /**
     * Acts only when the lock activity has resumed before but is not resumed now; it then closes
     * it, stops the animation and calls forgetPackage with null.
     */
    private fun clearStayOpen() {
        val monitor = LockActivityMonitor
        if (monitor.isResumed() || !monitor.hasResumed()) return
        GlyphAnimation.setActive(false)
        monitor.finishOnMain()
        LockGuard.forgetPackage(null)
    }

    private fun buildLockIntent(pkg: String, fresh: Boolean): Intent {
        val intent = Intent()
        // The lock activity is a component of this app, named by the monitor from this package
        // name.
        intent.setClassName(packageName, LockActivityMonitor.lockActivityName(packageName))
        val flags =
            if (fresh) {
                // A fresh lock adds CLEAR_TASK; both kinds need NEW_TASK because a service is not
                // an activity context.
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            } else {
                Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
        intent.addFlags(flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        // The lock activity reads the package it guards from this extra.
        intent.putExtra("com.syvoto.app.LOCK_PACKAGE", pkg)
        return intent
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> handleLauncherTap(event)
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> handleWindowChanged(event)
        }
    }

    /**
     * No ongoing feedback to stop when the system interrupts the service.
     */
    override fun onInterrupt() = Unit

    override fun onServiceConnected() {
        super.onServiceConnected()
        LockActivityMonitor.register(application)

        screenOffReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                        LockLog.log("screen off: every stay-open window closes")
                        // Screen off ends every grace window and clears the history, so the next
                        // window of a locked app counts as a new opening.
                        LockGuard.clearAll()
                        leftPackage = null
                        lastPackage = null
                        GlyphAnimation.setActive(false)
                    }
                }
            }
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))

        // Warm up the caches off the main thread.
        Thread {
            runCatching {
                GlyphAnimation.prepare(this)
                findLauncherPackages()
                buildLabelMap(LockGuard.getLockedPackages(this))
            }
        }.start()
    }

    override fun onDestroy() {
        GlyphAnimation.setActive(false)
        // unregisterReceiver throws for a receiver that is not registered, so the call is wrapped.
        runCatching { screenOffReceiver?.let { unregisterReceiver(it) } }
        screenOffReceiver = null
        LockActivityMonitor.unregister(application)
        super.onDestroy()
    }

    companion object {
        /**
         * System UI, the framework, settings and permission controllers; these are never taken as
         * the foreground app or as a launcher.
         */
        private val ignoredPackages =
            setOf(
                "com.android.systemui",
                "android",
                "com.android.settings",
                "com.google.android.permissioncontroller",
                "com.android.permissioncontroller",
            )

        // Bidirectional text control characters that some labels carry.
        private val BIDI_CONTROL_RE =
            Regex("[\u200E\u200F\u202A-\u202E\u2066-\u2069]")

        private val LABEL_MATCHER =
            object {
                // Strips bidi controls, trims and lowercases with Locale.ROOT, so matching does
                // not depend on the device language.
                fun normalize(value: CharSequence): String =
                    value.toString().replace(BIDI_CONTROL_RE, "").trim().lowercase(Locale.ROOT)

                // Example: haystack "mymaps maps", needle "maps": the hit at 2 follows 'y' and
                // fails, the search resumes at 3, and the hit at 7 follows a space and ends at 11,
                // the length, so it is true.
                fun containsWord(haystack: String, needle: String): Boolean {
                    var from = 0
                    while (true) {
                        val idx = haystack.indexOf(needle, from)
                        if (idx < 0) return false
                        val end = idx + needle.length
                        val leftOk = idx == 0 || !haystack[idx - 1].isLetterOrDigit()
                        val rightOk = end == haystack.length || !haystack[end].isLetterOrDigit()
                        if (leftOk && rightOk) return true
                        from = idx + 1
                    }
                }
            }
    }
}

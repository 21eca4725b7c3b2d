// The start (README): runs a steps file against AppLockModule on a Robolectric application. It does
// the Expo host's part through the stand-in in stubs/ (ModuleHost), and plays the phone around it:
// installed apps, the accessibility setting, the screen, and the activities that the code starts.
package app.syvoto.example

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.accessibility.AccessibilityEvent
import app.syvoto.module.AppLockModule
import app.syvoto.module.LockGuard
import com.syvoto.app.LockActivity
import expo.modules.dualockguard.AppWatchService
import expo.modules.kotlin.ModuleHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Hands the steps file's path to the test through a system property, since JUnitCore builds
 * StepRun itself and passes it nothing; args.single() throws unless exactly one argument is given.
 * Each failure's trace goes to stderr and the exit code is 1 unless the run succeeded.
 */
fun main(args: Array<String>) {
    System.setProperty("steps", args.single())
    val result = JUnitCore.runClasses(StepRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Runs each line of the steps file on a fresh phone and prints what followed it. */
@RunWith(RobolectricTestRunner::class)
class StepRun {
    /**
     * One Phone serves every line, so installs, locks and grace periods carry over from line to
     * line. Each line is echoed after '>', then its result or failure, then the activities that
     * settle finds started, then the module's events. Events are cleared after printing, so each
     * one shows under the line that caused it.
     */
    @Test
    fun run() {
        val phone = Phone()
        // restartApp ends the process: what it started is still told.
        Runtime.getRuntime().addShutdownHook(Thread {
            // generateSequence stops at the first null, so each queued intent is printed once, in
            // the order it was started.
            generateSequence { shadowOf(phone.app).nextStartedActivity }.forEach { println("  started ${Phone.describe(it)}") }
        })
        for (line in File(System.getProperty("steps")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            // A module call's JSON result prints after '='. The built-in commands return null and
            // print nothing. Any exception, such as a missing word or an unknown package, prints
            // as a bad line and the run goes on.
            runCatching { phone.step(line) }
                .onSuccess { result -> result?.let { println("  = $it") } }
                .onFailure { println("  bad line: $it") }
            phone.settle().forEach { println("  started ${Phone.describe(it)}") }
            // A null body prints as {}.
            phone.events.forEach { (name, body) -> println("  event $name ${JSONObject(body ?: emptyMap<String, Any?>())}") }
            phone.events.clear()
        }
        phone.close()
    }
}

/** The phone around the module: its apps, its accessibility service, its screen and its activities. */
class Phone {
    /**
     * Every Phone made in one Robolectric test shares this application and its package manager.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each event the module sends, in order, as name and body. Callers read it and clear it
     * themselves.
     */
    val events = ArrayList<Pair<String, Map<String, Any?>?>>()
    val host = ModuleHost(app, AppLockModule()) { name, body -> events += name to body }
    /**
     * Null until serviceOn; until then, open and tap send nothing.
     */
    private var service: AppWatchService? = null
    private val packages = shadowOf(app.packageManager)
    private var lockScreen: ActivityController<LockActivity>? = null
    /**
     * Tracks whether lockScreen is resumed, so pause and resume are each called only from the
     * matching state.
     */
    private var lockResumed = false

    init {
        // The home app is installed with a home filter, not a launcher one. This gives tap a
        // launcher to click in and gives home intents a target.
        install(HOME, "Home", Intent.CATEGORY_HOME)
    }

    /**
     * Null once the lock screen has been closed.
     */
    val lockActivity: LockActivity? get() = lockScreen?.get()

    /** Runs one line of a steps file; a function call gives its result as JSON. */
    fun step(line: String): String? {
        // limit = 3 keeps the third word whole, so "install com.example.mail My Mail" gives the
        // label "My Mail". rest is everything after the first space: "tap Open Mail" gives "Open
        // Mail".
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        val rest = line.trim().substringAfter(' ', "")
        when (words[0]) {
            "service-on" -> serviceOn()
            "install" -> install(words[1], words[2])
            "open" -> open(words[1])
            "tap" -> tap(rest)
            "screen-off" -> screenOff()
            "wait" -> pass(words[1].toLong())
            "recognizer" -> recognizer()
            "grant" -> shadowOf(app).grantPermissions(words[1])
            "speech-result" -> speech().triggerOnResults(Bundle().apply {
                // The whole rest of the line becomes the single recognition result.
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(rest))
            })
            "speech-level" -> speech().triggerOnRmsChanged(words[1].toFloat())
            "speech-error" -> speech().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            else -> {
                // Any other first word names a module function, and rest must be a JSON array of
                // its arguments. For example, "setGraceMillis [0]" calls setGraceMillis(0.0). With
                // no rest, the function is called with no arguments.
                val args = JSONArray(rest.ifEmpty { "[]" })
                return toJson(call(words[0], *Array(args.length()) { fromJson(args.get(it)) }))
            }
        }
        return null
    }

    fun call(function: String, vararg args: Any?): Any? = host.call(function, *args)

    /** As Android's accessibility settings do it: the setting's entry, then the service bound. */
    fun serviceOn() {
        val component = ComponentName(app, AppWatchService::class.java)
        // The setting is written before the service starts, so isAccessibilityEnabled reads it. It
        // lists only this one service and replaces any earlier value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component.flattenToString())
        service = Robolectric.setupService(AppWatchService::class.java).also {
            // Protected: Android calls it once the service is bound.
            AppWatchService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }
    }

    /** An app with one activity, a launcher's (or for the home app, a home screen's). */
    fun install(pkg: String, label: String, category: String = Intent.CATEGORY_LAUNCHER) {
        // Every app gets "<pkg>.MainActivity" as its one activity, a name that open and the tests
        // rely on.
        val activity = ComponentName(pkg, "$pkg.MainActivity")
        packages.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // A plain blue drawable is enough to give getAppIcon an icon to encode.
        packages.setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
        packages.addActivityIfNotPresent(activity)
        // The MAIN action plus the category is what launcher or home queries match against.
        packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
    }

    /** The app's activity comes to the front, over the lock screen if one is up. */
    fun open(pkg: String) {
        // Throws for a package that is not installed, so such an open fails as a bad line.
        val activity = app.packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities!!.first()
        // The app comes over the lock screen, so the lock screen is paused before the service sees
        // the window change.
        hideLockScreen()
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, activity.name)
    }

    /** A tap on the launcher icon labelled [label]. */
    fun tap(label: String) {
        hideLockScreen()
        // Sent as a launcher click: from the home app's TextView, with the label as the event
        // text.
        send(AccessibilityEvent.TYPE_VIEW_CLICKED, HOME, "android.widget.TextView", label)
    }

    /**
     * Receivers run only when the main looper runs, for example in settle or pass.
     */
    fun screenOff() = app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))

    /**
     * Moves the Robolectric clock forward and runs whatever falls due, which lets the guard's
     * timers expire.
     */
    fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A speech recognition service appears. */
    fun recognizer() {
        val component = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        packages.addServiceIfNotPresent(component)
        // A service with the RecognitionService interface is what makes
        // SpeechRecognizer.isRecognitionAvailable true.
        packages.addIntentFilterForService(component, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * The shadow of the recogniser created last, that is, by the latest startListening.
     */
    fun speech() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /** Runs what is due on the main thread and hands back the activities started; a LockActivity is shown. */
    fun settle(): List<Intent> {
        val started = ArrayList<Intent>()
        // This loops because showing or closing the lock screen runs its lifecycle, which can post
        // work or start more activities. It ends only once no started activity is left.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A lock screen that called finish is destroyed before the next intent is read, so a
            // later LockActivity start builds a fresh one.
            if (lockScreen?.get()?.isFinishing == true) closeLockScreen()
            val intent = shadowOf(app).nextStartedActivity ?: return started
            started += intent
            // Only LockActivity starts are shown; every other start is only returned.
            if (intent.component?.className == LockActivity::class.java.name) showLockScreen(intent)
        }
    }

    /** Switches the phone off: the lock screen, the service and the module end, as on a device. */
    fun close() {
        // The lock screen goes first, since its destroy clears the lock flags. The service and the
        // module end after it.
        closeLockScreen()
        service?.onDestroy()
        host.destroy()
        // The guard's state lives as long as the process does.
        LockGuard.INSTANCE.clearAll()
    }

    private fun send(type: Int, pkg: String, cls: String, text: String? = null) {
        val event = AccessibilityEvent(type)
        event.packageName = pkg
        event.className = cls
        // The label is added to the event's text list, where the service reads it.
        text?.let { event.text += it }
        service?.onAccessibilityEvent(event)
    }

    private fun showLockScreen(intent: Intent) {
        val current = lockScreen
        // A start without FLAG_ACTIVITY_CLEAR_TASK while a lock screen exists brings that same
        // instance back. The service's first lock start carries CLEAR_TASK, so it builds a new
        // one, taken to resumed by setup. A later launcher restart carries no CLEAR_TASK, so the
        // hidden one resumes.
        if (current != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == 0) {
            // Started again without clearing its task: the hidden lock screen comes back.
            if (!lockResumed) current.resume()
        } else {
            closeLockScreen()
            lockScreen = Robolectric.buildActivity(LockActivity::class.java, intent).setup()
        }
        lockResumed = true
    }

    private fun hideLockScreen() {
        // Pausing only when resumed avoids pausing twice.
        if (lockResumed) lockScreen?.pause()
        lockResumed = false
    }

    private fun closeLockScreen() {
        hideLockScreen()
        // Stop, then destroy, as Android ends an activity; destroy runs LockActivity.onDestroy.
        lockScreen?.stop()?.destroy()
        lockScreen = null
    }

    companion object {
        const val HOME = "com.example.home"
        private val FLAGS = mapOf(
            Intent.FLAG_ACTIVITY_NEW_TASK to "new-task",
            Intent.FLAG_ACTIVITY_CLEAR_TASK to "clear-task",
            Intent.FLAG_ACTIVITY_NO_ANIMATION to "no-animation",
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS to "no-recents",
        )

        fun describe(intent: Intent): String {
            val target = intent.component?.className ?: intent.action
            val locked = intent.getStringExtra("com.syvoto.app.LOCK_PACKAGE")?.let { " for $it" } ?: ""
            // The target is the class name, or the action when there is no component. For example,
            // a Mail lock started with new-task and clear-task prints "com.syvoto.app.LockActivity
            // for com.example.mail [new-task, clear-task]". Flags missing from FLAGS are left out,
            // and the rest keep the map's order.
            return "$target$locked " + FLAGS.filterKeys { intent.flags and it != 0 }.values
        }
    }
}

/**
 * Every number becomes a Double, so "[60000]" passes 60000.0, as the tests do. Arrays become
 * lists, element by element, and JSON null becomes null.
 */
private fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
}

/**
 * A bare String is quoted by hand, because wrap returns it unchanged and toString would print it
 * unquoted. A null result, or one that wrap gives null for, prints as null.
 */
private fun toJson(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(wrapped)
    else -> wrapped.toString()
}

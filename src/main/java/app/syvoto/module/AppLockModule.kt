/*
 * Exposes an Expo module to JavaScript that configures an app-lock guard, lists and describes
 * launchable apps, switches the system-bar appearance and drives speech recognition. Most
 * functions pass the React context to the LockGuard and LockActivityMonitor singletons. On create,
 * the module registers a listener that turns monitor callbacks into onGracedOpen events, and it
 * clears that listener on destroy. Speech state lives in one field that startListening replaces
 * and stopListening clears. Speech results reach JS as events rather than return values.
 */
package app.syvoto.module

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.text.TextUtils
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import expo.modules.dualockguard.AppWatchService
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Locale

/**
 * Expo module "SyvoToGuard": bridges the lock guard, appearance and speech
 * input to JS.
 */
class AppLockModule : Module() {
    /**
     * The only live SpeechInput. startListening replaces it, while stopListening and OnDestroy
     * stop it and set it to null.
     */
    private var speechController: SpeechInput? = null
    /**
     * Throws once the React context has been released. Callers that wrap this in runCatching turn
     * the throw into their fallback value.
     */
    private fun getContext(): Context = appContext.reactContext ?: throw IllegalArgumentException("React context is gone")
    private fun queryLaunchableApps(): List<Map<String, Any?>> {
        val pm = getContext().packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // If the query fails, the result is an empty list instead of an error reaching JS.
        val activities = runCatching { pm.queryIntentActivities(launcher, 0) }.getOrDefault(emptyList())
        // Entries without applicationInfo are dropped. An app with several launcher activities is
        // listed once, and this app itself is left out.
        return activities.mapNotNull { it.activityInfo?.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != getContext().packageName }
            .map { app ->
                val label = runCatching { pm.getApplicationLabel(app).toString() }.getOrNull() ?: app.packageName
                // isSystem is true only for preinstalled apps that have not been updated. A system
                // app with an installed update has FLAG_UPDATED_SYSTEM_APP set, so it reports
                // false. The list is then sorted by lowercase label under Locale.ROOT, so the
                // order does not depend on the device language.
                mapOf("packageName" to app.packageName, "label" to label, "isSystem" to (((app.flags and ApplicationInfo.FLAG_SYSTEM) != 0) && ((app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)))
            }
            .sortedBy { (it["label"] as String).lowercase(Locale.ROOT) }
    }

    /** True when AppWatchService is listed among the enabled accessibility services. */
    private fun isAccessibilityServiceEnabled(): Boolean {
        // Entries are compared case-insensitively against both the full and the short component
        // form, because the setting may hold either one.
        val expected = ComponentName(getContext(), AppWatchService::class.java)
        val enabled = runCatching {
            // The setting is null when no accessibility service is enabled. A failed read is also
            // treated as not enabled.
            Settings.Secure.getString(getContext().contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        }.getOrNull() ?: return false
        // The setting is one string listing components separated by colons.
        val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(enabled) }
        for (entry in splitter) {
            if (entry.equals(expected.flattenToString(), true) ||
                entry.equals(expected.flattenToShortString(), true)
            ) return true
        }
        return false
    }

    /** The launcher icon as a PNG data URL, or null on failure. */
    private fun loadAppIconDataUrl(packageName: String): String? = runCatching {
        val icon = getContext().packageManager.getApplicationIcon(packageName)
        // Converts 48 dp to pixels, so density 2.75 gives 132 px. The lower bound of 1 keeps
        // toBitmap from getting a zero size.
        val dp = (48 * getContext().resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val bitmap = icon.toBitmap(dp, dp)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()

    /**
     * Falls back to the package name when the package is not installed or the lookup throws.
     */
    private fun loadAppLabel(packageName: String): String = runCatching {
        val pm = getContext().packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrNull() ?: packageName

    override fun definition(): ModuleDefinitionData = ModuleDefinition {
        Name("SyvoToGuard")
        // These names must match the ones passed to sendEvent below.
        Events("onGracedOpen", "onSpeechResult", "onSpeechLevel", "onSpeechUnavailable")
        // Forward graced opens to JS while the module lives.
        OnCreate { LockActivityMonitor.INSTANCE.setListener(GracedOpenListener(this@AppLockModule)) }
        // Clearing the listener stops the monitor from calling into a destroyed module.
        OnDestroy { LockActivityMonitor.INSTANCE.setListener(null); speechController?.stop(); speechController = null }
        Function("isAccessibilityEnabled") { isAccessibilityServiceEnabled() }
        Function("openAccessibilitySettings") {
            // A failure to open settings is swallowed, and JS gets null either way.
            runCatching { getContext().startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            null
        }
        Function("setLockedPackages") { packages: List<String> ->
            LockGuard.INSTANCE.setLockedPackages(getContext(), packages.toSet())
        }
        Function("setGuardEnabled") { enabled: Boolean ->
            LockGuard.INSTANCE.setGuardEnabled(getContext(), enabled)
        }
        // JS numbers arrive as Double, and toLong drops any fractional milliseconds.
        Function("setGraceMillis") { millis: Double ->
            LockGuard.INSTANCE.setGraceMillis(getContext(), millis.toLong())
        }
        Function("isLightAppearance") { LockGuard.INSTANCE.isAppearanceLight(getContext()) }
        Function("setLightAppearance") { light: Boolean ->
            LockGuard.INSTANCE.setAppearanceLight(getContext(), light)
            // Repaint the system bars of the current activity, if there is one.
            appContext.currentActivity?.let { activity ->
                AppearanceController.applyStatusBar(activity, light)
                AppearanceController.applyNavigationBar(activity, light)
            }
        }
        Function("lockVisible") { LockActivityMonitor.INSTANCE.requestLock() }
        Function("coverElapsedMillis") { GlyphAnimation.elapsedMillis().toDouble() }
        Function("finishLock") { LockActivityMonitor.INSTANCE.finishOnMain() }
        Function("guardLog") { GuardLog.read() }
        Function("lockShown") { packageName: String ->
            LockGuard.INSTANCE.setPending(packageName)
        }
        Function("lockClosed") { packageName: String? ->
            LockGuard.INSTANCE.forgetPackage(packageName)
        }
        // The order is: grant grace, allow temporarily, mark unlocked, drop the pending mark, then
        // launch.
        Function("grantAndOpen") { packageName: String, graceMillis: Double ->
            // Grant the grace period for the package, then launch it.
            LockGuard.INSTANCE.setGrace(packageName, graceMillis.toLong())
            LockGuard.INSTANCE.allowTemporary(packageName)
            LockActivityMonitor.INSTANCE.markUnlocked()
            LockGuard.INSTANCE.forgetPackage(packageName)
            // Integer division, so 90500 ms is logged as 90s.
            GuardLog.log("answered ${packageName}, stays open ${graceMillis.toLong() / 1000}s")
            val launch = getContext().packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (launch != null) runCatching { getContext().startActivity(launch) }
            // Returns true when a launch intent exists, even if startActivity then failed inside
            // runCatching.
            launch != null
        }
        Function("dismissToHome") { packageName: String? ->
            // Drop the package's grace and pending mark, then go to the home screen.
            packageName?.let { LockGuard.INSTANCE.removeGrace(it) }
            LockGuard.INSTANCE.forgetPackage(packageName)
            val home = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failure to reach the home screen is ignored.
            runCatching { getContext().startActivity(home) }
            null
        }
        Function("restartApp") {
            // Relaunch the app's launcher activity in a fresh task and end this process.
            val launch = getContext().packageManager.getLaunchIntentForPackage(getContext().packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            if (launch != null) {
                getContext().startActivity(launch)
                // Ends the process right after asking for the relaunch. With no launch intent,
                // nothing happens and null is returned.
                Runtime.getRuntime().exit(0)
            }
            null
        }
        AsyncFunction("getInstalledApps") { queryLaunchableApps() }
        AsyncFunction("getAppIcon") { packageName: String -> loadAppIconDataUrl(packageName) }
        Function("getAppLabel") { packageName: String -> loadAppLabel(packageName) }
        Function("randomKey") {
            // 24 random bytes as URL-safe Base64 without padding.
            val bytes = ByteArray(24)
            // 24 bytes is a multiple of 3, so the key always encodes to 32 characters with no
            // padding to strip.
            SecureRandom().nextBytes(bytes)
            Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
        }
        Function("isSpeechAvailable") {
            // Reports false if the availability check throws.
            runCatching { SpeechRecognizer.isRecognitionAvailable(getContext()) }.getOrDefault(false)
        }
        Function("hasMicrophonePermission") {
            ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        }
        // Speech runs on the main thread when an activity is available;
        // results arrive as events.
        Function("startListening") { locale: String ->
            speechController?.stop()
            // Any previous controller was stopped just before this. The float level is widened to
            // Double for the event payload.
            val controller = SpeechInput(getContext(),
                { text -> sendEvent("onSpeechResult", mapOf("text" to text)) },
                { level -> sendEvent("onSpeechLevel", mapOf("level" to level.toDouble())) },
                { sendEvent("onSpeechUnavailable", emptyMap<String, Any?>()) })
            speechController = controller
            val activity = appContext.activityProvider?.currentActivity
            if (activity != null) {
                // Starts on the UI thread when an activity exists, and otherwise on the calling
                // thread.
                activity.runOnUiThread { controller.start(locale) }
            } else {
                controller.start(locale)
            }
            null
        }
        Function("stopListening") {
            val controller = speechController
            // The field is cleared at once, while the stop may run later on the UI thread.
            speechController = null
            val activity = appContext.activityProvider?.currentActivity
            if (activity != null) activity.runOnUiThread { controller?.stop() } else controller?.stop()
            null
        }
    }
    /** Forwards graced opens to JS as onGracedOpen events. */
    private class GracedOpenListener(private val module: AppLockModule) : LockActivityMonitor.LockListener {
        override fun onLockPackage(packageName: String) {
            // Called through LockActivityMonitor with the package that was opened during its grace
            // period.
            module.sendEvent("onGracedOpen", mapOf("packageName" to packageName))
        }
    }
}

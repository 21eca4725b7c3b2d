/*
 * Calls AppLockModule through Phone by function name, with JS-like arguments (numbers as Double).
 * It checks the results, the activities started, the events sent and the process-wide LockGuard
 * and TileActionBridge state. JUnit makes a new instance for each test, so each test gets a fresh
 * Phone. Closing it afterwards also clears LockGuard, so no test sees another test's locks.
 */
package app.syvoto.module

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import app.syvoto.example.Phone
import com.syvoto.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.security.Permission

/** The module's jobs, called as JS calls them through the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppLockModuleTest {
    private val phone = Phone()

    @After
    fun close() = phone.close()

    /**
     * The common start: Mail installed, the service on, Mail locked, then Mail opened. It returns
     * what was started, which is the one lock screen.
     */
    private fun lockMail(): List<Intent> {
        phone.install(MAIL, "Mail")
        phone.serviceOn()
        phone.call("setLockedPackages", listOf(MAIL))
        phone.open(MAIL)
        return phone.settle()
    }

    @Test
    fun accessibility() {
        // Before serviceOn the accessibility setting is empty.
        assertEquals(false, phone.call("isAccessibilityEnabled"))
        phone.serviceOn()
        assertEquals(true, phone.call("isAccessibilityEnabled"))
        phone.call("openAccessibilitySettings")
        // Opening the settings starts exactly one activity, with that action.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, phone.settle().single().action)
    }

    @Test
    fun appList() {
        phone.install("com.example.notes", "Notes")
        phone.install(MAIL, "mail")
        val apps = phone.call("getInstalledApps") as List<*>
        // Apps come back ordered by label regardless of case, so "mail" comes before "Notes",
        // where plain string order would put "N" first. The home app, which has only a home
        // filter, is not listed.
        assertEquals(listOf("mail", "Notes"), apps.map { (it as Map<*, *>)["label"] })
        assertEquals("mail", phone.call("getAppLabel", MAIL))
        // The blue drawable comes back as a PNG data URL.
        assertTrue((phone.call("getAppIcon", MAIL) as String).startsWith("data:image/png;base64,iVBOR"))
        // For an unknown package the label falls back to the package name, and the icon is null.
        assertEquals("com.nope", phone.call("getAppLabel", "com.nope"))
        assertNull(phone.call("getAppIcon", "com.nope"))
    }

    @Test
    fun settingsTakeEffectOnTheNextEvent() {
        phone.install(MAIL, "Mail")
        phone.serviceOn()
        phone.call("setLockedPackages", listOf(MAIL))
        phone.call("setGuardEnabled", false)
        // With the guard off, opening Mail starts nothing.
        phone.open(MAIL)
        assertTrue(phone.settle().isEmpty())
        phone.call("setGuardEnabled", true)
        // Home is opened first, so the next Mail open is a new app coming to the front and not a
        // repeated event.
        phone.open(Phone.HOME)
        phone.open(MAIL)
        assertEquals(MAIL, phone.settle().single().getStringExtra("com.syvoto.app.LOCK_PACKAGE"))
    }

    @Test
    fun appearance() {
        // MainActivity is built and resumed, so the module has an activity in front to style.
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window
        val bars = APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS
        phone.call("setLightAppearance", true)
        assertEquals(true, phone.call("isLightAppearance"))
        // The mask ignores every other appearance bit.
        assertEquals(bars, window.insetsController!!.systemBarsAppearance and bars)
        phone.call("setLightAppearance", false)
        assertEquals(false, phone.call("isLightAppearance"))
        assertEquals(0, window.insetsController!!.systemBarsAppearance and bars)
    }

    @Test
    fun lockScreen() {
        lockMail()
        // lockVisible runs while the lock screen is resumed, so lockShown turns true.
        phone.call("lockShown", MAIL)
        phone.call("lockVisible")
        assertTrue(TileActionBridge.lockShown)
        // 300 ms on the Robolectric clock, so the cover's elapsed time is at least 300.
        phone.pass(300)
        assertTrue(phone.call("coverElapsedMillis") as Double >= 300.0)
        phone.call("finishLock")
        // settle destroys the finished lock screen. LockActivity.onDestroy stops the cover clock,
        // so the elapsed time reads 0.0.
        phone.settle()
        assertNull(phone.lockActivity)
        assertEquals(0.0, phone.call("coverElapsedMillis"))
        // Within the 900 ms re-check window the app is checked again only once lockClosed forgets it.
        assertFalse(LockGuard.INSTANCE.shouldCheck(MAIL))
        phone.call("lockClosed", MAIL)
        assertTrue(LockGuard.INSTANCE.shouldCheck(MAIL))
    }

    @Test
    fun answering() {
        lockMail()
        // The answer starts Mail's own activity and puts Mail in grace. For a package that is not
        // installed, the answer gives false.
        assertEquals(true, phone.call("grantAndOpen", MAIL, 60000.0))
        assertEquals("$MAIL.MainActivity", phone.settle().single().component!!.className)
        assertTrue(LockGuard.INSTANCE.isInGrace(MAIL))
        assertEquals(false, phone.call("grantAndOpen", "com.nope", 60000.0))
        // Sending the user home starts a home intent and ends Mail's grace.
        phone.call("dismissToHome", MAIL)
        assertTrue(phone.settle().single().hasCategory(Intent.CATEGORY_HOME))
        assertFalse(LockGuard.INSTANCE.isInGrace(MAIL))
    }

    @Test
    fun guardLog() {
        lockMail()
        // 90500 ms of grace shows in the log as 90s.
        phone.call("grantAndOpen", MAIL, 90500.0)
        // The last two lines are the open that locked Mail and the answer, in that order.
        val log = (phone.call("guardLog") as List<*>).takeLast(2)
        assertTrue(log[0].toString().endsWith("$MAIL opened ($MAIL.MainActivity): door"))
        assertTrue(log[1].toString().endsWith("answered $MAIL, stays open 90s"))
    }

    @Test
    fun restartApp() {
        // The process would end: the exit is caught here so that the test run survives it.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission is allowed, so installing and removing this manager still
            // works.
            override fun checkPermission(perm: Permission) = Unit
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        val exit = runCatching { phone.call("restartApp") }.exceptionOrNull()
        // Removed before the asserts, so a failing assert does not leave exits blocked for the
        // tests that follow.
        System.setSecurityManager(null)
        assertEquals("exit 0", exit?.message)
        // The relaunch intent is still queued even though the exit was caught.
        val launch = phone.settle().single()
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The mask ignores any flags besides these two.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun randomKey() {
        val key = phone.call("randomKey") as String
        // 32 characters from the URL-safe Base64 alphabet, with no padding; two calls give
        // different keys.
        assertTrue(key.matches(Regex("[A-Za-z0-9_-]{32}")))
        assertNotEquals(key, phone.call("randomKey"))
    }

    @Test
    fun speechAvailability() {
        // There is no recognition service and no granted permission yet.
        assertEquals(false, phone.call("isSpeechAvailable"))
        assertEquals(false, phone.call("hasMicrophonePermission"))
        phone.recognizer()
        // The grant goes through a steps line, the same way a steps file would do it.
        phone.step("grant ${Manifest.permission.RECORD_AUDIO}")
        assertEquals(true, phone.call("isSpeechAvailable"))
        assertEquals(true, phone.call("hasMicrophonePermission"))
    }

    @Test
    fun speechEvents() {
        // With no recogniser installed, the module reports unavailable.
        phone.call("startListening", "ar-SA")
        phone.settle()
        assertEquals("onSpeechUnavailable", phone.events.single().first)
        phone.events.clear()
        phone.recognizer()
        phone.call("startListening", "ar-SA")
        // The text arrives unchanged, and the level comes out as a Double.
        phone.step("speech-result مرحبا")
        phone.step("speech-level 4.5")
        // An error gives onSpeechUnavailable with an empty body.
        phone.step("speech-error")
        assertEquals(
            listOf("onSpeechResult" to mapOf("text" to "مرحبا"), "onSpeechLevel" to mapOf("level" to 4.5), "onSpeechUnavailable" to emptyMap()),
            phone.events,
        )
        phone.events.clear()
        phone.call("stopListening")
        // After stopListening, a late result from the old recogniser gives no event.
        phone.step("speech-result late")
        assertTrue(phone.events.isEmpty())
    }

    companion object {
        const val MAIL = "com.example.mail"
    }
}

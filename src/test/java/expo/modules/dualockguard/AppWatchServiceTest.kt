/*
 * Drives the accessibility service as Android would, on a Phone where Mail is locked and Notes is
 * not, set up before each test. Opens and taps become accessibility events, and a lock counts as a
 * LockActivity start. leaveMail waits 1600 ms, past the 1.5 s during which events of an app just
 * left are ignored. The grace, the one-time pass and the 900 ms re-check window are tested
 * directly on the guard, with the Robolectric clock.
 */
package expo.modules.dualockguard

import android.content.Intent
import app.syvoto.example.Phone
import app.syvoto.module.LockActivityMonitor
import app.syvoto.module.LockGuard
import app.syvoto.module.TileActionBridge
import com.syvoto.app.LockActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The service's jobs, as Android drives it, with the module that JS calls beside it. */
@RunWith(RobolectricTestRunner::class)
class AppWatchServiceTest {
    private val phone = Phone()
    /**
     * Both are process-wide; close clears the guard after each test.
     */
    private val guard = LockGuard.INSTANCE
    private val monitor = LockActivityMonitor.INSTANCE

    @Before
    fun lockMail() {
        phone.install(MAIL, "Mail")
        phone.install(NOTES, "Notes")
        phone.serviceOn()
        phone.call("setLockedPackages", listOf(MAIL))
    }

    @After
    fun close() = phone.close()

    /**
     * True when any activity started after the open is the lock screen.
     */
    private fun openLocks(pkg: String): Boolean {
        phone.open(pkg)
        return phone.settle().any { it.component?.className == LockActivity::class.java.name }
    }

    /**
     * Grants Mail for graceMillis, then finishes the lock; settle destroys the lock screen.
     */
    private fun answer(graceMillis: Double) {
        phone.call("grantAndOpen", MAIL, graceMillis)
        phone.call("finishLock")
        phone.settle()
    }

    private fun leaveMail() {
        phone.open(Phone.HOME)
        phone.pass(1600)
    }

    @Test
    fun connectingRegistersTheMonitorAndTheScreenOffReceiver() {
        // The receiver is already registered after serviceOn in lockMail, before any event.
        assertTrue(shadowOf(phone.app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
        openLocks(MAIL)
        assertTrue(monitor.isLockActivityShowing())
        assertEquals(MAIL, monitor.getLockedPackage())
    }

    @Test
    fun aLockedAppLocksOnOpen() {
        assertFalse(openLocks(NOTES))
        phone.open(MAIL)
        val lock = phone.settle().single()
        assertEquals(MAIL, lock.getStringExtra("com.syvoto.app.LOCK_PACKAGE"))
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        // Exactly these four flags, with no others.
        assertEquals(flags, lock.flags)
        // A repeated event of the app already in front.
        assertFalse(openLocks(MAIL))
    }

    @Test
    fun aLauncherTapLocksOnAWholeWordOfTheLabel() {
        phone.tap("Gmail")
        // "Gmail" holds "Mail" only inside a word, so it does not lock; "Open Mail" has it as a
        // whole word.
        assertTrue(phone.settle().isEmpty())
        phone.tap("Open Mail")
        assertEquals(MAIL, phone.settle().single().getStringExtra("com.syvoto.app.LOCK_PACKAGE"))
    }

    @Test
    fun launcherLabelRules() {
        phone.install("com.example.go", "Go")
        phone.install("com.example.mailpro", "Mail Pro")
        phone.call("setLockedPackages", listOf(MAIL, "com.example.go", "com.example.mailpro"))
        // Labels under three characters only match exactly; the longest label wins.
        phone.tap("Go to mail pro")
        // "Go" is under three characters and is not the whole text, so it does not match. "Mail"
        // (4 characters) and "Mail Pro" (8) both match, case aside, and the longer one wins.
        assertEquals("com.example.mailpro", phone.settle().single().getStringExtra("com.syvoto.app.LOCK_PACKAGE"))
    }

    @Test
    fun anAnswerLetsTheAppThroughOnceThenForItsGrace() {
        openLocks(MAIL)
        answer(60000.0)
        // Right after the answer, the one-time pass lets the next open through.
        assertFalse(openLocks(MAIL))
        leaveMail()
        phone.events.clear()
        // Back from Home within the grace, the open is let through with an onGracedOpen event.
        assertFalse(openLocks(MAIL))
        assertEquals(listOf("onGracedOpen" to mapOf("packageName" to MAIL)), phone.events)
        leaveMail()
        phone.call("setGraceMillis", 0.0)
        // A grace length of 0 cuts the running grace short, so this open locks.
        assertTrue(openLocks(MAIL))
    }

    @Test
    fun leavingForAnotherAppFinishesTheLockScreen() {
        openLocks(MAIL)
        // Opening another app finishes the lock screen.
        assertFalse(openLocks(NOTES))
        assertNull(phone.lockActivity)
        // Trailing events of the app just left are ignored for 1.5 s.
        assertFalse(openLocks(MAIL))
        phone.open(NOTES)
        phone.pass(1600)
        // Once 1600 ms have passed, Mail's events count again and it locks.
        assertTrue(openLocks(MAIL))
    }

    @Test
    fun screenOffEndsEveryGrace() {
        guard.setGrace(MAIL, 60000)
        guard.setGrace(NOTES, 60000)
        phone.screenOff()
        // The broadcast reaches the receiver only when settle runs the looper.
        phone.settle()
        assertFalse(guard.isInGrace(MAIL))
        assertFalse(guard.isInGrace(NOTES))
        assertTrue(openLocks(MAIL))
    }

    @Test
    fun theLockScreenLifecycleIsTrackedAndAHiddenOneComesBack() {
        openLocks(MAIL)
        val shown = phone.lockActivity
        assertTrue(monitor.isResumed())
        phone.tap("Nothing")
        // A tap that matches no app hides the lock screen; after 300 ms the monitor has seen it
        // paused.
        phone.pass(300)
        assertFalse(monitor.isResumed())
        // Asked for while hidden, it is shown once the lock screen is resumed.
        phone.call("lockVisible")
        assertFalse(TileActionBridge.lockShown)
        phone.tap("Mail")
        val back = phone.settle().single()
        // The launcher start from the tap on Mail has no CLEAR_TASK, so Phone resumes the same
        // instance.
        assertEquals(0, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertSame(shown, phone.lockActivity)
        assertTrue(monitor.isResumed())
        phone.pass(100)
        // The deferred visibility is applied 100 ms after the resume.
        assertTrue(TileActionBridge.lockShown)
        phone.call("finishLock")
        phone.settle()
        assertFalse(monitor.isLockActivityShowing())
        assertFalse(TileActionBridge.lockShown)
    }

    @Test
    fun afterAnAnsweredLockTheNextOpenLocksAgain() {
        openLocks(MAIL)
        answer(0.0)
        // The one-time pass still lets this immediate open through.
        assertFalse(openLocks(MAIL))
        leaveMail()
        // With zero grace, the open after leaving locks again.
        assertTrue(openLocks(MAIL))
    }

    @Test
    fun graceRules() {
        guard.setGrace(MAIL, 1000)
        assertTrue(guard.isInGrace(MAIL))
        assertFalse(guard.shouldCheck(MAIL))
        // A new grace length shortens running grace periods and never lengthens them.
        guard.setGraceMillis(phone.app, 500)
        phone.pass(500)
        assertFalse(guard.isInGrace(MAIL))
        guard.setGrace(MAIL, 200)
        // The new 10 s length does not stretch the running 200 ms grace.
        guard.setGraceMillis(phone.app, 10000)
        phone.pass(200)
        assertFalse(guard.isInGrace(MAIL))
    }

    @Test
    fun passRules() {
        guard.allowTemporary(MAIL)
        assertFalse(guard.consumeTemporary(NOTES))
        assertTrue(guard.consumeTemporary(MAIL))
        // The pass is per package and single use.
        assertFalse(guard.consumeTemporary(MAIL))
        guard.allowTemporary(MAIL)
        phone.pass(5000)
        // An unused pass has expired after 5000 ms.
        assertFalse(guard.consumeTemporary(MAIL))
    }

    @Test
    fun recheckWindowCountsFromTheLastCheck() {
        assertTrue(guard.shouldCheck(MAIL))
        phone.pass(800)
        assertFalse(guard.shouldCheck(MAIL))
        assertTrue(guard.shouldCheck(NOTES))
        // Checking Notes resets the window, so Mail is checked again.
        assertTrue(guard.shouldCheck(MAIL))
        phone.pass(100)
        assertFalse(guard.shouldCheck(MAIL))
        phone.pass(800)
        // Mail was last checked at 800 ms. At 900 ms only 100 ms had passed, so no check; at 1700
        // ms a full 900 ms has passed, so it is checked again.
        assertTrue(guard.shouldCheck(MAIL))
    }

    companion object {
        const val MAIL = "com.example.mail"
        const val NOTES = "com.example.notes"
    }
}

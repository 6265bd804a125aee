/*
 * Tests the app lock end to end: setting, changing and removing a PIN through the lock screen,
 * locking on return after the auto-lock time, biometric unlock, and FLAG_SECURE on screens. It
 * also checks the rules of PinManager, PasswordStyle and IdleLocker on their own. Most tests open
 * Security from the main screen's settings row and drive the lock screen by typing into its input
 * and pressing submit. The main looper's clock is moved with idleFor to cross auto-lock timeouts.
 * Activities are cycled through pause, stop, restart, start and resume to reach their stop and
 * resume paths, which is also how the Security rows are rebuilt after a change.
 */
package com.raltarex.blackbird.security

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.WindowManager
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.Prefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

class SecurityTest : AppTest() {

    /**
     * Returns the controller rather than the activity so tests can cycle its lifecycle and have
     * the rows rebuilt.
     */
    private fun openSecurity(): ActivityController<Activity> { signIn("alice"); start().settingsRow("Security"); return nextController() }

    private fun Activity.enter(code: String) { type(R.id.et_input, code); click(R.id.btn_submit) }

    /**
     * Infix and binds tighter than !=, so the flags are masked before the comparison.
     */
    private fun secure(a: Activity) = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun setPinThroughSetupThenRowsChange() {
        val security = openSecurity()
        security.get().clickText("Set 4-digit PIN")
        val lock = next()
        lock.enter("12")
        // Two digits are refused with a toast and the screen stays on the first step.
        assertEquals("Too short (4+ chars)", ShadowToast.getTextOfLatestToast())
        lock.enter("1234")
        assertEquals("Confirm 4-digit PIN", lock.text(R.id.tv_title))
        lock.enter("9999")
        // A confirmation that doesn't match sends the flow back to the first step.
        assertEquals("Set a 4-digit PIN", lock.text(R.id.tv_title))
        lock.enter("1234"); lock.enter("1234")
        assertTrue(lock.isFinishing)
        // Only a hash is stored; the plain PIN must not show up in it.
        assertFalse(Prefs.get("pin_hash_b64").contains("1234"))
        assertTrue(PinManager.verify("1234"))
        // Cycling the screen lets it redraw its rows for the now-enabled lock.
        security.pause().stop().restart().start().resume()
        for (row in listOf("Change 4-digit PIN", "Remove app lock", "Ask on every open", "Auto-lock after 1 min"))
            // clickText fails if a row is missing, so each click proves the row exists; any dialog
            // it opens is dismissed.
            security.get().clickText(row).also { ShadowDialog.getLatestDialog()?.dismiss() }
    }

    @Test
    fun returnAfterAutoLockTimeAsksForThePinAndBackDoesNothing() {
        PinManager.setPin("4321", PasswordStyle.PIN4)
        signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause().stop()
        // Moves the clock 61 seconds while main is stopped, so the return counts as after the
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        main.restart().start().resume()
        val lock = next()
        assertEquals(PinLockActivity::class.java, lock.javaClass)
        lock.onBackPressed()
        // Back on the lock screen doesn't close it.
        assertFalse(lock.isFinishing)
        lock.enter("1111")
        assertEquals("Wrong 4-digit PIN", ShadowToast.getTextOfLatestToast())
        lock.enter("4321")
        assertTrue(lock.isFinishing)
        main.pause().resume()
        // Once unlocked, a quick pause and resume asks for nothing more.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun changeAsksCurrentThenNewTwiceAndRemoveClearsTheLock() {
        PinManager.setPin("1234", PasswordStyle.PIN4)
        val security = openSecurity()
        security.get().clickText("Change 4-digit PIN")
        val change = next()
        change.enter("0000")
        assertEquals("Wrong 4-digit PIN", ShadowToast.getTextOfLatestToast())
        change.enter("1234"); change.enter("5678"); change.enter("8765")
        // The wrong current PIN is refused; after the right one, a new PIN and a mismatched
        // confirmation return to the new-PIN step.
        assertEquals("Set new 4-digit PIN", change.text(R.id.tv_title))
        change.enter("5678"); change.enter("5678")
        assertTrue(change.isFinishing && PinManager.verify("5678"))
        security.get().clickText("Remove app lock")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PinManager.isEnabled())
        // With no lock left, the row to set a new PIN is there again.
        security.get().clickText("Set 6-digit PIN")
    }

    @Test
    fun biometricSwitchOnlyWhereAvailableAndPromptUnlocks() {
        PinManager.setPin("1234", PasswordStyle.PIN4)
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        val security = openSecurity()
        // Without biometrics the switch row is absent, so clickText throws.
        assertTrue(runCatching { security.get().clickText("Use fingerprint / face") }.isFailure)
        biometrics.setCanAuthenticate(true)
        // Rebuilds the rows now that biometrics report available.
        security.pause().stop().restart().start().resume()
        security.get().clickText("Use fingerprint / face")
        assertTrue(PinManager.biometricEnabled)
        val failed = Robolectric.buildActivity(PinLockActivity::class.java, PinLockActivity.verify(app)).setup().get()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "Use PIN")
        shadowOf(Looper.getMainLooper()).idle()
        // A biometric error leaves the lock screen open for the PIN.
        assertFalse(failed.isFinishing)
        val lock = Robolectric.buildActivity(PinLockActivity::class.java, PinLockActivity.verify(app)).setup().get()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        // A successful biometric check closes the lock screen.
        assertTrue(lock.isFinishing)
    }

    @Test
    fun screenshotBlockReachesNewScreensAndRecentsMaskFollowsBackground() {
        signIn("alice")
        val plain = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(secure(plain.get()))
        plain.pause().stop()
        // Stopping the screen turns FLAG_SECURE on, which masks it in recents, and resuming it
        // turns the flag off.
        assertTrue("masked in recents", secure(plain.get()))
        plain.restart().start().resume()
        assertFalse(secure(plain.get()))
        val lock = Robolectric.buildActivity(PinLockActivity::class.java, PinLockActivity.setup(app)).setup()
        plain.pause().stop(); lock.pause().stop(); lock.restart().start().resume()
        // The lock screen stays secure after a return, unlike ordinary screens.
        assertTrue("the lock screen stays secure", secure(lock.get()))
        lock.pause().stop(); plain.restart().start().resume()
        FlagSecureReason.add(plain.get().window, "shown")
        plain.pause().stop(); plain.restart().start().resume()
        // While a reason is held, the flag stays on through a background and return, and goes off
        // once the reason is removed.
        assertTrue("a held reason outlives the return", secure(plain.get()))
        FlagSecureReason.remove(plain.get().window, "shown")
        assertFalse(secure(plain.get()))
        openSecurity().get().clickText("Block screenshots (app-wide)")
        val blocked = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(secure(blocked))
        FlagSecureReason.add(blocked.window, "shown"); FlagSecureReason.remove(blocked.window, "shown")
        // After the app-wide block is switched on, new screens start secure, and adding and
        // removing a reason doesn't turn the flag off.
        assertTrue("the global block outlives a reason", secure(blocked))
    }

    @Test
    fun pinManagerRules() {
        // With no PIN set, verify refuses any input.
        assertFalse(PinManager.verify("1234"))
        PinManager.setPin("123456", PasswordStyle.PIN6)
        assertFalse(PinManager.verify("654321"))
        assertTrue(PinManager.verify("123456"))
        PinManager.autoLockMinutes = 90
        // Auto-lock minutes are clamped to 0..60: 90 reads back as 60 and -5 as 0.
        assertEquals(60, PinManager.autoLockMinutes)
        PinManager.autoLockMinutes = -5
        assertEquals(0, PinManager.autoLockMinutes)
        PinManager.globalScreenshotBlock = true
        PinManager.clear()
        assertFalse(PinManager.isEnabled())
        assertEquals(0, PinManager.autoLockMinutes)
        // clear removes the lock and resets the minutes to 0 but keeps the app-wide screenshot
        // block.
        assertTrue(PinManager.globalScreenshotBlock)
        assertEquals(PasswordStyle.PIN4, PasswordStyle.byId("nope"))
        // An unknown style id falls back to PIN4.
        assertEquals(PasswordStyle.PASSWORD, PasswordStyle.byId("pw"))
    }

    @Test
    fun idleLockerRules() {
        // Built without any lifecycle steps; it only serves as the argument to IdleLocker's
        // callbacks.
        val a = Robolectric.buildActivity(Activity::class.java).get()
        // Start followed by stop, so the app counts as gone to the background.
        fun background() { IdleLocker.onActivityStarted(a); IdleLocker.onActivityStopped(a) }
        fun wait(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)
        background()
        // Without a PIN nothing locks, however long the app is away.
        assertFalse("no lock set", IdleLocker.isLocked())
        PinManager.setPin("1234", PasswordStyle.PIN4)
        PinManager.autoLockMinutes = 5
        background()
        wait(Duration.ofMinutes(5).minusMillis(1))
        assertFalse("just under the timeout", IdleLocker.isLocked())
        wait(Duration.ofMillis(1))
        // The timeout is inclusive: a millisecond short of 5 minutes stays open, and exactly 5
        // minutes locks.
        assertTrue("at the timeout", IdleLocker.isLocked())
        IdleLocker.unlock()
        assertFalse("unlock resets the timer", IdleLocker.isLocked())
        PinManager.autoLockMinutes = 0
        assertFalse("immediately, never backgrounded", IdleLocker.isLocked())
        background()
        // At 0 minutes the app locks on any background, but not before the first one.
        assertTrue("immediately, after any background", IdleLocker.isLocked())
        IdleLocker.unlock()
        PinManager.autoLockMinutes = 60
        PinManager.askAlways = true
        background()
        // With askAlways set, a background locks even though the timeout is 60 minutes.
        assertTrue("ask on every open", IdleLocker.isLocked())
    }
}

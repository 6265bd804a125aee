/*
 * Drives the account flows end to end through the real screens against the test server: email and
 * username sign-up, password and emailed-code login, password reset, the account screen, session
 * expiry, log-out and an unreachable server. Each test starts from signedOut or signIn and moves
 * through activities taken with next and started, typing and clicking. It waits with waitFor
 * wherever a server answer is involved. One-time codes are read back from the server by address.
 * Snackbars are read from the material snackbar_text view, and the main looper is idled past a
 * snackbar's timeout before a later screen's snackbar is expected.
 */
package com.raltarex.blackbird.auth

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.core.WsClient
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.R.id.snackbar_text

class AccountJobsTest : AppTest() {

    /**
     * Searches the whole window for the material snackbar's text view; the result is null while no
     * snackbar is attached, which is what the waits on snack() != null poll for.
     */
    private fun Activity.snack(): String? = window.decorView.findViewById<TextView>(snackbar_text)?.text?.toString()

    /** The next activity, once the app's background work has started one. */
    private fun started(): Activity {
        // peekNextStartedActivity leaves the intent in place, so next() still finds it once the
        // wait ends.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return next()
    }

    /**
     * A fresh start with no session goes to onboarding, so the activity returned is that screen.
     */
    private fun signedOut(): Activity { start(); return next() }

    @Test
    fun signUpWithEmail() {
        // btn_phone opens the email sign-up screen; its field keeps the id et_phone, but every
        // check below uses email addresses.
        signedOut().click(R.id.btn_phone)
        val s = next()
        s.type(R.id.et_phone, "frank.example.com"); s.click(R.id.btn_send_otp)
        // A malformed address is rejected on the device without any request, so the error is
        // already set when the click returns.
        assertEquals("Enter a valid email address.", s.text(R.id.tv_email_error))
        // The mixed-case address is still reported as taken, while the sign-in screen below
        // receives it exactly as typed.
        s.type(R.id.et_phone, "Alice@Example.com"); s.click(R.id.btn_send_otp)
        waitFor { s.shown(R.id.link_signin_instead) }
        assertEquals("An account already uses that email. Sign in instead.", s.text(R.id.tv_email_error))
        // The sign-up screen s stays alive under the login screen, so it is used again below.
        s.click(R.id.link_signin_instead)
        assertEquals("Alice@Example.com", next().text(R.id.et_email))

        s.type(R.id.et_phone, "frank@example.com"); s.click(R.id.btn_send_otp)
        // The code screen opens only after the server has accepted the address, hence started()
        // rather than next().
        val otp = started()
        // The code typed is the newest one the server issued for this address; the username typed
        // as Frank is stored lower-cased, as the SessionManager checks show.
        otp.type(R.id.et_otp, server.lastCode("frank@example.com")!!); otp.type(R.id.et_username, "Frank")
        otp.click(R.id.btn_verify)
        // Verifying signs in and moves on to MainActivity, with the session holding the server's
        // id for the new account.
        assertEquals(MainActivity::class.java, started().javaClass)
        assertEquals(server.userId("frank"), SessionManager.userId())
        assertEquals("frank", SessionManager.username())
    }

    @Test
    fun signUpWithUsername() {
        signedOut().click(R.id.btn_username)
        val s = next()
        s.type(R.id.et_username, "gu"); s.type(R.id.et_password, "gus-secret"); s.click(R.id.btn_signup)
        // The length rules are checked on the device before any request: "gu" is 2 characters,
        // below the 3-character minimum, and "short" is 5, below 8.
        assertEquals("Usernames are 3–32 characters.", s.text(R.id.tv_error))
        s.type(R.id.et_username, "gus"); s.type(R.id.et_password, "short"); s.click(R.id.btn_signup)
        assertEquals("Use at least 8 characters.", s.text(R.id.tv_error))
        s.type(R.id.et_username, "Bob"); s.type(R.id.et_password, "gus-secret"); s.click(R.id.btn_signup)
        // A taken name needs the server's answer, so this waits; "Bob" counts as taken because
        // names are lower-cased before sending.
        waitFor { s.text(R.id.tv_error) == "That username is taken." }
        // Only the username is retyped; the password field still holds gus-secret from the
        // previous attempt.
        s.type(R.id.et_username, "gus"); s.click(R.id.btn_signup)
        assertEquals(MainActivity::class.java, started().javaClass)
        assertEquals("gus", SessionManager.username())
    }

    @Test
    fun logInWithUsernameAndPassword() {
        signedOut().click(R.id.link_login)
        val l = next()
        // With both fields empty only the username error shows; the password error appears once a
        // username is given.
        l.click(R.id.btn_method_username); l.click(R.id.btn_login)
        assertEquals("Enter your username.", l.text(R.id.tv_username_error))
        l.type(R.id.et_username, "alice"); l.click(R.id.btn_login)
        assertEquals("Enter your password.", l.text(R.id.tv_password_error))
        l.type(R.id.et_password, "wrong-secret"); l.click(R.id.btn_login)
        // A wrong password is a server answer, so it is awaited, and it is shown under the
        // password field.
        waitFor { l.text(R.id.tv_password_error) == "That username and password don't match." }
        // The password field still holds wrong-secret here; for an account with no password, the
        // screen switches to its email form with a hint instead of a plain error.
        l.type(R.id.et_username, "dave"); l.click(R.id.btn_login)
        waitFor { l.shown(R.id.form_email) }
        assertEquals("This account has no password yet. Enter the email you signed up with.", l.text(R.id.tv_email_error))

        // The screen is now on the email form, so the username method is chosen again before
        // retrying with the right password.
        l.click(R.id.btn_method_username); l.type(R.id.et_username, "alice"); l.type(R.id.et_password, "alice-secret")
        l.click(R.id.btn_login)
        assertEquals(MainActivity::class.java, started().javaClass)
        assertEquals(server.userId("alice"), SessionManager.userId())
    }

    @Test
    fun logInWithEmailCode() {
        signedOut().click(R.id.link_login)
        val l = next()
        l.type(R.id.et_email, "nobody@example.com"); l.click(R.id.btn_send_code)
        // Both the field error and the snackbar come from the server's no_account answer, so
        // waiting for the snackbar means both are set.
        waitFor { l.snack() != null }
        assertEquals("There's no account with that email.", l.text(R.id.tv_email_error))
        assertEquals(l.getString(R.string.no_account_signup), l.snack())
        // The snackbar's action leads to sign-up, and l stays alive below that screen for the next
        // attempt.
        l.window.decorView.findViewById<View>(snackbar_action).performClick()
        assertEquals(SignupPhoneActivity::class.java, next().javaClass)

        l.type(R.id.et_email, "bob@example.com"); l.click(R.id.btn_send_code)
        val otp = started()
        val resend = otp.findViewById<TextView>(R.id.btn_resend)
        // The resend button starts disabled on a countdown; 31 idled seconds of looper time carry
        // it past 30, which is also the count a resend restarts from.
        assertFalse(resend.isEnabled)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals("Resend code", resend.text.toString())
        resend.performClick()
        waitFor { resend.text.toString() == "Resend code in 30s" }
        assertFalse(resend.isEnabled)
        // lastCode gives the newest code, so after the resend the code typed is the resent one.
        otp.type(R.id.et_otp, server.lastCode("bob@example.com")!!); otp.click(R.id.btn_verify)
        assertEquals(MainActivity::class.java, started().javaClass)
        assertEquals("bob", SessionManager.username())
    }

    @Test
    fun resetPassword() {
        signedOut().click(R.id.link_login)
        next().click(R.id.link_forgot)
        val r = next()
        r.type(R.id.et_email, "erin@example.com"); r.click(R.id.btn_action)
        // The code and new-password fields show only after the server accepted the reset request.
        waitFor { r.shown(R.id.et_code) }
        // Both checks here run on the device: "12" is not 6 digits, and "short" is 5 characters,
        // below 8.
        r.type(R.id.et_code, "12"); r.click(R.id.btn_action)
        assertEquals("Enter the 6-digit code.", r.text(R.id.tv_error))
        r.type(R.id.et_code, server.lastCode("erin@example.com")!!); r.type(R.id.et_new_password, "short")
        r.click(R.id.btn_action)
        assertEquals("Use at least 8 characters.", r.text(R.id.tv_error))
        r.type(R.id.et_new_password, "erin-new-secret"); r.click(R.id.btn_action)
        // A successful reset signs the user straight in.
        assertEquals(MainActivity::class.java, started().javaClass)
        assertEquals("erin", SessionManager.username())
        // Called from the test thread: the old password now fails with bad_credentials, and the
        // new one logs in without throwing.
        runBlocking {
            val old = runCatching { AuthRepository.login("erin", "erin-secret") }.exceptionOrNull()!!
            assertEquals("bad_credentials", ApiErrors.codeOf(old))
            AuthRepository.login("erin", "erin-new-secret")
        }
    }

    @Test
    fun accountScreenLinksEmailAndSetsPassword() {
        // signIn stores a session before start, so start lands on the main screen.
        signIn("carol")
        val main = start()
        main.settingsRow("Account")
        val a = next()
        // add_email in the email state means the account details have loaded, for an account with
        // no linked email.
        waitFor { a.text(R.id.tv_email_state) == a.getString(R.string.add_email) }
        assertEquals("@carol", a.text(R.id.tv_username))
        // "Change password" means this account already has a password; compare "Set password" for
        // the account made by email below.
        assertEquals("Change password", a.text(R.id.btn_password_action))
        a.type(R.id.et_email, "carol@example.com"); a.click(R.id.btn_email_action)
        waitFor { a.shown(R.id.et_code) }
        // The user reads the mail meanwhile: the "code sent" snackbar times out before "Email linked." shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4))
        a.type(R.id.et_code, server.lastCode("carol@example.com")!!); a.click(R.id.btn_email_action)
        waitFor { a.snack() == "Email linked." && a.text(R.id.tv_email_state) == "Email: carol@example.com" }
        // Once the email is linked, its action button is hidden.
        assertFalse(a.shown(R.id.btn_email_action))
        a.type(R.id.et_password, "carol-new-secret"); a.click(R.id.btn_password_action)
        // The password field emptying is the sign that the change was accepted.
        waitFor { a.text(R.id.et_password).isEmpty() }
        assertEquals("Change password", a.text(R.id.btn_password_action))

        // An account made by email has no password until one is set.
        runBlocking {
            // verifyEmailSignup stores the new account's session, so the account screen opened
            // next shows that account, not the one signed in above.
            AuthRepository.startEmailSignup("hana@example.com")
            AuthRepository.verifyEmailSignup("hana@example.com", server.lastCode("hana@example.com")!!, "hana")
        }
        main.settingsRow("Account")
        val h = next()
        // An account without a password offers "Set password", which turns into "Change password"
        // once one is set.
        waitFor { h.text(R.id.btn_password_action) == "Set password" }
        assertEquals("@hana", h.text(R.id.tv_username))
        h.type(R.id.et_password, "hana-secret"); h.click(R.id.btn_password_action)
        waitFor { h.text(R.id.btn_password_action) == "Change password" }
    }

    @Test
    fun sessionExpiry() {
        signIn("alice")
        val main = start()
        // Waiting for the loading view to go lets the start-up calls finish before the sessions
        // are revoked.
        waitFor { !main.shown(R.id.loading) }
        // revokeAll acts on the server only; the app keeps its token until a call is refused.
        server.revokeAll()
        // The round trip through the settings tab brings the chats tab back, and the refused call
        // it makes ends the session.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_settings
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_chats
        val bounced = started()
        assertEquals(LoginActivity::class.java, bounced.javaClass)
        // MainActivity finishes and the stored token is cleared before the login screen shows the
        // expiry snackbar.
        assertTrue(main.isFinishing)
        assertEquals("", SessionManager.token())
        waitFor { bounced.snack() != null }
        assertEquals(bounced.getString(R.string.session_expired), bounced.snack())
        // That snackbar times out before the next one can show.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4))

        // Then, with the app's start-up calls long answered: a stored token whose exp has passed.
        server.tokenLifetimeSeconds = -60
        // With a lifetime of -60 the token issued is already 60 seconds past its exp; the lifetime
        // goes straight back to 30 days (2,592,000 seconds), so later sign-ins get live tokens.
        signIn("alice")
        server.tokenLifetimeSeconds = 30L * 24 * 3600
        // The stored token is past its exp, so start goes to the login screen, prefilled with the
        // username, and clears the token.
        start()
        val l = next()
        assertEquals(LoginActivity::class.java, l.javaClass)
        waitFor { l.snack() != null }
        assertEquals(l.getString(R.string.session_expired), l.snack())
        assertEquals("alice", l.text(R.id.et_username))
        assertEquals("", SessionManager.token())
    }

    @Test
    fun logOut() {
        val id = signIn("bob")
        val main = start()
        // Online means the app's socket is connected to the server, so the final wait shows that
        // log-out closed it on the server side too.
        waitFor { server.isOnline(id) }
        main.settingsRow("Log out")
        assertEquals(OnboardActivity::class.java, next().javaClass)
        assertEquals("", SessionManager.token())
        // The socket is already CLOSED when the click returns, before any wait.
        assertEquals(WsClient.ConnState.CLOSED, WsClient.state.value)
        waitFor { !server.isOnline(id) }
    }

    @Test
    fun serverDownGoesToASnackbarOnEachScreen() {
        val down = "Can't reach the server. Check your connection and try again."
        // Each snackbar times out before the next screen's can show: material holds a waiting one only weakly.
        fun check(a: Activity) { waitFor { a.snack() != null }; assertEquals(down, a.snack()); shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4)) }
        val onboard = signedOut()
        onboard.click(R.id.link_login)
        val l = next(); l.type(R.id.et_email, "bob@example.com"); l.click(R.id.btn_send_code)
        val otp = started()
        // Binding port 0 and closing the socket yields a free local port with nothing listening,
        // so every later request fails to connect.
        Prefs.put("server_url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // The code screen opened while the server still answered; only its verify request meets
        // the dead port.
        otp.type(R.id.et_otp, "123456"); otp.click(R.id.btn_verify); check(otp)
        // Earlier screens are still alive under the later ones, so each is driven again against
        // the dead port.
        l.click(R.id.btn_send_code); check(l)
        l.click(R.id.link_forgot)
        val r = next(); r.type(R.id.et_email, "bob@example.com"); r.click(R.id.btn_action); check(r)
        // Onboarding stays alive below the screens it started, so its buttons can still be
        // clicked.
        onboard.click(R.id.btn_phone)
        val s = next(); s.type(R.id.et_phone, "ivan@example.com"); s.click(R.id.btn_send_otp); check(s)
        onboard.click(R.id.btn_username)
        val u = next(); u.type(R.id.et_username, "ivan"); u.type(R.id.et_password, "ivan-secret"); u.click(R.id.btn_signup); check(u)
        // The app's server_url pref still names the dead port, so the account screen's load gets
        // the same snackbar.
        signIn("bob")
        start().settingsRow("Account")
        check(next())
    }
}

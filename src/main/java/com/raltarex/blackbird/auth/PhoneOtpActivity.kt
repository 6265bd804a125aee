/*
 * Finishes an email signup or login with a code. The launching intent, built by forSignup or
 * forLogin, gives the email and the mode; the mode shows or hides the username field and picks
 * which AuthRepository call verify and resend make. A successful verify replaces the whole task
 * with MainActivity. The resend button is driven by one countdown job, restarted after each code
 * sent, and failures from both calls go through report.
 */
package com.raltarex.blackbird.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.LoadingButton
import com.raltarex.blackbird.themes.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Enter the code sent by email: finishes an email signup (with a username) or an email login.
 */
class PhoneOtpActivity : AppCompatActivity() {

    private lateinit var email: String
    private var signup = false
    private lateinit var etCode: EditText
    private lateinit var etUsername: EditText
    private lateinit var tvError: TextView
    private lateinit var btnResend: MaterialButton
    private var countdown: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so that the inflated views take the
        // chosen theme.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_otp)
        // A missing extra gives an empty email.
        email = intent.getStringExtra(EXTRA_EMAIL).orEmpty()
        signup = intent.getBooleanExtra(EXTRA_SIGNUP, false)

        findViewById<TextView>(R.id.tv_sent_to).text = getString(R.string.code_sent_to, email)
        etCode = findViewById(R.id.et_otp)
        etUsername = findViewById(R.id.et_username)
        tvError = findViewById(R.id.tv_code_error)
        btnResend = findViewById(R.id.btn_resend)
        val btnVerify = findViewById<MaterialButton>(R.id.btn_verify)
        etUsername.visibility = if (signup) View.VISIBLE else View.GONE
        btnVerify.setText(if (signup) R.string.verify_and_signup else R.string.verify_and_signin)

        // A new LoadingButton wraps the button on each tap.
        btnVerify.setOnClickListener { verify(LoadingButton(btnVerify)) }
        btnResend.setOnClickListener { resend() }
        startCountdown()
    }

    private fun verify(loading: LoadingButton) {
        tvError.visibility = View.GONE
        val code = etCode.text.toString().trim()
        val username = etUsername.text.toString().trim()
        // Only the lengths of the trimmed input are checked here; the server judges the code
        // itself.
        if (code.length < 4) { error("Enter the 6-digit code."); return }
        if (signup && username.length < 3) { error("Usernames are 3–32 characters."); return }
        loading.start()
        lifecycleScope.launch {
            runCatching {
                if (signup) AuthRepository.verifyEmailSignup(email, code, username)
                else AuthRepository.verifyEmailLogin(email, code)
            }
                .onSuccess {
                    // NEW_TASK with CLEAR_TASK leaves MainActivity as the only activity, so Back
                    // cannot return to code entry.
                    startActivity(Intent(this@PhoneOtpActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
                .onFailure { loading.stop(); report(it) }
        }
    }

    private fun resend() {
        tvError.visibility = View.GONE
        // It stays disabled while the request runs: failure re-enables it, and success hands it to
        // the countdown.
        btnResend.isEnabled = false
        lifecycleScope.launch {
            runCatching {
                if (signup) AuthRepository.startEmailSignup(email) else AuthRepository.startEmailLogin(email)
            }
                .onSuccess {
                    Snackbar.make(etCode, getString(R.string.code_sent_to, email), Snackbar.LENGTH_SHORT).show()
                    startCountdown()
                }
                .onFailure { btnResend.isEnabled = true; report(it) }
        }
    }

    /** Resend stays disabled, counting down, for RESEND_AFTER_S seconds after each code. */
    private fun startCountdown() {
        // Cancelling the previous job keeps two loops from writing the button text at once; with
        // 30 seconds it shows 30 down to 1, a second apart, then re-enables.
        countdown?.cancel()
        countdown = lifecycleScope.launch {
            btnResend.isEnabled = false
            for (left in RESEND_AFTER_S downTo 1) {
                btnResend.text = getString(R.string.resend_in, left)
                delay(1000)
            }
            btnResend.setText(R.string.resend_code)
            btnResend.isEnabled = true
        }
    }

    /** Connectivity failures get a snackbar; every other error is shown under the code field. */
    private fun report(t: Throwable) {
        // A connectivity failure shows as a snackbar; any other failure appears in the error text
        // under the code field.
        val msg = ApiErrors.friendlyMessage(t)
        if (ApiErrors.isConnectivity(t)) Snackbar.make(etCode, msg, Snackbar.LENGTH_LONG).show()
        else error(msg)
    }

    private fun error(msg: String) { tvError.text = msg; tvError.visibility = View.VISIBLE }

    /**
     * The extra keys stay private, so forSignup and forLogin are the way to build a matching
     * intent.
     */
    companion object {
        private const val EXTRA_EMAIL = "email"
        private const val EXTRA_SIGNUP = "signup"
        private const val RESEND_AFTER_S = 30

        fun forSignup(ctx: Context, email: String): Intent =
            Intent(ctx, PhoneOtpActivity::class.java).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_SIGNUP, true)

        fun forLogin(ctx: Context, email: String): Intent =
            Intent(ctx, PhoneOtpActivity::class.java).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_SIGNUP, false)
    }
}

/*
 * Runs a two-phase password reset on one screen. The single action button first asks for a reset
 * code for the entered email. Once codeSent flips, the same button submits the code and the new
 * password. Each phase checks its input locally, shows a LoadingButton spinner while the
 * AuthRepository call runs in lifecycleScope, and sends failures to report. report shows
 * connectivity errors in a Snackbar and all others as inline text.
 */
package com.raltarex.blackbird.auth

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
import kotlinx.coroutines.launch

/**
 * Forgot-password flow: enter an email → receive a code → set the new
 * password, revealed step by step on a single screen.
 */
class PasswordResetActivity : AppCompatActivity() {
    private lateinit var etEmail: EditText
    private lateinit var etCode: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var tvStep: TextView
    private lateinit var tvError: TextView
    private lateinit var btn: MaterialButton
    /**
     * Chooses which phase the button runs. It only turns true after startPasswordReset succeeds,
     * and nothing here sets it back to false.
     */
    private var codeSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        title = getString(R.string.forgot_password)
        etEmail = findViewById(R.id.et_email)
        etCode = findViewById(R.id.et_code)
        etNewPassword = findViewById(R.id.et_new_password)
        tvStep = findViewById(R.id.tv_step)
        tvError = findViewById(R.id.tv_error)
        btn = findViewById(R.id.btn_action)

        tvStep.text = "Enter the email linked to your account and we'll send a code."
        intent.getStringExtra("prefill_email")?.let { etEmail.setText(it) }
        // Branching on codeSent inside one listener means the button never needs a new handler
        // when the screen moves to the second phase.
        btn.setOnClickListener { if (codeSent) submitNewPassword() else requestCode() }
    }

    private fun requestCode() {
        // Clears any earlier message at the start of each attempt so an old error doesn't linger
        // beside a new result.
        tvError.visibility = View.GONE
        val email = etEmail.text.toString().trim()
        if (!email.contains('@') || !email.contains('.')) { error("Enter a valid email address."); return }
        val spinner = LoadingButton(btn)
        spinner.start()
        lifecycleScope.launch {
            runCatching { AuthRepository.startPasswordReset(email) }
                .onSuccess {
                    spinner.stop()
                    codeSent = true
                    // Locking the field keeps the email tied to the code that was sent, because
                    // submitNewPassword reads this field again.
                    etEmail.isEnabled = false
                    etCode.visibility = View.VISIBLE
                    etNewPassword.visibility = View.VISIBLE
                    tvStep.text = getString(R.string.code_sent_to, email)
                    btn.text = getString(R.string.change_password)
                }
                .onFailure { spinner.stop(); report(it) }
        }
    }

    private fun submitNewPassword() {
        tvError.visibility = View.GONE
        val code = etCode.text.toString().trim()
        val password = etNewPassword.text.toString()
        // Only the length is checked, so "1234567" passes here and the server decides whether it
        // is valid.
        if (code.length < 6) { error("Enter the 6-digit code."); return }
        if (password.length < 8) { error("Use at least 8 characters."); return }
        val spinner = LoadingButton(btn)
        spinner.start()
        lifecycleScope.launch {
            runCatching { AuthRepository.verifyPasswordReset(etEmail.text.toString().trim(), code, password) }
                .onSuccess {
                    // Reset succeeded — land in the app.
                    startActivity(Intent(this@PasswordResetActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    overridePendingTransition(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
                }
                .onFailure { spinner.stop(); report(it) }
        }
    }

    private fun report(t: Throwable) {
        val msg = ApiErrors.friendlyMessage(t)
        // Connectivity failures get a Snackbar anchored on the email field. Any other failure goes
        // to the inline tvError.
        if (ApiErrors.isConnectivity(t)) Snackbar.make(etEmail, msg, Snackbar.LENGTH_LONG).show()
        else error(msg)
    }

    /**
     * This member hides Kotlin's top-level error(), so calls inside this class show text instead
     * of throwing.
     */
    private fun error(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }
}

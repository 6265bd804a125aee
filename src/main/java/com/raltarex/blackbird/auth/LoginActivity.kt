/*
 * Runs a sign-in screen with two forms, one shown at a time through a toggle group. The email form
 * checks an address, asks AuthRepository to start an email login, then opens PhoneOtpActivity. The
 * username form checks the credentials, calls AuthRepository.login, and on success replaces the
 * task with MainActivity. Both forms share three error TextViews, which are cleared before each
 * attempt and on every form switch. Server failures go through ApiErrors, which picks the error
 * field or signals a connectivity Snackbar.
 */
package com.raltarex.blackbird.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.LoadingButton
import com.raltarex.blackbird.themes.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

/**
 * Login — two methods behind a segmented toggle:
 *  - Email: request a login code and continue at [PhoneOtpActivity].
 *  - Username: direct login with the account password.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var formEmail: LinearLayout
    private lateinit var formUsername: LinearLayout
    private lateinit var etEmail: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvEmailError: TextView
    private lateinit var tvUsernameError: TextView
    private lateinit var tvPasswordError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so the chosen theme is in place when the
        // layout inflates.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        formEmail = findViewById(R.id.form_email)
        formUsername = findViewById(R.id.form_username)
        etEmail = findViewById(R.id.et_email)
        etUsername = findViewById(R.id.et_username)
        etPassword = findViewById(R.id.et_password)
        tvEmailError = findViewById(R.id.tv_email_error)
        tvUsernameError = findViewById(R.id.tv_username_error)
        tvPasswordError = findViewById(R.id.tv_password_error)

        val toggle = findViewById<MaterialButtonToggleGroup>(R.id.toggle_method)
        // A switch fires the listener for the button being unchecked and again for the one being
        // checked; only the checked event picks the form.
        toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            showEmailForm(checkedId == R.id.btn_method_email)
        }
        // Checking after the listener is attached runs it at once, showing the email form and
        // calling clearErrors, so the lateinit error views must already be assigned above.
        toggle.check(R.id.btn_method_email)

        intent.getStringExtra("prefill_email")?.let { etEmail.setText(it) }
        // A prefilled username moves to the username form, overriding the email default; if both
        // extras are present, both fields are filled and the username form is shown.
        intent.getStringExtra("prefill_username")?.let {
            etUsername.setText(it)
            toggle.check(R.id.btn_method_username)
        }

        // The extra defaults to false, so a plain launch shows no Snackbar.
        if (intent.getBooleanExtra("session_expired", false)) {
            Snackbar.make(formEmail, R.string.session_expired, Snackbar.LENGTH_LONG).show()
        }

        wireEmailForm()
        wireUsernameForm()

        findViewById<TextView>(R.id.link_signup).setOnClickListener {
            startActivity(Intent(this, OnboardActivity::class.java))
        }
    }

    private fun showEmailForm(email: Boolean) {
        formEmail.visibility = if (email) View.VISIBLE else View.GONE
        formUsername.visibility = if (email) View.GONE else View.VISIBLE
        clearErrors()
    }

    private fun wireEmailForm() {
        val btn = findViewById<MaterialButton>(R.id.btn_send_code)
        val loading = LoadingButton(btn)
        btn.setOnClickListener {
            clearErrors()
            val email = etEmail.text.toString().trim()
            // Only the presence of '@' and '.' is checked: "a@b." passes, while "user@host" fails
            // for lack of a dot.
            if (!email.contains('@') || !email.contains('.')) {
                showError(tvEmailError, "Enter a valid email address.")
                return@setOnClickListener
            }
            // The button enters its loading state before the request, and each outcome below stops
            // it.
            loading.start()
            lifecycleScope.launch {
                runCatching { AuthRepository.startEmailLogin(email) }
                    .onSuccess {
                        loading.stop()
                        startActivity(PhoneOtpActivity.forLogin(this@LoginActivity, email))
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                    .onFailure {
                        loading.stop()
                        // A "no_account" code shows the message under the email field plus a
                        // Snackbar action that opens SignupPhoneActivity; any other failure goes
                        // through report.
                        if (ApiErrors.codeOf(it) == "no_account") {
                            showError(tvEmailError, ApiErrors.friendlyMessage(it))
                            Snackbar.make(formEmail, R.string.no_account_signup, Snackbar.LENGTH_LONG)
                                .setAction(R.string.signup) {
                                    startActivity(Intent(this@LoginActivity, SignupPhoneActivity::class.java))
                                }
                                .show()
                        } else report(it, tvEmailError)
                    }
            }
        }
    }

    private fun wireUsernameForm() {
        val btn = findViewById<MaterialButton>(R.id.btn_login)
        val loading = LoadingButton(btn)
        btn.setOnClickListener {
            clearErrors()
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString()
            // The username is trimmed first, so "  ab " counts as two characters and is rejected.
            // The password is not trimmed, so a password of only spaces passes the empty check.
            if (username.length < 3) {
                showError(tvUsernameError, "Enter your username.")
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                showError(tvPasswordError, "Enter your password.")
                return@setOnClickListener
            }
            loading.start()
            lifecycleScope.launch {
                // On success the loading state is not stopped, because goToMain clears this task.
                runCatching { AuthRepository.login(username, password) }
                    .onSuccess { goToMain() }
                    .onFailure {
                        loading.stop()
                        // Checking the email button fires the toggle listener, which clears all
                        // errors. The error is therefore shown only after the switch, or it would
                        // be wiped at once.
                        if (ApiErrors.codeOf(it) == "password_not_set") {
                            // No password set on this account: switch to the email method.
                            findViewById<MaterialButtonToggleGroup>(R.id.toggle_method)
                                .check(R.id.btn_method_email)
                            // Empties the email field so it is not left holding a stale prefill.
                            etEmail.setText("")
                            showError(
                                tvEmailError,
                                "${ApiErrors.friendlyMessage(it)} Enter the email you signed up with.",
                            )
                        } else report(it, tvPasswordError)
                    }
            }
        }
        findViewById<TextView>(R.id.link_forgot).setOnClickListener {
            startActivity(Intent(this, PasswordResetActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    private fun goToMain() {
        // NEW_TASK with CLEAR_TASK removes this activity and everything below it, so Back from
        // MainActivity does not return to login.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        overridePendingTransition(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
    }

    private fun report(t: Throwable, fallbackField: TextView) {
        val msg = ApiErrors.friendlyMessage(t)
        // Connectivity failures show a Snackbar anchored on the fallback view instead of a field
        // error.
        if (ApiErrors.isConnectivity(t)) {
            Snackbar.make(fallbackField, msg, Snackbar.LENGTH_LONG).show()
            return
        }
        // The field ApiErrors names decides where the message goes; any other result falls back to
        // the caller's field, such as the password error for the username form.
        val tv = when (ApiErrors.fieldFor(t)) {
            ApiErrors.Field.EMAIL -> tvEmailError
            ApiErrors.Field.USERNAME -> tvUsernameError
            ApiErrors.Field.PASSWORD -> tvPasswordError
            else -> fallbackField
        }
        showError(tv, msg)
    }

    private fun showError(tv: TextView, msg: String) {
        tv.text = msg
        tv.visibility = View.VISIBLE
    }

    private fun clearErrors() {
        listOf(tvEmailError, tvUsernameError, tvPasswordError).forEach {
            // Text is emptied and the view set GONE so hidden errors take no layout space.
            it.text = ""; it.visibility = View.GONE
        }
    }
}

/*
 * Lets a signed-in user link an email address through a two-step code flow and set or change a
 * password. onCreate binds the views and calls refresh, which reads /v1/users/me and shows or
 * hides the email widgets and relabels the password button. The one email button runs startLink or
 * verifyLink depending on linkCodeSent. Each action shows a loading state on its button, calls
 * AuthRepository in lifecycleScope, stops loading on both outcomes and calls refresh on success.
 * Failures go through report.
 */
package com.raltarex.blackbird.auth

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ApiClient
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.LoadingButton
import com.raltarex.blackbird.themes.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manage the account's email and password.
 *
 * Account state is read from the server (`GET /v1/users/me`) when the screen
 * is created and after each successful change.
 */
class AccountActivity : AppCompatActivity() {

    private lateinit var tvUsername: TextView
    private lateinit var tvEmailState: TextView
    private lateinit var etEmail: EditText
    private lateinit var etCode: EditText
    private lateinit var btnEmail: MaterialButton
    private lateinit var etPassword: EditText
    private lateinit var btnPassword: MaterialButton
    private lateinit var tvError: TextView
    /**
     * Set to true only after startLink succeeds without already_linked, which turns the email
     * button into the verify step. Reset after verification succeeds.
     */
    private var linkCodeSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the theme is in place before the layout is inflated.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        title = getString(R.string.account_section)

        tvUsername = findViewById(R.id.tv_username)
        tvEmailState = findViewById(R.id.tv_email_state)
        etEmail = findViewById(R.id.et_email)
        etCode = findViewById(R.id.et_code)
        btnEmail = findViewById(R.id.btn_email_action)
        etPassword = findViewById(R.id.et_password)
        btnPassword = findViewById(R.id.btn_password_action)
        tvError = findViewById(R.id.tv_error)

        // Shows the locally known username at once; refresh may replace it with the server's
        // value.
        tvUsername.text = "@${SessionManager.username()}"

        btnEmail.setOnClickListener { if (linkCodeSent) verifyLink() else startLink() }
        btnPassword.setOnClickListener { savePassword() }

        refresh()
    }

    /** Re-read account state from the server and render it. */
    private fun refresh() {
        lifecycleScope.launch {
            // The request runs on the IO dispatcher, while the callbacks below return to
            // lifecycleScope's main thread, where touching views is allowed.
            runCatching { withContext(Dispatchers.IO) { ApiClient.get("/v1/users/me") } }
                .onSuccess { me ->
                    val email = me.optString("email")
                    tvUsername.text = "@${me.optString("username", SessionManager.username())}"
                    // An empty email means none is linked. The else branch does not show etCode,
                    // so it stays hidden until a code is sent.
                    if (email.isNotEmpty()) {
                        tvEmailState.text = getString(R.string.email_linked, email)
                        etEmail.visibility = View.GONE
                        etCode.visibility = View.GONE
                        btnEmail.visibility = View.GONE
                    } else {
                        tvEmailState.text = getString(R.string.add_email)
                        etEmail.visibility = View.VISIBLE
                        btnEmail.visibility = View.VISIBLE
                    }
                    // When has_password is false the button reads as setting a password, and when
                    // it is true as changing one.
                    btnPassword.setText(
                        if (me.optBoolean("has_password")) R.string.change_password
                        else R.string.set_password,
                    )
                }
                .onFailure { report(it) }
        }
    }

    private fun startLink() {
        tvError.visibility = View.GONE
        val email = etEmail.text.toString().trim()
        if (!email.contains('@') || !email.contains('.')) { error("Enter a valid email address."); return }
        val btn = LoadingButton(btnEmail); btn.start()
        lifecycleScope.launch {
            runCatching { AuthRepository.startEmailLink(email) }
                .onSuccess { resp ->
                    btn.stop()
                    // The server reports the address is already linked, so the code step is
                    // skipped and refresh hides the email widgets.
                    if (resp.optBoolean("already_linked")) {
                        refresh()  // already linked — re-read state
                    } else {
                        linkCodeSent = true
                        etCode.visibility = View.VISIBLE
                        // Locks the address so that verifyLink sends the same email the code went
                        // to.
                        etEmail.isEnabled = false
                        btnEmail.setText(R.string.verify_and_signin)
                        Snackbar.make(etEmail, getString(R.string.code_sent_to, email), Snackbar.LENGTH_SHORT).show()
                    }
                }
                .onFailure { btn.stop(); report(it) }
        }
    }

    private fun verifyLink() {
        tvError.visibility = View.GONE
        val code = etCode.text.toString().trim()
        // Any code of 4 or more characters passes this check; the server judges whether it is
        // correct.
        if (code.length < 4) { error("Enter the 6-digit code."); return }
        val btn = LoadingButton(btnEmail); btn.start()
        lifecycleScope.launch {
            runCatching { AuthRepository.verifyEmailLink(etEmail.text.toString().trim(), code) }
                .onSuccess {
                    btn.stop()
                    // Clearing the flag makes the next click start a new link. The refresh below
                    // hides the button once the server reports an email.
                    linkCodeSent = false
                    Snackbar.make(etEmail, "Email linked.", Snackbar.LENGTH_SHORT).show()
                    refresh()
                }
                .onFailure { btn.stop(); report(it) }
        }
    }

    private fun savePassword() {
        tvError.visibility = View.GONE
        val pw = etPassword.text.toString()
        // Counts untrimmed characters, so spaces count toward the 8.
        if (pw.length < 8) { error("Use at least 8 characters."); return }
        val btn = LoadingButton(btnPassword); btn.start()
        lifecycleScope.launch {
            runCatching { AuthRepository.setPassword(pw) }
                .onSuccess {
                    btn.stop()
                    // Clears the password from the field once it has been saved.
                    etPassword.setText("")
                    Snackbar.make(etPassword, "Password saved.", Snackbar.LENGTH_SHORT).show()
                    refresh()
                }
                .onFailure { btn.stop(); report(it) }
        }
    }

    private fun report(t: Throwable) {
        val msg = ApiErrors.friendlyMessage(t)
        // Connectivity errors show as a long snackbar. All other errors appear in the inline error
        // text.
        if (ApiErrors.isConnectivity(t)) {
            Snackbar.make(tvUsername, msg, Snackbar.LENGTH_LONG).show()
        } else {
            error(msg)
        }
    }

    /**
     * Inside this class, calls to error resolve to this member rather than Kotlin's throwing
     * error(), so they show the message instead of throwing.
     */
    private fun error(msg: String) { tvError.text = msg; tvError.visibility = View.VISIBLE }
}

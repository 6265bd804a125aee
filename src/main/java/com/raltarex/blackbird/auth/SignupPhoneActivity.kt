/*
 * Collects an email address, runs a loose format check, asks AuthRepository to start an email
 * signup, and on success opens PhoneOtpActivity in signup mode for that email. All of the work
 * happens in the button's click listener. It clears earlier errors, validates the input, puts the
 * button into its loading state, and then runs the request in lifecycleScope so the request is
 * bound to this activity. Failures go through ApiErrors. Connectivity problems appear as a
 * snackbar and other errors appear inline. An "account_exists" code also reveals a link to
 * LoginActivity.
 */
package com.raltarex.blackbird.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.LoadingButton
import com.raltarex.blackbird.themes.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

class SignupPhoneActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_signup_phone)
        val etEmail = findViewById<EditText>(R.id.et_phone)
        val tvErr   = findViewById<TextView>(R.id.tv_email_error)
        val linkSignin = findViewById<TextView>(R.id.link_signin_instead)
        val btn     = findViewById<MaterialButton>(R.id.btn_send_otp)
        val loading = LoadingButton(btn)

        // The link stays hidden until a signup fails with account_exists. It reads the field when
        // tapped, so LoginActivity gets the current trimmed text as "prefill_email".
        linkSignin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("prefill_email", etEmail.text.toString().trim()))
        }

        btn.setOnClickListener {
            // Hiding both the error and the link first keeps results from an earlier attempt from
            // showing with the new one.
            tvErr.visibility = View.GONE; linkSignin.visibility = View.GONE
            val email = etEmail.text.toString().trim()
            if (!email.contains('@') || !email.contains('.')) { tvErr.text = "Enter a valid email address."; tvErr.visibility = View.VISIBLE; return@setOnClickListener }
            loading.start()
            lifecycleScope.launch {
                runCatching { AuthRepository.startEmailSignup(email) }
                    .onSuccess {
                        // The loading state is stopped before navigating, so the button is usable
                        // again if the user comes back.
                        loading.stop()
                        startActivity(PhoneOtpActivity.forSignup(this@SignupPhoneActivity, email))
                        @Suppress("DEPRECATION") overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                    .onFailure {
                        loading.stop()
                        val msg = ApiErrors.friendlyMessage(it)
                        // Connectivity failures go to a snackbar; other errors show inline.
                        if (ApiErrors.isConnectivity(it)) Snackbar.make(etEmail, msg, Snackbar.LENGTH_LONG).show()
                        else {
                            tvErr.text = msg; tvErr.visibility = View.VISIBLE
                            if (ApiErrors.codeOf(it) == "account_exists") linkSignin.visibility = View.VISIBLE
                        }
                    }
            }
        }
    }
}

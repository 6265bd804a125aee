/*
 * Collects a username and password, checks their minimum lengths, and calls
 * AuthRepository.signupUsername. On success it opens MainActivity as the root of a fresh task.
 * While the request runs in lifecycleScope, LoadingButton shows progress on the button. Errors are
 * mapped by ApiErrors: connectivity failures become a snackbar, and everything else is written to
 * the inline error text through show.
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

class SignupUsernameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_signup_username)
        val etUser = findViewById<EditText>(R.id.et_username)
        val etPass = findViewById<EditText>(R.id.et_password)
        val tvErr  = findViewById<TextView>(R.id.tv_error)
        val btn    = findViewById<MaterialButton>(R.id.btn_signup)
        val loading = LoadingButton(btn)

        btn.setOnClickListener {
            tvErr.visibility = View.GONE
            val username = etUser.text.toString().trim()
            val password = etPass.text.toString()
            // The username is trimmed before this check, so " ab " counts as 2 characters and
            // fails. The password is not trimmed, so spaces count toward its 8.
            if (username.length < 3) { show(tvErr, "Usernames are 3–32 characters."); return@setOnClickListener }
            if (password.length < 8) { show(tvErr, "Use at least 8 characters."); return@setOnClickListener }
            loading.start()
            lifecycleScope.launch {
                runCatching { AuthRepository.signupUsername(username, password) }
                    .onSuccess {
                        // FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK clears the existing
                        // task. Back from MainActivity therefore cannot return to the signup
                        // screens.
                        startActivity(Intent(this@SignupUsernameActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        @Suppress("DEPRECATION") overridePendingTransition(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
                    }
                    .onFailure {
                        loading.stop()
                        val msg = ApiErrors.friendlyMessage(it)
                        // Connectivity failures go to a snackbar; other errors show inline.
                        if (ApiErrors.isConnectivity(it)) Snackbar.make(etUser, msg, Snackbar.LENGTH_LONG).show()
                        else show(tvErr, msg)
                    }
            }
        }
    }

    /**
     * This sets the message before making the view visible.
     */
    private fun show(tv: TextView, msg: String) { tv.text = msg; tv.visibility = View.VISIBLE }
}

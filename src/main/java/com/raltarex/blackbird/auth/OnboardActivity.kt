package com.raltarex.blackbird.auth

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import com.raltarex.blackbird.themes.ThemeManager
import com.raltarex.blackbird.updater.Updater

/**
 * First screen of the auth flow. If there's a stored session token that
 * hasn't expired, we skip straight past onboarding to the main app.
 */
class OnboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the saved theme before super.onCreate so the first frame uses it.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)

        // Onboarding is skipped only when a token exists and SessionManager reports it unexpired;
        // an empty token always shows onboarding.
        if (SessionManager.token().isNotEmpty() && !SessionManager.isExpired()) {
            // CLEAR_TASK wipes the existing task so Back from MainActivity can't return here; the
            // return skips the layout setup below.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
            return
        }

        setContentView(R.layout.activity_onboard)
        findViewById<Button>(R.id.btn_phone).setOnClickListener {
            startActivity(Intent(this, SignupPhoneActivity::class.java))
        }
        findViewById<Button>(R.id.btn_username).setOnClickListener {
            startActivity(Intent(this, SignupUsernameActivity::class.java))
        }
        findViewById<TextView>(R.id.link_login).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        // Launch-time update check, delayed so the activity's first frame
        // lands before the check runs.
        window.decorView.postDelayed({ Updater.checkOnLaunch(this) }, 2000)
    }

    /**
     * Runs on every return to the foreground, not just at launch like the delayed check in
     * onCreate.
     */
    override fun onResume() {
        super.onResume()
        // A download may have finished while we were backgrounded — surface it.
        Updater.resumeReadyInstall(this)
    }
}

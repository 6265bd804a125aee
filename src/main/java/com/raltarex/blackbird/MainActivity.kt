package com.raltarex.blackbird

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.raltarex.blackbird.auth.LoginActivity
import com.raltarex.blackbird.auth.OnboardActivity
import com.raltarex.blackbird.auth.SessionManager
import com.raltarex.blackbird.chats.ChatListFragment
import com.raltarex.blackbird.core.SessionExpiry
import com.raltarex.blackbird.core.WsClient
import com.raltarex.blackbird.security.IdleLocker
import com.raltarex.blackbird.security.PinLockActivity
import com.raltarex.blackbird.security.PinManager
import com.raltarex.blackbird.themes.ThemeManager
import com.raltarex.blackbird.ui.CallsFragment
import com.raltarex.blackbird.ui.SettingsFragment
import com.raltarex.blackbird.ui.StatusFragment
import com.raltarex.blackbird.updater.ChangelogActivity
import com.raltarex.blackbird.updater.InstallLauncherActivity
import com.raltarex.blackbird.updater.UpdateState
import com.raltarex.blackbird.updater.UpdateTier
import com.raltarex.blackbird.updater.Updater
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.launch

/**
 * Main container. After login we land here: a top app bar + a bottom
 * navigation bar switching between the four tabs:
 *   - Chats
 *   - Calls
 *   - Status
 *   - Settings
 */
class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var bottomNav: BottomNavigationView

    companion object {
        const val EXTRA_SHOW_UPDATE = "show_update"
        private const val KEY_TITLE = "title"
    }

    /** The theme we used to inflate the layout; see onResume. */
    private var createdWithThemeId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)   // must precede super.onCreate (the theme is read on inflation)
        // Kept so onResume can compare it with the current theme and rebuild if it changed while
        // in the background.
        createdWithThemeId = ThemeManager.currentId()
        super.onCreate(savedInstanceState)

        // First-run routing:
        //  - No token yet → welcome screen
        //  - Token expired → clear the stale token and go to login with the
        //    username prefilled
        if (SessionManager.token().isEmpty()) {
            startActivity(Intent(this, OnboardActivity::class.java))
            // The return stops the rest of onCreate from running against a finishing activity with
            // no layout.
            finish(); return
        }
        if (SessionManager.isExpired()) {
            // The username is read before logout() runs, so the login screen can still be
            // prefilled after the stale session is cleared.
            val name = SessionManager.username()
            SessionManager.logout()
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .putExtra("session_expired", true)
                    .putExtra("prefill_username", name)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            finish(); return
        }
        // The layout is inflated only after both routing checks, so an activity that is about to
        // finish never builds its views or observers.
        setContentView(R.layout.activity_main)
        observeSessionExpiry()
        // A sign-in lands here: the socket that notifications and chats listen to starts with it.
        WsClient.start()

        toolbar  = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener { item ->
            val (title, frag) = when (item.itemId) {
                R.id.tab_chats    -> "Blackbird" to ChatListFragment()
                R.id.tab_calls    -> "Calls"     to CallsFragment()
                R.id.tab_status   -> "Status"    to StatusFragment()
                R.id.tab_settings -> "Settings"  to SettingsFragment()
                else              -> return@setOnItemSelectedListener false
            }
            switchTo(title, frag)
            true
        }

        // Only on a fresh start: setting selectedItemId fires the listener and replaces the
        // fragment. After recreation the FragmentManager has already restored the shown tab, and
        // selecting again would replace it with a new instance; the restored tab's title comes
        // back from the saved state.
        if (savedInstanceState == null) bottomNav.selectedItemId = R.id.tab_chats
        else supportActionBar?.title = savedInstanceState.getCharSequence(KEY_TITLE)

        // Launch the installer whenever a downloaded update is ready.
        observeDownloadedUpdate()

        // After an update: a PATCH-tier update shows a banner in the chat
        // list, anything else opens the changelog screen.
        val postUpdate = Updater.consumePostUpdateChangelog()
        if (postUpdate != null) {
            when (UpdateTier.detect(postUpdate.fromVersion, "3.1.1")) {
                UpdateTier.PATCH -> ChatListFragment.setPendingUpdateBanner("3.1.1")
                else -> startActivity(ChangelogActivity.postUpdate(
                    this,
                    postUpdate.fromVersionCode,
                    postUpdate.toVersionCode,
                ))
            }
        }
        // Launched with EXTRA_SHOW_UPDATE: check right away and report even
        // when nothing is new. Otherwise run the default check after 3 s.
        if (intent.getBooleanExtra(EXTRA_SHOW_UPDATE, false)) {
            Updater.checkOnLaunch(this, manual = true)
        } else {
            window.decorView.postDelayed({
                Updater.checkOnLaunch(this)
            }, 3_000L)
        }
    }

    private fun observeDownloadedUpdate() {
        // While resumed: a non-null ready APK that is also ready for
        // auto-install opens the install launcher.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                UpdateState.ready.collect { apk ->
                    if (apk == null) return@collect
                    // A ready APK is not enough: a null result here means it is not eligible for
                    // auto-install, so nothing is launched.
                    if (UpdateState.readyForAutoInstall() == null) return@collect
                    startActivity(InstallLauncherActivity.intent(this@MainActivity))
                }
            }
        }
    }

    /**
     * Session expired while in use → bounce to the Login screen.
     */
    private fun observeSessionExpiry() {
        lifecycleScope.launch {
            // This uses STARTED, not RESUMED like the update observer, so an expiry is handled
            // even while the activity is visible but not focused.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                SessionExpiry.expired.collect { expired ->
                    if (!expired) return@collect
                    // The flag is consumed before leaving, so re-collecting when the activity
                    // starts again does not repeat the bounce.
                    SessionExpiry.consume()
                    startActivity(
                        Intent(this@MainActivity, LoginActivity::class.java)
                            .putExtra("session_expired", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    finish()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(KEY_TITLE, supportActionBar?.title)
    }

    private fun switchTo(title: String, frag: Fragment) {
        supportActionBar?.title = title
        // Each selection builds a new fragment, so a tab does not keep its state across switches.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_fade_in,R.anim.fragment_fade_out)
            .replace(R.id.container, frag)
            .commit()
    }

    /**
     * Re-entry from background:
     *  1. Resume a pending ready-to-install update.
     *  2. Show the PIN lock when PIN is enabled and the idle locker is locked.
     */
    override fun onResume() {
        super.onResume()
        // Theme change while backgrounded: rebuild and return — the
        // rest should not run against a torn-down activity.
        if (ThemeManager.recreateIfThemeChanged(this, createdWithThemeId)) return
        Updater.resumeReadyInstall(this)
        if (PinManager.isEnabled() && IdleLocker.isLocked()) {
            startActivity(PinLockActivity.verify(this))
        }
    }
}

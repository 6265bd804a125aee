/*
 * Builds the Settings tab by hand as a vertical stack of clickable rows inside a ScrollView, with
 * no layout file and no view ids. Each row comes from row(), which pairs a title with an optional
 * subtitle and runs the given action on click. Most rows open another screen. The Theme row opens
 * a dialog from pickTheme() that saves the chosen preset and recreates the activity. The Log out
 * row ends the session and starts onboarding in a fresh task.
 */
package com.raltarex.blackbird.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.raltarex.blackbird.R
import com.raltarex.blackbird.auth.AccountActivity
import com.raltarex.blackbird.auth.OnboardActivity
import com.raltarex.blackbird.auth.SessionManager
import com.raltarex.blackbird.core.ThemeUtil
import com.raltarex.blackbird.security.SecuritySettingsActivity
import com.raltarex.blackbird.settings.PreferencesActivity
import com.raltarex.blackbird.themes.ThemeManager
import com.raltarex.blackbird.themes.ThemePresets
import com.raltarex.blackbird.updater.ChangelogActivity
import com.raltarex.blackbird.updater.Updater

/** The Settings tab: a list of rows leading to the settings screens, built in code. */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Bottom padding leaves room below the last row when the list is scrolled to its end.
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(40)) }
        root.addView(TextView(ctx).apply {
            // The header shows the signed-in username, read once each time the view is created.
            text = "@${SessionManager.username()}"; textSize = 18f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(ThemeUtil.textPrimary(ctx)); setPadding(dp(24), dp(16), dp(24), dp(16))
        })
        root.addView(row(getString(R.string.account_section), "Username, email and password") {
            startActivity(Intent(ctx, AccountActivity::class.java))
        })
        root.addView(row("Preferences", "Privacy, chats, notifications") {
            startActivity(Intent(ctx, PreferencesActivity::class.java))
        })
        root.addView(row("Security", "App lock and screenshots") {
            startActivity(Intent(ctx, SecuritySettingsActivity::class.java))
        })
        // The subtitle is the current preset's name, read when the view is built; recreating the
        // activity after a pick rebuilds it with the new name.
        root.addView(row("Theme", ThemePresets.byId(ThemeManager.currentId()).name) { pickTheme() })
        root.addView(row("Release notes", "What changed in each version") {
            startActivity(ChangelogActivity.intent(ctx))
        })
        root.addView(row(getString(R.string.update_check), "Installed: 3.1.1") {
            // manual = true passes the check to Updater as one the user asked for.
            Updater.checkOnLaunch(requireActivity() as AppCompatActivity, manual = true)
        })
        // An empty subtitle makes row() add only the title line.
        root.addView(row("Log out", "") {
            SessionManager.logout()
            // NEW_TASK together with CLEAR_TASK removes every activity of the old task, so Back
            // can't return to signed-in screens after logout.
            startActivity(Intent(ctx, OnboardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        })
        return ScrollView(ctx).apply { addView(root) }
    }

    /** The presets grouped by collection, each with its tag; a pick is saved and shown at once. */
    private fun pickTheme() {
        val ctx = requireContext()
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8)) }
        // The dialog is created before the rows are added, because each row's click handler needs
        // it in order to dismiss it.
        val dialog = AlertDialog.Builder(ctx).setTitle("Theme").setView(ScrollView(ctx).apply { addView(list) })
            .setNegativeButton(android.R.string.cancel, null).create()
        // Each collection gets an accent-coloured header line, followed by one row per preset in
        // it.
        for ((collection, presets) in ThemePresets.byCollection()) {
            list.addView(TextView(ctx).apply {
                text = "${collection.label.uppercase()} — ${collection.blurb}"; textSize = 11f
                typeface = Typeface.DEFAULT_BOLD; setTextColor(ThemeUtil.accent(ctx))
                setPadding(dp(24), dp(16), dp(24), dp(4))
            })
            for (p in presets) list.addView(row(p.name, "${ThemePresets.tagOf(p)} · ${p.blurb}") {
                dialog.dismiss()
                // Saving the id comes before recreate(), so the rebuilt activity reads the new
                // preset when it applies its theme in onCreate.
                ThemeManager.setCurrent(p.id)
                requireActivity().recreate()
            })
        }
        dialog.show()
    }

    private fun row(title: String, subtitle: String, onClick: () -> Unit): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(14), dp(24), dp(14))
            // The selectable background gives the row a touch ripple; clickable and focusable let
            // it take taps and keyboard focus.
            setBackgroundResource(ThemeUtil.selectableItemBackground(ctx))
            isClickable = true; isFocusable = true
            setOnClickListener { onClick() }
            addView(TextView(ctx).apply { text = title; textSize = 15f; setTextColor(ThemeUtil.textPrimary(ctx)) })
            if (subtitle.isNotEmpty()) addView(TextView(ctx).apply {
                text = subtitle; textSize = 12f; setTextColor(ThemeUtil.textSecondary(ctx))
            })
        }
    }

    /**
     * Converts dp to pixels and truncates; for example, density 2.0 turns dp(24) into 48 px and
     * density 1.5 turns dp(7) into 10.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}

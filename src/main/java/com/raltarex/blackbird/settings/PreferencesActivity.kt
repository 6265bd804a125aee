/*
 * Builds the settings screen in code as a vertical list of section headers, switch rows and one
 * choice row, wrapped in a scroll view. Each row reads its starting value from PreferencesRepo
 * through a getter lambda and writes back through a setter lambda on every change, so there is no
 * separate save step. Colors and row backgrounds come from ThemeUtil while the views are built,
 * and all sizes are converted from dp to pixels by screen density.
 */
package com.raltarex.blackbird.settings

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.raltarex.blackbird.core.ThemeUtil
import com.raltarex.blackbird.themes.ThemeManager

/**
 * Settings hub — Privacy, Chat behavior, Appearance, Notifications, Advanced.
 */
class PreferencesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so anything it sets on the activity is
        // in place before any view is created.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        title = "Preferences"
        setContentView(build())
    }

    /**
     * The local helpers capture ctx and return finished rows. Rows appear in the order they are
     * added to root, which has 8dp top and 40dp bottom padding.
     */
    private fun build(): View {
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(40)) }

        // Header label in uppercase, bold and accent-colored. It is used only to start each group
        // of rows.
        fun section(t: String) = TextView(ctx).apply {
            text = t.uppercase(); textSize = 11f; letterSpacing = 0.12f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ThemeUtil.accent(ctx))
            setPadding(dp(24), dp(24), dp(24), dp(8))
        }
        // One row with a title, a description and a switch. get is read once, when the row is
        // built, and set runs on every later change.
        fun toggle(
            name: String, desc: String,
            get: () -> Boolean, set: (Boolean) -> Unit,
        ): View {
            // isChecked is assigned before the listener is attached, so the initial value is not
            // written back through set.
            val sw = Switch(ctx).apply { isChecked = get(); setOnCheckedChangeListener { _, c -> set(c) } }
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(14), dp(24), dp(14))
                setBackgroundResource(ThemeUtil.selectableItemBackground(ctx))
                isClickable = true; isFocusable = true
                // Tapping anywhere on the row flips the switch, which fires the switch's listener.
                // A row tap and a direct switch tap both reach set exactly once.
                setOnClickListener { sw.toggle() }
                // The text column has width 0 and weight 1, so it takes the space left over beside
                // the switch. Long descriptions wrap there instead of pushing the switch off
                // screen.
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(ctx).apply { text = name; textSize = 15f; typeface = Typeface.DEFAULT_BOLD; setTextColor(ThemeUtil.textPrimary(ctx)) })
                    addView(TextView(ctx).apply { text = desc; textSize = 12f; setTextColor(ThemeUtil.textSecondary(ctx)); setPadding(0, dp(2), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(sw)
            }
        }
        // Row whose right side shows the current value as an accent label. A tap opens a
        // single-choice dialog listing the options.
        fun picker(name: String, desc: String, options: List<String>, get: () -> String, set: (String) -> Unit): View {
            val label = TextView(ctx).apply { text = get(); textSize = 15f; setTextColor(ThemeUtil.accent(ctx)) }
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(14), dp(24), dp(14))
                setBackgroundResource(ThemeUtil.selectableItemBackground(ctx))
                isClickable = true; isFocusable = true
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(ctx).apply { text = name; textSize = 15f; typeface = Typeface.DEFAULT_BOLD; setTextColor(ThemeUtil.textPrimary(ctx)) })
                    addView(TextView(ctx).apply { text = desc; textSize = 12f; setTextColor(ThemeUtil.textSecondary(ctx)); setPadding(0, dp(2), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(label)
                setOnClickListener {
                    // The preselected item is the index of the stored value. indexOf returns -1
                    // for a value not in the list, and coerceAtLeast turns that into 0. For
                    // example, a stored "XL" with options S/M/L highlights "S", but nothing is
                    // saved until the user picks an item. Picking an item stores it, updates the
                    // label and closes the dialog.
                    AlertDialog.Builder(ctx).setTitle(name)
                        .setSingleChoiceItems(options.toTypedArray(), options.indexOf(get()).coerceAtLeast(0)) { d, i ->
                            set(options[i]); label.text = options[i]; d.dismiss()
                        }.show()
                }
            }
        }

        // ── Privacy ──
        root.addView(section("Privacy — what others see about me"))
        // Each toggle gets a property read and a property write on PreferencesRepo, so the switch
        // and the stored value stay paired one-to-one.
        root.addView(toggle("Show me as online", "Peers can see when you're using Blackbird.",
            { PreferencesRepo.showOnline }, { PreferencesRepo.showOnline = it }))
        root.addView(toggle("Show last seen", "Peers can see when you were last online.",
            { PreferencesRepo.showLastSeen }, { PreferencesRepo.showLastSeen = it }))
        root.addView(toggle("Send read receipts (blue ticks)",
            "When OFF, peers never see blue ticks — and you stop seeing theirs.",
            { PreferencesRepo.sendReadReceipts }, { PreferencesRepo.sendReadReceipts = it }))
        root.addView(toggle("Send typing indicator", "Peers see \"typing…\" while you compose.",
            { PreferencesRepo.sendTyping }, { PreferencesRepo.sendTyping = it }))
        root.addView(toggle("Screenshot alert", "Show an indicator when a peer screenshots this chat (best-effort).",
            { PreferencesRepo.screenshotWarning }, { PreferencesRepo.screenshotWarning = it }))
        root.addView(toggle("Hide notification previews",
            "Lockscreen notifications show the sender only, no message body.",
            { PreferencesRepo.hideChatPreviews }, { PreferencesRepo.hideChatPreviews = it }))

        // ── Chat behavior ──
        root.addView(section("Chat behavior"))
        root.addView(toggle("Enter sends message", "OFF = Enter inserts a new line. ON = Enter sends.",
            { PreferencesRepo.enterSends }, { PreferencesRepo.enterSends = it }))
        root.addView(toggle("Auto-download over Wi-Fi", "Photos and voice notes download automatically on Wi-Fi.",
            { PreferencesRepo.autoDlWifi }, { PreferencesRepo.autoDlWifi = it }))
        root.addView(toggle("Auto-download over mobile data", "Media downloads on mobile data too.",
            { PreferencesRepo.autoDlMobile }, { PreferencesRepo.autoDlMobile = it }))
        root.addView(toggle("Auto-download while roaming", "Same on roaming networks — may cost extra.",
            { PreferencesRepo.autoDlRoaming }, { PreferencesRepo.autoDlRoaming = it }))
        root.addView(toggle("Save incoming media to gallery",
            "Photos and videos you receive get saved to your Camera Roll.",
            { PreferencesRepo.autoSaveGallery }, { PreferencesRepo.autoSaveGallery = it }))
        root.addView(toggle("Confirm delete for everyone", "Ask before undoing a message on both sides.",
            { PreferencesRepo.confirmDeleteForEveryone }, { PreferencesRepo.confirmDeleteForEveryone = it }))
        root.addView(toggle("Link previews", "Show a preview card for URLs in messages.",
            { PreferencesRepo.linkPreviews }, { PreferencesRepo.linkPreviews = it }))
        root.addView(toggle("Compress images before sending",
            "Faster uploads, smaller files. Turn OFF to send originals.",
            { PreferencesRepo.compressBeforeSend }, { PreferencesRepo.compressBeforeSend = it }))

        // ── Appearance ──
        root.addView(section("Appearance"))
        root.addView(toggle("Show avatars in chat list", "Round profile pictures next to each conversation.",
            { PreferencesRepo.showAvatars }, { PreferencesRepo.showAvatars = it }))
        // The stored value is the option text itself, "S", "M" or "L", and the label displays that
        // same string.
        root.addView(picker("Font size", "Applies across the whole app.",
            listOf("S", "M", "L"), { PreferencesRepo.fontSize }, { PreferencesRepo.fontSize = it }))

        // ── Notifications ──
        root.addView(section("Notifications"))
        root.addView(toggle("Sound", "Play a sound for new messages.",
            { PreferencesRepo.notifSound }, { PreferencesRepo.notifSound = it }))
        root.addView(toggle("Vibrate", "Vibrate when a new message arrives.",
            { PreferencesRepo.notifVibrate }, { PreferencesRepo.notifVibrate = it }))
        root.addView(toggle("Group by chat", "Bundle multiple notifications from the same chat.",
            { PreferencesRepo.notifGroup }, { PreferencesRepo.notifGroup = it }))

        // ── Advanced ──
        root.addView(section("Advanced"))
        root.addView(toggle("Send when online",
            "If you're offline, queue outgoing messages and send when you reconnect.",
            { PreferencesRepo.sendWhenOnline }, { PreferencesRepo.sendWhenOnline = it }))

        // root holds every section and row, so it is wrapped in a ScrollView to stay reachable
        // when it is taller than the screen.
        return ScrollView(ctx).apply { addView(root) }
    }

    /**
     * Multiplies by the display density and truncates toward zero. For example, 14dp at density
     * 2.75 gives 38.5, which becomes 38 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}

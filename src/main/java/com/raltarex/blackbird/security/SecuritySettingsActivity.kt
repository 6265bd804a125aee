/*
 * Builds the security settings screen in code from the app-lock state held by PinManager. build()
 * reads PinManager on every call and returns a fresh view tree. onCreate, onRestart and each
 * dialog action that changes lock state replace the whole content view with that tree. With a lock
 * enabled the rows manage it; otherwise they offer the three setup styles, each handled in
 * PinLockActivity.
 */
package com.raltarex.blackbird.security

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
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.themes.ThemeManager

class SecuritySettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        title = "Security"
        setContentView(build())
    }

    override fun onRestart() {
        super.onRestart()
        // Rebuilding re-reads PinManager, so coming back from PinLockActivity after a setup or
        // change shows rows for the new state.
        setContentView(build())
    }

    private fun build(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }

        root += header("App lock")
        if (PinManager.isEnabled()) {
            root += clickableRow("Change ${PinManager.style().label}") {
                startActivity(PinLockActivity.change(this))
            }
            root += clickableRow("Remove app lock") {
                // Clearing happens only on the positive button. The rebuild that follows shows the
                // setup rows, because isEnabled is read again.
                AlertDialog.Builder(this)
                    .setTitle("Remove app lock?")
                    .setMessage("Anyone with access to the phone can open Blackbird.")
                    .setPositiveButton("Remove") { _, _ -> PinManager.clear(); setContentView(build()) }
                    .setNegativeButton("Cancel", null).show()
            }
            root += toggleRow("Ask on every open", PinManager.askAlways) { v -> PinManager.askAlways = v }
            root += autolockRow()
            // When BiometricHelper reports no support, the biometric toggle is left out entirely
            // rather than shown disabled.
            if (BiometricHelper.available(this)) {
                root += toggleRow("Use fingerprint / face", PinManager.biometricEnabled) { v -> PinManager.biometricEnabled = v }
            }
        } else {
            root += clickableRow("Set 4-digit PIN") { startPinSetup(PasswordStyle.PIN4) }
            root += clickableRow("Set 6-digit PIN") { startPinSetup(PasswordStyle.PIN6) }
            root += clickableRow("Set password") { startPinSetup(PasswordStyle.PASSWORD) }
        }

        root += header("Privacy")
        root += toggleRow("Block screenshots (app-wide)", PinManager.globalScreenshotBlock) { v -> PinManager.globalScreenshotBlock = v }

        val sv = ScrollView(this); sv.addView(root); return sv
    }

    private fun startPinSetup(style: PasswordStyle) {
        // The chosen style's id is stored before the setup activity starts, so it is already in
        // Prefs when that screen opens.
        Prefs.put("pin_style", style.id)
        startActivity(PinLockActivity.setup(this))
    }

    private fun header(t: String) = TextView(this).apply { text = t.uppercase(); setPadding(0, 40, 0, 12); textSize = 12f; alpha = .6f }
    private fun clickableRow(t: String, onClick: () -> Unit) = TextView(this).apply {
        text = t; textSize = 16f; setPadding(0, 28, 0, 28); isClickable = true; isFocusable = true
        setOnClickListener { onClick() }
    }
    private fun toggleRow(t: String, initial: Boolean, onChange: (Boolean) -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 20, 0, 20)
        // Zero width with weight 1 lets the label take the leftover width, which pushes the switch
        // to the right edge.
        addView(TextView(this@SecuritySettingsActivity).apply { text = t; textSize = 16f; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
        // isChecked is set before the listener is attached, so setting the initial value does not
        // call onChange.
        addView(Switch(this@SecuritySettingsActivity).apply { isChecked = initial; setOnCheckedChangeListener { _, v -> onChange(v) } })
    }
    private fun autolockRow(): TextView {
        val labels = arrayOf("Immediately", "1 min", "5 min", "15 min", "60 min")
        val vals = intArrayOf(0, 1, 5, 15, 60)
        // labels and vals are parallel arrays, and the current value picks the checked item. For
        // example, 15 gives index 3, "15 min". A value not in vals, such as 10, gives -1, which
        // coerceAtLeast turns into 0, "Immediately". Picking an item stores its minutes and
        // rebuilds the screen so this row's label updates.
        return clickableRow("Auto-lock after ${PinManager.autoLockMinutes} min") {
            AlertDialog.Builder(this).setTitle("Auto-lock timeout")
                .setSingleChoiceItems(labels, vals.indexOf(PinManager.autoLockMinutes).coerceAtLeast(0)) { d, i ->
                    PinManager.autoLockMinutes = vals[i]; d.dismiss(); setContentView(build())
                }
                .setNegativeButton("Cancel", null).show()
        }
    }
    /**
     * Lets build() write root += view as addView(view).
     */
    private operator fun LinearLayout.plusAssign(v: View) { this.addView(v) }
}

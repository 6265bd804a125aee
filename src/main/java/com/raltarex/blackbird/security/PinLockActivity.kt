/*
 * Shows one password screen whose behavior comes from the mode extra and moves forward through a
 * step counter. onCreate sets up the input from the stored PasswordStyle, draws the first step and
 * routes each submit to onSubmit. onSubmit checks the length, then verifies or records entries
 * through PinManager, and either redraws with renderStep or finishes with RESULT_OK. mode, step
 * and firstEntry are shared between onSubmit and renderStep, so step must change before renderStep
 * runs. In VERIFY mode a biometric prompt can also unlock the app.
 */
package com.raltarex.blackbird.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.raltarex.blackbird.R
import com.raltarex.blackbird.themes.ThemeManager

/**
 * One activity, three modes:
 *  - VERIFY: unlock the app
 *  - SETUP: enter + confirm a new password
 *  - CHANGE: enter current password, then enter new + confirm
 *
 * FLAG_SECURE is set so no screenshot or recents thumbnail leaks the password.
 */
class PinLockActivity : AppCompatActivity() {

    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var input: EditText
    private lateinit var submit: Button

    private var mode: Int = MODE_VERIFY
    /**
     * Holds the first of two new entries so the confirmation entry can be compared with it; it is
     * only ever overwritten, never cleared.
     */
    private var firstEntry: String = ""
    private var step = 0  // position in the current mode's entry sequence, starting at 0

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_VERIFY = 0
        const val MODE_SETUP = 1
        const val MODE_CHANGE = 2

        /**
         * Each builder tags the Intent with the mode read back in onCreate, and a missing extra
         * falls back to VERIFY there.
         */
        fun verify(ctx: Context) = Intent(ctx, PinLockActivity::class.java).putExtra(EXTRA_MODE, MODE_VERIFY)
        fun setup(ctx: Context) = Intent(ctx, PinLockActivity::class.java).putExtra(EXTRA_MODE, MODE_SETUP)
        fun change(ctx: Context) = Intent(ctx, PinLockActivity::class.java).putExtra(EXTRA_MODE, MODE_CHANGE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and the secure flag are both applied before super.onCreate and setContentView,
        // ahead of any content being shown.
        ThemeManager.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)  // block capture & recents thumbnail
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_lock)

        mode = intent.getIntExtra(EXTRA_MODE, MODE_VERIFY)
        title = findViewById(R.id.tv_title)
        subtitle = findViewById(R.id.tv_subtitle)
        input = findViewById(R.id.et_input)
        submit = findViewById(R.id.btn_submit)

        // The style is read once, and this same instance is passed to every onSubmit call, so the
        // minimum length and the style handed to setPin are the ones stored when the screen
        // opened.
        val style = PinManager.style()
        input.inputType = if (style.numericOnly) {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        input.filters = if (style.numericOnly) {
            arrayOf(InputFilter.LengthFilter(style.maxLen))
        } else {
            // Non-numeric styles allow entries up to 64 chars
            arrayOf(InputFilter.LengthFilter(PasswordStyle.PASSWORD.maxLen))
        }

        renderStep()
        submit.setOnClickListener { onSubmit(style) }

        // The prompt shows only in VERIFY mode, when the user has turned biometrics on and the
        // device supports them; on fallback, typed entry still works.
        if (mode == MODE_VERIFY && PinManager.biometricEnabled && BiometricHelper.available(this)) {
            BiometricHelper.prompt(
                activity = this,
                title = "Blackbird",
                subtitle = "Unlock the app",
                onSuccess = { unlockAndFinish() },
                onFallback = { /* stay on lock screen */ }
            )
        }
    }

    /**
     * Sets the title and subtitle from mode and step, then empties the field and refocuses it so
     * each step starts blank. In CHANGE, any step other than 0 shows the "Set new" title, so steps
     * 1 and 2 look the same.
     */
    private fun renderStep() {
        when (mode) {
            MODE_VERIFY -> {
                title.text = "Enter " + PinManager.style().label
                subtitle.text = "Blackbird is locked"
            }
            MODE_SETUP -> {
                val lbl = PinManager.style().label
                title.text = if (step == 0) "Set a $lbl" else "Confirm $lbl"
                subtitle.text = if (step == 0) "You'll use this to unlock Blackbird" else "Enter the same code again"
            }
            MODE_CHANGE -> {
                val lbl = PinManager.style().label
                title.text = if (step == 0) "Enter current $lbl" else "Set new $lbl"
                subtitle.text = ""
            }
        }
        input.text?.clear()
        input.requestFocus()
    }

    private fun onSubmit(style: PasswordStyle) {
        val value = input.text.toString()
        // Length is checked before any mode logic, so a short entry never reaches
        // PinManager.verify and never advances step; with minLen 4, "123" only shows the toast.
        if (value.length < style.minLen) {
            toast("Too short (${style.minLen}+ chars)")
            return
        }
        when (mode) {
            MODE_VERIFY -> {
                if (PinManager.verify(value)) {
                    unlockAndFinish()
                } else {
                    toast("Wrong " + style.label)
                }
            }
            MODE_SETUP -> {
                // Step 0 only records the entry; nothing is stored until step 1 matches it.
                if (step == 0) {
                    firstEntry = value
                    step = 1
                    renderStep()
                } else if (value == firstEntry) {
                    PinManager.setPin(value, style)
                    // Saving a new password also unlocks through IdleLocker, just as a successful
                    // verify does.
                    IdleLocker.unlock()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    toast("Codes don't match")
                    // A mismatch restarts from the first entry, and firstEntry is overwritten at
                    // the next step 0.
                    step = 0
                    renderStep()
                }
            }
            MODE_CHANGE -> {
                // CHANGE runs 0, then 1, then 2: it verifies the current password, records the new
                // entry, then compares the confirmation. A mismatch at step 2 returns to step 1,
                // so the current password is not asked for again.
                when (step) {
                    0 -> {
                        if (PinManager.verify(value)) {
                            step = 1
                            renderStep()
                        } else {
                            toast("Wrong ${style.label}")
                        }
                    }
                    // Any entry that passes the length check is accepted here, just like step 0 of
                    // SETUP.
                    1 -> { firstEntry = value; step = 2; renderStep() }
                    2 -> {
                        if (value == firstEntry) {
                            PinManager.setPin(value, style)
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            toast("Codes don't match")
                            step = 1
                            renderStep()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the typed and biometric unlock paths.
     */
    private fun unlockAndFinish() {
        IdleLocker.unlock()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * In SETUP and CHANGE, back finishes without calling setResult, so the caller gets the default
     * canceled result.
     */
    override fun onBackPressed() {
        // While locked, back does nothing (so the user doesn't accidentally bypass).
        if (mode != MODE_VERIFY) super.onBackPressed()
    }

    private fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }
}

package com.raltarex.blackbird.security

import android.view.Window
import android.view.WindowManager

/**
 * Keeps a process-wide set of reasons for FLAG_SECURE. The flag is added with
 * each reason and cleared only once no reason remains.
 */
object FlagSecureReason {
    /**
     * A set, so adding the same reason twice still needs only one remove(). It is shared by all
     * windows.
     */
    private val reasons = mutableSetOf<String>()

    fun add(window: Window, reason: String) {
        synchronized(reasons) {
            reasons.add(reason)
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    fun remove(window: Window, reason: String) {
        synchronized(reasons) {
            reasons.remove(reason)
            // The global screenshot block set the flag at creation without a reason, and keeps it.
            if (reasons.isEmpty() && !PinManager.globalScreenshotBlock) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    /** Whether any screen holds a reason. */
    fun isHeld(): Boolean = synchronized(reasons) { reasons.isNotEmpty() }

    /**
     * Sets FLAG_SECURE on activity creation only if global screenshot block is on
     * or the activity explicitly asked for it.
     */
    fun applyOnCreate(window: Window, alwaysSecure: Boolean) {
        // No reason is recorded here. While the global block is on, remove() leaves the flag; for an
        // always-secure activity, a later remove() that empties the set clears this flag too.
        if (alwaysSecure || PinManager.globalScreenshotBlock) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

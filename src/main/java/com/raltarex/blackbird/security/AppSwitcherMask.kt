package com.raltarex.blackbird.security

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager

/**
 * Adds FLAG_SECURE to the last visible activity when the app backgrounds, so
 * the recents thumbnail is masked. While in the foreground the flag is cleared
 * again unless the global screenshot block is on, the activity is always secure or a
 * [FlagSecureReason] is held.
 */
object AppSwitcherMask : Application.ActivityLifecycleCallbacks {

    /**
     * Started minus stopped activities; zero means nothing of the app is visible.
     */
    private var startedActivities = 0
    private var last: Activity? = null

    fun attach(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    /** Activities returning true always keep FLAG_SECURE. */
    private fun alwaysSecure(a: Activity): Boolean = a is PinLockActivity

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        last = activity
        // Back in the foreground: drop FLAG_SECURE unless the global
        // preference, an always-secure activity or a held reason wants it on.
        if (!PinManager.globalScreenshotBlock && !alwaysSecure(activity) && !FlagSecureReason.isHeld()) {
            // Clearing happens on start, so the recents mask added at background time is lifted
            // once the app is visible again.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onActivityResumed(activity: Activity) { last = activity }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so a stop with no counted start, such as one started before attach(),
        // cannot drive the count negative.
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        if (startedActivities == 0) {
            // App went to background — mask the recents thumbnail.
            last?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The app-wide screenshot block reaches every screen created while it is on.
        FlagSecureReason.applyOnCreate(activity.window, alwaysSecure(activity))
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Dropping the reference keeps a destroyed activity from being retained or flagged.
        if (last === activity) last = null
    }
}

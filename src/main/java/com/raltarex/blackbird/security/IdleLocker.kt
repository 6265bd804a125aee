package com.raltarex.blackbird.security

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

/**
 * Watches process foreground/background to decide whether Blackbird is currently
 * "locked". When the app comes back to the foreground after
 * autoLockMinutes have elapsed, [isLocked] returns true.
 *
 * Always-ask flag: if true, every app open is locked regardless of the timeout.
 */
object IdleLocker : Application.ActivityLifecycleCallbacks {

    @Volatile private var startedActivities = 0

    /** Time (SystemClock.elapsedRealtime) at which we last fully backgrounded. */
    @Volatile private var backgroundedAt: Long = 0L
    /** True while the app is explicitly locked. */
    @Volatile private var locked: Boolean = false

    fun attach(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    /** True when the app lock should be shown. */
    fun isLocked(): Boolean {
        if (!PinManager.isEnabled()) return false
        if (locked) return true
        // With askAlways on, every open from a fully stopped state is locked, whatever the
        // timeout.
        if (PinManager.askAlways && startedActivities == 0) return true
        val minutes = PinManager.autoLockMinutes
        // Immediately: any time in the background locks.
        if (minutes <= 0) return backgroundedAt != 0L
        // Zero means no background time since the last unlock, so there is nothing to time out.
        if (backgroundedAt == 0L) return false
        val elapsedMs = SystemClock.elapsedRealtime() - backgroundedAt
        // elapsedRealtime keeps running in deep sleep and ignores clock changes. Example: 5
        // minutes means 300000 ms.
        return elapsedMs >= minutes * 60_000L
    }

    /** Clears the lock state and the background timestamp. */
    fun unlock() {
        locked = false
        // Resetting the timestamp keeps an old background time from relocking right after unlock.
        backgroundedAt = 0L
    }

    /** Locks immediately. */
    fun lockNow() {
        locked = true
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        // The timer is armed only while the PIN is enabled and the last started activity has
        // stopped.
        if (startedActivities == 0 && PinManager.isEnabled()) {
            // App fully backgrounded — arm the timer.
            backgroundedAt = SystemClock.elapsedRealtime()
            if (PinManager.askAlways) locked = true   // any reopen asks again
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

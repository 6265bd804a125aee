package com.raltarex.blackbird.updater

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder for the update lifecycle.
 *
 * A ready update opens the installer automatically only once per published APK;
 * after that [readyForAutoInstall] returns null until a new APK is published or
 * [allowHandoffAgain] is called.
 */
object UpdateState {

    private val _ready = MutableStateFlow<ReadyApk?>(null)

    /** A downloaded APK waiting to be installed, or null. */
    val ready: StateFlow<ReadyApk?> = _ready

    private val _downloading = MutableStateFlow(false)

    /** True while a download is actively in progress. */
    val downloading: StateFlow<Boolean> = _downloading

    /**
     * -1 means idle, not 0%, so a bar can tell "not started" from "just started".
     */
    private val _progress = MutableStateFlow(-1)

    /** Download progress 0–100, or -1 when not downloading. */
    val progress: StateFlow<Int> = _progress

    private val _failure = MutableStateFlow<String?>(null)

    /** Last plain-English error, or null. */
    val failure: StateFlow<String?> = _failure

    // Once the auto-install hand-off has fired for the current [ready] in this
    // process, it must not fire again. Reset whenever a fresh download publishes.
    @Volatile private var handedOff = false

    fun markDownloading(active: Boolean) {
        _downloading.value = active
        // Starting a download resets progress to 0 and clears the last error. Stopping resets
        // progress to -1 and leaves the error in place.
        if (active) { _progress.value = 0; _failure.value = null } else _progress.value = -1
    }

    fun publishProgress(pct: Int) { _progress.value = pct }

    fun publishFailure(sentence: String?) { _failure.value = sentence }

    fun publishReady(apk: ReadyApk) {
        // The flag is cleared before the new APK is published, so collectors that see it find
        // auto-install allowed.
        handedOff = false
        _ready.value = apk
    }

    /**
     * The ready APK, but only until the one-time auto-install hand-off has fired.
     * Null afterwards, so relaunches never relaunch the installer.
     */
    fun readyForAutoInstall(): ReadyApk? = if (handedOff) null else _ready.value

    /** Call as soon as the installer is launched for this [ready] APK. */
    fun markHandedOff() { handedOff = true }

    /** Allow a fresh hand-off for the current [ready] APK. */
    fun allowHandoffAgain() { handedOff = false }

    /** Drop the ready APK. */
    fun consumeReady() {
        // Clearing here lets the next published APK start with a fresh hand-off.
        handedOff = false
        _ready.value = null
    }
}

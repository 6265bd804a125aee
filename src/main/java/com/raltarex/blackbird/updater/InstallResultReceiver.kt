/*
 * Handles the broadcast that reports the result of a PackageInstaller install and turns each
 * status into an app action. A pending user action starts the system confirmation screen, success
 * clears the ready update and the recorded forced-update failures, a user abort shows the ready
 * notification again, and any other status becomes a failure message through UpdateService.fail.
 */
package com.raltarex.blackbird.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the system installer's verdict. Also launches the system confirmation
 *  UI when Android needs user action. */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // The -1 default is the value of STATUS_PENDING_USER_ACTION, so an intent without a status
        // takes that branch and does nothing when it also has no EXTRA_INTENT.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // The new-task flag is needed because this context is a receiver, not an activity.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Any exception from starting the confirmation screen is caught and dropped, and
                // no failure is reported.
                if (confirm != null) runCatching { ctx.startActivity(confirm) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                UpdateState.consumeReady()
                // A successful install clears the recorded forced-update failures.
                Updater.clearForceFailures()
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // The user cancelled the system installer; show the ready
                // notification again instead of a failure.
                val ready = UpdateState.ready.value
                // Without a ready update, an abort does nothing.
                if (ready != null) UpdateService.readyNotification(ctx, ready.version)
            }
            else -> UpdateService.fail(ctx, explain(status))
        }
    }

    /**
     * Unlisted codes fall back to a generic message that includes the raw status number.
     */
    private fun explain(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "This update is signed with a different key than the copy you have installed. " +
                "Uninstall Blackbird, then install this version fresh — your chats live on the server " +
                "and will come back when you sign in."
        PackageInstaller.STATUS_FAILURE_STORAGE ->
            "Android ran out of space while installing. Free up some space and try again."
        PackageInstaller.STATUS_FAILURE_INVALID ->
            "The update file is damaged. Blackbird deleted it — please download it again."
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
            "This update isn't compatible with your device."
        PackageInstaller.STATUS_FAILURE_BLOCKED ->
            "Android blocked the install. Check Settings › Apps › Blackbird › Install unknown apps."
        else ->
            "The update couldn't be installed (code $status). You can install it manually from your Downloads."
    }

    companion object {
        const val ACTION_RESULT = "com.raltarex.blackbird.updater.INSTALL_RESULT"
    }
}

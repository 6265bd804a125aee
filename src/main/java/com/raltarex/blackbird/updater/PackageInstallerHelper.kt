/*
 * Hands a downloaded APK to the Android installer, first through a PackageInstaller session and,
 * if anything on that path throws, through an ACTION_VIEW intent on a FileProvider URI. canInstall
 * and unknownSourcesIntent let callers check for, and send the user to grant, the
 * install-unknown-apps permission before calling install. install returns null once either path
 * hands off, or a user-facing sentence when the file is missing or both paths fail.
 */
package com.raltarex.blackbird.updater

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Triggers the actual APK install. Plain-English error strings live here.
 */
object PackageInstallerHelper {

    /**
     * Before Android O there is no per-app install permission, so the check passes without asking
     * the package manager.
     */
    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    fun unknownSourcesIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))

    /** Opens the system installer. Returns a plain-English error, or null on handoff. */
    fun install(activity: Activity, apk: File): String? {
        // Checked before any session is created, so a missing file never reaches either install
        // path.
        if (!apk.exists()) {
            return "The downloaded update is no longer on this device. Tap Install update to download it again."
        }
        return try {
            installWithSession(activity, apk)
            null
        } catch (_: Throwable) {
            // Any throwable from the session path, including one from commit, falls through to
            // this intent path.
            try {
                installWithIntent(activity, apk)
                null
            } catch (_: Throwable) {
                "Blackbird couldn't open the Android installer. You can install the update manually from your Downloads."
            }
        }
    }

    private fun installWithSession(activity: Activity, apk: File) {
        val pm = activity.packageManager
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        // Bytes are copied and fsynced before commit, so the installer reads a complete APK. A
        // session that fails on the way is abandoned before install falls back to the intent.
        try { installer.openSession(sessionId).use { session ->
            session.openWrite("blackbird", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val intent = Intent(activity, InstallResultReceiver::class.java)
                .setAction(InstallResultReceiver.ACTION_RESULT)
            // Using sessionId as the request code gives each session its own PendingIntent;
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            val pending = PendingIntent.getBroadcast(
                activity, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(pending.intentSender)
        } } catch (e: Throwable) { runCatching { installer.abandonSession(sessionId) }; throw e }
    }

    private fun installWithIntent(ctx: Context, apk: File) {
        // getUriForFile throws when apk lies outside the provider's configured paths, which
        // install then reports as its final error.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }
}

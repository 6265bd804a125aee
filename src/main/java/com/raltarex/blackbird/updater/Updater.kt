package com.raltarex.blackbird.updater

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ApiClient
import com.raltarex.blackbird.core.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/** Blackbird's self-updater (app side).
 *
 *  Checks the server's `/v1/update/manifest` with the installed version code
 *  in the query, off the main thread, and prompts with [UpdateSheet].
 *   1. An available update NOTIFIES exactly once per version (the
 *      `update_notified_vc` ledger).
 *   2. The only snooze is what the user chose: Not now (patch 72h /
 *      release 24h / major 12h).
 *   3. `force` from the server, or a `min_version_code` above the running
 *      build, forces the prompt past any snooze. */
object Updater {

    const val TAG = "Blackbird"

    private const val KEY_SNOOZE_VC = "update_snooze_vc"
    private const val KEY_SNOOZE_UNTIL = "update_snooze_until" // ms timestamp
    /** Count of failed forced installs since the last completed update.
     *  See forceGaveUp. */
    private const val KEY_FORCE_FAILS = "update_force_fails"
    /** Highest version code already notified about on this device. */
    private const val KEY_NOTIFIED_VC = "update_notified_vc"

    /** Version code recorded as installed; below 0 when never recorded.
     *  When it is below the running code, the post-update changelog fires
     *  once and the running code is recorded. */
    private const val KEY_INSTALLED_VC = "installed_vc"
    /** Version name recorded alongside [KEY_INSTALLED_VC]. */
    private const val KEY_INSTALLED_VERSION_NAME = "installed_version_name"

    /** Snooze duration per tier: patch 72h, release 24h, major 12h. */
    private val SNOOZE_MS = mapOf(
        UpdateTier.PATCH to 72 * 3_600_000L,
        UpdateTier.RELEASE to 24 * 3_600_000L,
        UpdateTier.MAJOR to 12 * 3_600_000L,
    )

    private const val PERM_NOTIFY = "android.permission.POST_NOTIFICATIONS"

    /** Whether the last manifest request got no answer, for the manual check's message. */
    @Volatile private var lastFetchFailed = false

    // ── Checking ─────────────────────────────────────────────────────────

    /** Checks for a newer build and shows the update sheet. `manual` (the
     *  "check for app updates" button) bypasses the snooze gate — otherwise
     *  pressing it during a snooze shows nothing and looks broken. */
    fun checkOnLaunch(activity: AppCompatActivity, manual: Boolean = false) {
        // Skip while a download is already running.
        if (UpdateState.downloading.value) return
        // lifecycleScope cancels the check when the activity is destroyed.
        activity.lifecycleScope.launch {
            // Diagnostic, not user-facing: logs each decision point so a failed
            // fetch can be told apart from "already up to date".
            val result = runCatching { fetchIfNewer() }
            val manifest = result.getOrNull()
            if (manifest == null) {
                val reason = result.exceptionOrNull()?.let { " (${it.javaClass.simpleName})" } ?: ""
                Log.d(TAG, "check: nothing newer than 18$reason")
                // A manual check reports even when nothing is new.
                if (manual) Toast.makeText(activity,
                    if (lastFetchFailed) R.string.update_check_failed else R.string.update_up_to_date,
                    Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Notify-once comes BEFORE the gates — the snooze only holds back
            // the sheet.
            notifyAvailableOnce(activity, manifest)
            if (manual || shouldPrompt(manifest)) {
                Log.d(TAG, "check: prompting for ${manifest.version} " +
                    "(code ${manifest.versionCode})")
                // The fetch is asynchronous, so the activity may already be closing when the
                // result arrives.
                if (!activity.isFinishing) UpdateSheet.show(activity, manifest)
            } else {
                Log.d(TAG, "check: ${manifest.version} available but snoozed until " +
                    "${Prefs.getLong(KEY_SNOOZE_UNTIL, 0L)}")
            }
        }
    }

    /** The buffered APK for exactly this manifest — or null.
     *  File existence IS re-checked so a wiped-out cache falls through to a
     *  normal (re)download instead of a dead install intent. */
    fun readyFor(m: Manifest): ReadyApk? =
        UpdateState.ready.value
            ?.takeIf {
                // Both must hold: a buffer for another version code is never handed out, even if
                // its file exists.
                it.versionCode == m.versionCode && it.file.exists()
            }

    /** Resume a walked-away update: a buffered APK ready for install routes
     *  straight to the Install screen. Nothing happens while a download is
     *  still running. */
    fun resumeReadyInstall(activity: AppCompatActivity) {
        if (UpdateState.downloading.value) return
        if (UpdateState.readyForAutoInstall() == null) return
        activity.startActivity(InstallLauncherActivity.intent(activity))
    }

    /** To prompt, an update is either FORCED or ASKED-ABOUT.
     *  - FORCED → always prompt.
     *  - ASKED  → a NEW version code always re-asks (you snoozed the last one,
     *    not this one); a re-offer of the SAME code stays quiet until the
     *    snooze lapses. "Not now" is the control. */
    internal fun shouldPrompt(m: Manifest): Boolean {
        if (m.force) return true
        // With nothing snoozed yet this reads 0, so the first offer of any positive version code
        // prompts.
        val lastVc = Prefs.getLong(KEY_SNOOZE_VC, 0).toInt()
        // Only a strictly higher code bypasses the timer; re-offering the snoozed code falls
        // through to the time check.
        if (m.versionCode > lastVc) return true
        // Reaching the snooze deadline exactly counts as lapsed; a deadline of 0 (never set)
        // always prompts.
        return System.currentTimeMillis() >= Prefs.getLong(KEY_SNOOZE_UNTIL, 0)
    }

    /** Snooze this exact version code under its tier's duration. */
    fun snooze(tier: UpdateTier, versionCode: Int) {
        // Any tier missing from SNOOZE_MS gets the release duration, 24h.
        val durationMs = SNOOZE_MS[tier] ?: SNOOZE_MS.getValue(UpdateTier.RELEASE)
        Prefs.put(KEY_SNOOZE_VC, versionCode)
        Prefs.put(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + durationMs)
    }

    /** Rule 1: notify exactly once per version on this device. Quietly
     *  no-ops while notifications are disabled — the ledger is only spent
     *  when the user could actually see it. */
    internal fun notifyAvailableOnce(ctx: Context, m: Manifest) {
        // The ledger only rises: a code at or below the last notified one stays silent, including
        // a re-offer after a snooze.
        if (Prefs.getLong(KEY_NOTIFIED_VC, 0).toInt() >= m.versionCode) return
        // The ledger is written only after this check, so a version offered while notifications
        // are off still notifies once they are turned back on.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return
        Prefs.put(KEY_NOTIFIED_VC, m.versionCode)
        UpdateService.notifyAvailable(ctx, m.version, m.title)
    }

    // ── Post-update changelog (notify-once-per-installed-version) ─────────

    /** A completed update this device is surfacing for the first time. */
    data class Upgrade(
        val fromVersionCode: Int,
        val toVersionCode: Int,
        /** The version name recorded before the update. */
        val fromVersion: String,
    )

    /** Returns an [Upgrade] exactly when the running build moved UP from the
     *  recorded version code, and consumes it by rewriting the recording (so
     *  every later launch is equal → null). */
    fun consumePostUpdateChangelog(): Upgrade? {
        val prev = Prefs.getLong(KEY_INSTALLED_VC, -1L).toInt()
        /**
         * First launch with nothing recorded: record this build and show no changelog, since there
         * is no earlier version to compare.
         */
        if (prev < 0) {               // nothing recorded yet: record, quiet
            rememberInstalled()
            return null
        }
        /**
         * A recorded code above 18 also returns null here and leaves the recording as it is, so
         * only a strictly lower recorded code produces an Upgrade.
         */
        if (prev >= 18) return null  // no upgrade since last launch
        val prevName = Prefs.get(KEY_INSTALLED_VERSION_NAME, "")
        rememberInstalled()
        /**
         * Any completed upgrade resets the count that forceGaveUp reads.
         */
        clearForceFailures()          // a completed update ends any force-fail streak
        return Upgrade(prev, 18, prevName)
    }

    private fun rememberInstalled() {
        // Stored as a Long because every read goes through getLong.
        Prefs.put(KEY_INSTALLED_VC, 18L)
        Prefs.put(KEY_INSTALLED_VERSION_NAME, "3.1.1")
    }

    // ── Force-update escape hatch ────────────────────────────────────────
    //
    // After two failed forced installs the update stops being a trap; a
    // completed update clears the count.

    fun noteForceFailure() {
        Prefs.put(KEY_FORCE_FAILS, Prefs.getLong(KEY_FORCE_FAILS, 0) + 1)
    }
    fun clearForceFailures() {
        Prefs.put(KEY_FORCE_FAILS, 0L)
    }
    /**
     * Two failures give up; a third forced install is not attempted until a completed update
     * clears the count.
     */
    fun forceGaveUp(): Boolean = Prefs.getLong(KEY_FORCE_FAILS, 0) >= 2

    /** Record the running version once when nothing has been recorded yet. */
    fun seedInstalledVersion() {
        // Unlike consumePostUpdateChangelog, this never reports an upgrade or clears force
        // failures.
        if (Prefs.getLong(KEY_INSTALLED_VC, -1L) < 0) rememberInstalled()
    }

    /** Fetches the update manifest; null when the request fails, the server
     *  reports up to date, or the offered build is not newer. */
    suspend fun fetchIfNewer(): Manifest? = withContext(Dispatchers.IO) {
        val fetched = runCatching { ApiClient.get("/v1/update/manifest?vc=18") }
        lastFetchFailed = fetched.isFailure
        val json = fetched.getOrNull() ?: return@withContext null
        if (json.optBoolean("up_to_date", false)) return@withContext null
        val vc = json.optInt("version_code")
        // A missing version_code reads as 0 and is dropped here, like any code not above the
        // running 18.
        if (vc <= 18) return@withContext null
        // The default of 1 is never above 18, so a manifest without min_version_code forces only
        // through its own force flag.
        val min = json.optInt("min_version_code", 1)
        Manifest(
            version = json.optString("version"),
            versionCode = vc,
            title = json.optString("title"),
            kind = json.optString("kind"),
            apkUrl = json.optString("apk_url"),
            sha256 = json.optString("sha256").trim(),
            sizeBytes = json.optLong("size_bytes"),
            changelog = json.optString("changelog"),
            minVersionCode = min,
            force = json.optBoolean("force", false) || 18 < min,
        )
    }

    /** The release-history ledger from the server, cached to a file so it can
     *  still be shown offline. */
    suspend fun history(ctx: Context): JSONObject = withContext(Dispatchers.IO) {
        val cache = File(ctx.filesDir, "history.json")
        try {
            ApiClient.get("/v1/update/history").also {
                // A failed cache write is ignored and the fresh server copy is still returned.
                runCatching { cache.writeText(it.toString()) }   // freshest server copy, cached for offline use
            }
        } catch (e: Throwable) {
            // No signal: show the last cached copy, or fail if there is none.
            if (!cache.exists()) throw e
            // A cache that no longer parses throws here instead of returning.
            JSONObject(cache.readText())
        }
    }

    // ── Download handoff ─────────────────────────────────────────────────

    /** Hand off to [UpdateService] as a foreground service.
     *
     *  Returns a human failure reason if the download could NOT start, or
     *  null if it started or was already running. */
    fun startDownload(ctx: Context, m: Manifest): String? {
        Log.d(TAG, "startDownload ${m.version} (code ${m.versionCode}) " +
            "size=${m.sizeBytes} downloading=${UpdateState.downloading.value}")
        // Single-flight: a download already running needs nothing more.
        if (UpdateState.downloading.value) return null
        // Ask for notification permission only when an Activity context can
        // present the prompt.
        if (ctx is Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, PERM_NOTIFY) != PackageManager.PERMISSION_GRANTED
        ) runCatching { ActivityCompat.requestPermissions(ctx, arrayOf(PERM_NOTIFY), 91) }
        // Missing install permission only stops non-Activity callers here.
        if (!PackageInstallerHelper.canInstall(ctx) && ctx !is Activity) {
            return "Android needs your permission to install Blackbird updates. " +
                "Open Blackbird and tap Install update again."
        }
        // Integrity is non-negotiable.
        if (!SHA256.matches(m.sha256)) return "This update is missing its " +
            "integrity fingerprint, so Blackbird won't install it. " +
            "Contact whoever runs your server."

        // Offline pre-flight: report it before any download starts.
        if (!isOnline(ctx))
            return "Blackbird can't reach the update server. Check your " +
                "connection and try again."

        // Free-space pre-flight: require twice the APK size up front so the
        // user reads a clear reason instead of a mid-download failure.
        // (Rounded-up MB — under-stating what's needed would defeat the
        // pre-flight.)
        if (m.sizeBytes > 0) {
            val free = ctx.filesDir.usableSpace
            // Twice the APK size, e.g. a 40 MB update with 50 MB free needs 80 MB and is 30 MB
            // short.
            val need = m.sizeBytes * 2
            if (free < need) {
                val mb = 1024L * 1024L
                val shortBy = need - free
                return "There isn't enough free space to download this " +
                    "update. Free up about ${shortBy / mb + 1} MB " +
                    "and try again."
            }
        }

        val intent = Intent(ctx, UpdateService::class.java).apply {
            putExtra("apk_url", m.apkUrl)
            putExtra("version", m.version)
            putExtra("version_code", m.versionCode)
            putExtra("sha256", m.sha256)
            putExtra("size", m.sizeBytes)
            putExtra("force", m.force)
        }
        try {
            // startForegroundService can be refused — report it instead of
            // failing silently.
            ContextCompat.startForegroundService(ctx, intent)
            Log.d(TAG, "service started for ${m.apkUrl}")
        } catch (e: Throwable) {
            Log.w(TAG, "startForegroundService refused", e)
            // Callers receive this as the failure reason; null is returned only when the service
            // started.
            return "Android wouldn't let Blackbird start the download in the background. Open Blackbird and tap Install update again."
        }
        return null
    }

    // ── Integrity ────────────────────────────────────────────────────────

    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /** Does the active network have internet capability? Fails open when no
     *  ConnectivityManager is available. */
    private fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val active = cm.activeNetwork
        // No capabilities, as when there is no active network, counts as offline.
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ── Manifest ─────────────────────────────────────────────────────────

    data class Manifest(
        val version: String,
        val versionCode: Int,
        val title: String,
        val kind: String,
        val apkUrl: String,
        val sha256: String,
        val sizeBytes: Long,
        val changelog: String,
        val minVersionCode: Int,
        val force: Boolean,
    )
}

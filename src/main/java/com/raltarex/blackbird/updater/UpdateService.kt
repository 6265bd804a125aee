/*
 * Downloads an update APK in a foreground service, hashes it while it streams and hands it on only
 * if the hash matches. onStartCommand reads the release from the intent extras, then goes
 * foreground with a 0% progress notification and marks UpdateState as downloading. It then runs
 * download() on an IO coroutine. download() writes the file and publishes each whole-percent
 * change to UpdateState and to the same progress notification. On a hash mismatch or any thrown
 * failure, the file is deleted and fail() reports a sentence. A match publishes a ReadyApk and
 * posts a tap-to-install notification. The companion's notification helpers are public so code
 * outside the service can post them too.
 */
package com.raltarex.blackbird.updater

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Foreground service that downloads an update started by [Updater.startDownload], checks its
 * SHA-256 and publishes it through [UpdateState] as ready to install.
 */
class UpdateService : Service() {

    /**
     * SupervisorJob keeps one failed download from cancelling the scope, so later starts of the
     * service can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra falls back to an empty string, 0 or false.
        val url = intent?.getStringExtra("apk_url").orEmpty()
        val version = intent?.getStringExtra("version").orEmpty()
        val versionCode = intent?.getIntExtra("version_code", 0) ?: 0
        val sha256 = intent?.getStringExtra("sha256").orEmpty()
        val size = intent?.getLongExtra("size", 0L) ?: 0L
        val force = intent?.getBooleanExtra("force", false) ?: false
        ensureChannel(this)
        // The service goes foreground before the download begins, and the progress notification
        // reuses ID_PROGRESS so later updates replace it in place.
        startForeground(ID_PROGRESS, progressNotification(this, version, 0))
        UpdateState.markDownloading(true)
        scope.launch {
            // The file name carries versionCode, so each version downloads to its own path under
            // filesDir/updates.
            val file = File(filesDir, "updates/blackbird-$versionCode.apk")
            runCatching { download(url, file, size, version) }
                .onSuccess { digest ->
                    UpdateState.markDownloading(false)
                    // download() returns lowercase hex, so the expected value is lowercased too
                    // before the two are compared.
                    if (digest != sha256.lowercase()) {
                        file.delete()
                        fail(this@UpdateService, "The download didn't match its integrity fingerprint, " +
                            "so Blackbird deleted it. Tap Install update to try again.")
                        // Only a forced update counts toward the give-up rule that the sheet
                        // checks through Updater.forceGaveUp().
                        if (force) Updater.noteForceFailure()
                    } else {
                        UpdateState.publishReady(ReadyApk(file, versionCode, version))
                        readyNotification(this@UpdateService, version)
                    }
                }
                .onFailure {
                    // Any exception, including a non-2xx response, takes this path, and the
                    // partial file is deleted.
                    file.delete()
                    UpdateState.markDownloading(false)
                    fail(this@UpdateService, "Blackbird couldn't download the update. " +
                        "Check your connection and tap Install update again.")
                    if (force) Updater.noteForceFailure()
                }
            // Runs after either outcome: the progress notification is removed, and
            // stopSelf(startId) stops the service only if no later start has arrived.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        // If the system kills the process, the service is not restarted with this download.
        return START_NOT_STICKY
    }

    /** Streams [url] into [file], publishing progress; answers the SHA-256 (hex) of the bytes. */
    private fun download(url: String, file: File, size: Long, version: String): String {
        // Creates filesDir/updates on first use; mkdirs does nothing if it already exists.
        file.parentFile?.mkdirs()
        val md = MessageDigest.getInstance("SHA-256")
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // A positive size from the manifest is preferred; otherwise the response's
            // Content-Length is used, and when that is unknown (-1) total is not positive and
            // progress stays at 0.
            val total = if (size > 0) size else resp.body.contentLength()
            var done = 0L
            var lastPct = -1
            val buf = ByteArray(16 * 1024)
            resp.body.byteStream().use { input ->
                file.outputStream().use { out ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Each chunk is written and hashed in the same pass, so the digest covers
                        // exactly the bytes that reach the file.
                        out.write(buf, 0, n); md.update(buf, 0, n); done += n
                        // For example, total 20,000,000 and done 5,000,000 give 25; the result is
                        // kept within 0 to 100.
                        val pct = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0
                        // Publishing only on a change limits updates to about 101 per download,
                        // whatever the chunk count.
                        if (pct != lastPct) {
                            lastPct = pct
                            UpdateState.publishProgress(pct)
                            notificationManager(this).notify(ID_PROGRESS, progressNotification(this, version, pct))
                        }
                    }
                }
            }
        }
        // Each byte becomes two lowercase hex digits; for example, 10 becomes "0a", and -1 becomes
        // "ff" because the formatter treats a negative byte as unsigned.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Each of the four notification kinds has its own id, so each replaces only an earlier one of
     * the same kind.
     */
    companion object {
        private const val CHANNEL_ID = "blackbird_updates"
        private const val ID_AVAILABLE = 7001
        private const val ID_PROGRESS = 7002
        private const val ID_READY = 7003
        private const val ID_FAILED = 7004

        private val client = OkHttpClient()

        /** Reports a failure on the sheet (through UpdateState) and in a notification. */
        fun fail(ctx: Context, sentence: String) {
            UpdateState.publishFailure(sentence)
            // The failure text goes to UpdateState for the sheet and into an expandable big-text
            // notification.
            post(ctx, ID_FAILED, builder(ctx).setContentTitle(ctx.getString(R.string.update_failed_title))
                .setContentText(sentence).setStyle(NotificationCompat.BigTextStyle().bigText(sentence)))
        }

        /** The downloaded update is ready: a tap opens the installer. */
        fun readyNotification(ctx: Context, version: String) {
            // The request code and FLAG_UPDATE_CURRENT keep one pending intent per notification
            // kind; FLAG_IMMUTABLE stops the system from changing it.
            val tap = PendingIntent.getActivity(ctx, ID_READY, InstallLauncherActivity.intent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            post(ctx, ID_READY, builder(ctx).setContentTitle(ctx.getString(R.string.update_ready_title))
                .setContentText(ctx.getString(R.string.update_ready_text)).setSubText(version).setContentIntent(tap))
        }

        /** A newer version exists: a tap opens the app, which checks and shows the update. */
        fun notifyAvailable(ctx: Context, version: String, title: String) {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one,
            // with the extra asking it to show the update.
            val open = Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_UPDATE, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val tap = PendingIntent.getActivity(ctx, ID_AVAILABLE, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            post(ctx, ID_AVAILABLE, builder(ctx).setContentTitle(ctx.getString(R.string.update_available))
                .setContentText(title.ifBlank { "Version $version" }).setSubText(version).setContentIntent(tap))
        }

        /**
         * setOnlyAlertOnce keeps the repeated progress updates silent after the first post;
         * setOngoing stops the user from swiping it away.
         */
        private fun progressNotification(ctx: Context, version: String, pct: Int) =
            builder(ctx).setContentTitle(ctx.getString(R.string.update_downloading))
                .setContentText(ctx.getString(R.string.update_downloading_pct, pct)).setSubText(version)
                .setProgress(100, pct, false).setOngoing(true).setOnlyAlertOnce(true).build()

        /**
         * Auto-cancel removes the notification when it is tapped.
         */
        private fun builder(ctx: Context) = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_bird).setAutoCancel(true)

        private fun post(ctx: Context, id: Int, b: NotificationCompat.Builder) {
            ensureChannel(ctx)
            // A failure to post is swallowed, so the caller carries on without the notification.
            runCatching { notificationManager(ctx).notify(id, b.build()) }
        }

        private fun notificationManager(ctx: Context) =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun ensureChannel(ctx: Context) {
            // Notification channels exist only from API 26 (O); on older versions there is nothing
            // to create.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = notificationManager(ctx)
            if (mgr.getNotificationChannel(CHANNEL_ID) == null)
                mgr.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}

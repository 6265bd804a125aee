/*
 * Tests the app's updater end to end under Robolectric against the HTTP server that AppTest
 * provides as server. Each test sets that server's offer, force and corrupt-download switches as
 * it needs. Launch checks run on a delay, so the tests advance the main looper with idle and then
 * wait for the newest dialog that is showing. The download runs in UpdateService, which the tests
 * build by hand from the intent the app started, and install results are faked by firing the app's
 * own result PendingIntent. The remaining tests call Updater, UpdateTier, UpdateSheet and
 * ChangelogRenderer directly.
 */
package com.raltarex.blackbird.updater

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.updater.UpdateTier.Companion.detect
import com.raltarex.blackbird.updater.UpdateTier.Companion.effective
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.time.Duration

class UpdaterTest : AppTest() {

    /**
     * A getter, so each use looks up the service again. The shadow's size() and allNotifications
     * cover only notifications still posted, which is why tests call cancelAll before checking
     * that nothing new appears.
     */
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Expected word for word in both the sheet's error line and the failure notification after a
     * corrupted download.
     */
    private val integrity = "The download didn't match its integrity fingerprint, so Blackbird deleted it. " +
        "Tap Install update to try again."

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Replaces the active network's capabilities. With on set to false the INTERNET capability is
     * left out, which startDownload reports as not reaching the update server.
     */
    private fun online(on: Boolean) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })

    /**
     * Undoes every server switch the tests change, so each test starts with all releases offered,
     * no forced update and no corrupted download, on a network with internet and with notification
     * permission granted.
     */
    @Before fun offerAllOnline() {
        server.offerAll(); server.forceUpdate = false; server.corruptDownload = null
        online(true); shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
    }

    /**
     * Moves the main looper clock forward by ms and runs whatever falls due. The launch check is
     * due 3000 ms after start, so idle(2900) shows no dialog and a further idle(100) does.
     */
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun sheet(after: Dialog? = null): Dialog {
        // Passing the previous sheet as after makes the wait hold out for a newly shown dialog, so
        // a second launch check isn't satisfied by the old sheet that is still the latest.
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== after && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * fetchIfNewer suspends, so it is run to completion here; it gives null when the server has
     * nothing newer than the installed code.
     */
    private fun fetch() = runBlocking { Updater.fetchIfNewer() }
    private fun runService(): UpdateService {
        // nextStartedService takes the intent off Robolectric's queue, so a later null from it
        // means no further service was asked for.
        val intent = shadowOf(app).nextStartedService
        // Robolectric only records startService calls, so the service is created and given its
        // start command here.
        return Robolectric.buildService(UpdateService::class.java, intent).create().startCommand(0, 1).get()
    }
    /** The service stops itself once its download has ended and been reported. */
    private fun UpdateService.ended() = shadowOf(this).isStoppedBySelf
    private fun sendStatus(status: Int) {
        // The newest install session; last() throws, failing the test, when the app opened none.
        val id = app.packageManager.packageInstaller.allSessions.last().sessionId
        // FLAG_NO_CREATE finds only a PendingIntent the app already made for this session id and
        // action, or gives null, which fails the call. The status rides in as a fill-in extra.
        PendingIntent.getBroadcast(app, id, Intent(app, InstallResultReceiver::class.java)
            .setAction(InstallResultReceiver.ACTION_RESULT), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
        // Runs the broadcast so the receiver has acted before the next assertion.
        idle(0)
    }
    private fun notified(title: String) = nm.allNotifications.firstOrNull { it.x("android.title") == title }
    private fun android.app.Notification.x(key: String) = extras.getCharSequence(key)?.toString()
    /**
     * Child 0 of the scrolled group is a header, e.g. "What's new in 3.1.1". Every later child is
     * one release card.
     */
    private fun content(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup
    private fun cards(a: Activity) = content(a).let { c -> (1 until c.childCount).map { c.getChildAt(it) } }

    // Job 1: the launch check notifies, shows the tier's sheet, Later snoozes, a higher version asks at once.
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    @Test fun launchCheckNotifiesAndShowsTheSheetOfItsTier() {
        // offerOnly(20) withholds codes above 18 except 20, so the newest offer is 3.2.0 (code 20)
        // over the installed 3.1.1 (code 18), a RELEASE step.
        signIn("alice"); server.offerOnly(20)
        start()
        idle(2900); assertNull(ShadowDialog.getLatestDialog())
        idle(100)
        val s = sheet()
        assertEquals(listOf("RELEASE", "Version 3.2.0", "Quieter, smarter notifications"),
            listOf(s.text(R.id.tv_tier), s.text(R.id.tv_version), s.text(R.id.tv_headline)))
        // Code 20's package is 3072 + 20 × 128 = 5632 bytes by the server's releaseBytes, so it
        // reads 5.6 or 5.5 kB depending on the divisor; the regex accepts either.
        assertTrue(s.text(R.id.tv_meta).matches(Regex("3\\.1\\.1 → 3\\.2\\.0 · 5\\.\\d kB")))
        val notes = s.findViewById<View>(R.id.notes_container)
        assertEquals(listOf("Notifications", "Grouped notifications per chat", "Reply straight from the notification",
            "Choose sound and vibration separately", "Chats", "Jump-to-latest button shows how many new messages are waiting",
            "and 2 more — view the full changelog"), notes.texts())
        // The overflow link opens the release notes with highlight set to 20, the offered code.
        notes.byText("and 2 more — view the full changelog")!!.performClick()
        assertEquals(20, next().intent.getIntExtra("highlight", 0))
        val n = notified("Update available")!!
        assertEquals("3.2.0", n.x("android.subText"))

        // Later hides the sheet and snoozes. Restoring 4.0.0 (code 21) still brings a sheet on the
        // next launch, because a code higher than the snoozed one prompts at once.
        s.findViewById<View>(R.id.btn_later).performClick()
        assertFalse(s.isShowing)
        server.offerAll()
        start(); idle(3000)
        val major = sheet(s) as BottomSheetDialog
        assertEquals("MAJOR UPDATE", major.text(R.id.tv_tier))
        // Dragged fully open on a 360×720 dp phone, Install update and Later stay inside the window.
        major.behavior.state = BottomSheetBehavior.STATE_EXPANDED; idle(0)
        for (b in listOf(R.id.btn_install, R.id.btn_later).map { major.findViewById<View>(it)!! }) {
            // The button's window y plus its height must fit inside the decor view.
            val xy = IntArray(2).also(b::getLocationInWindow)
            assertTrue(b.height > 0 && xy[1] + b.height <= major.window!!.decorView.height)
        }
        // A new version code posts again although 3.2.0 was already announced.
        assertEquals("4.0.0", notified("Update available")!!.x("android.subText"))

        // Its tap opens the app, which checks at once and says when nothing is newer.
        server.offerOnly()
        // n is the older 3.2.0 notification. With nothing above 18 offered, the check its tap
        // starts finds the app up to date.
        n.contentIntent.send(); val tapped = next()
        assertTrue(tapped is MainActivity && tapped.intent.getBooleanExtra(MainActivity.EXTRA_SHOW_UPDATE, false))
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_up_to_date) }
    }

    // Job 2: Install downloads with progress, verifies, publishes, hands to the installer once; success clears.
    @Test fun installDownloadsVerifiesAndHandsTheApkToTheInstaller() {
        // With installs allowed, the launcher needs no one-time permission dialog.
        signIn("alice"); shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Two forced failures are recorded first so the end can show that a successful install
        // resets the count.
        Updater.noteForceFailure(); Updater.noteForceFailure()
        start(); idle(3000)
        val s = sheet(); val install = s.findViewById<TextView>(R.id.btn_install)
        val seen = mutableListOf<String>()
        // Records every label, since the progress text has been replaced by Install now when the
        // download ends.
        install.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun onTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun afterTextChanged(e: android.text.Editable?) { seen += e.toString() }
        })
        install.performClick()
        val svc = runService()
        assertEquals(app.getString(R.string.update_downloading),
            shadowOf(svc).lastForegroundNotification.x("android.title"))
        // The server sends packages at 1024 bytes per 50 ms. Code 21's 3072 + 21 × 128 = 5760
        // bytes take six chunks, about 300 ms, long enough for progress labels to appear.
        waitFor { svc.ended() }
        assertTrue(seen.any { it.startsWith("Downloading…") })
        assertEquals("Install now", install.text.toString())
        assertTrue(UpdateState.ready.value!!.file.exists())
        assertNotNull(notified("Update ready"))

        // The installer screen opens by itself after the download, and a later launch must not
        // open it again.
        assertTrue(next() is InstallLauncherActivity)
        assertTrue(app.packageManager.packageInstaller.allSessions.isNotEmpty())
        start()
        assertNull("the installer opens once only", shadowOf(app).nextStartedActivity)
        // Success clears the ready download and the forced-failure count.
        sendStatus(PackageInstaller.STATUS_SUCCESS)
        assertNull(UpdateState.ready.value)
        assertFalse(Updater.forceGaveUp())
    }

    // Job 3: Settings → release notes, newest first, one card per release; offline cache; Retry without one.
    @Test fun releaseNotesFromSettingsWithCacheAndRetry() {
        // offerOnly(19, 20, 21) withholds nothing, so all six releases, codes 16 to 21, are listed
        // newest first.
        signIn("alice"); server.offerOnly(19, 20, 21)
        val main = start()
        main.settingsRow("Release notes")
        val notes = next(); waitFor { cards(notes).size == 6 }
        val tiers = listOf(UpdateTier.MAJOR, UpdateTier.RELEASE, UpdateTier.PATCH, UpdateTier.PATCH, UpdateTier.RELEASE, UpdateTier.MAJOR)
        for ((i, card) in cards(notes).withIndex()) {
            val t = card.texts(); val p = UpdatePalette.of(notes, tiers[i])
            assertEquals(listOf(tiers[i].label, "Version ${listOf("4.0.0", "3.2.0", "3.1.2", "3.1.1", "3.1.0", "3.0.0")[i]}"),
                t.filter { it.startsWith("Version") || it == tiers[i].label })
            // Releases above the installed code 18 show Available, 3.1.1 shows Installed, and
            // older ones carry neither badge.
            assertEquals(listOf("Available", "Available", "Available", "Installed", null, null)[i],
                t.firstOrNull { it == "Available" || it == "Installed" })
            // A card's first child is a band: a flat accent colour for PATCH, and the hero
            // gradient from top to bottom for the other tiers.
            val band = (card as ViewGroup).getChildAt(0).background
            if (tiers[i] == UpdateTier.PATCH) assertEquals(p.accent, (band as ColorDrawable).color)
            else assertEquals(listOf(p.heroTop, p.heroBottom), (band as GradientDrawable).colors!!.toList())
        }
        // Nothing listens on loopback port 1, so the request fails and the screen falls back to
        // the history.json cache from the earlier load.
        Prefs.put("server_url", "http://127.0.0.1:1")
        main.settingsRow("Release notes")
        val offline = next(); waitFor { cards(offline).size == 6 }
        // Without that cache, the failing request leaves only the error message and Retry.
        File(app.filesDir, "history.json").delete()
        main.settingsRow("Release notes")
        val failed = next()
        waitFor { failed.window.decorView.byText(app.getString(R.string.update_retry)) != null }
        assertNotNull(failed.window.decorView.byText("Blackbird couldn't load the release notes. Check your connection and try again."))
        // Removing the override lets Retry reach the server again.
        Prefs.remove("server_url")
        failed.window.decorView.byText(app.getString(R.string.update_retry))!!.performClick()
        waitFor { cards(failed).size == 6 }
    }

    @Test fun launchChecksOnOnboardingAndSnoozeHoldsThemButNotSettings() {
        // Before sign-in the app opens onboarding, where the launch check still shows the sheet.
        start(); next()
        idle(2000)
        sheet().findViewById<View>(R.id.btn_later).performClick()
        val snoozed = ShadowDialog.getLatestDialog()
        signIn("alice")
        val main = start(); idle(3000)
        // The signed-in launch check logs that it is snoozed and shows nothing, so the latest
        // dialog is still the dismissed one.
        waitFor { ShadowLog.getLogsForTag(Updater.TAG).any { "snoozed" in it.msg } }
        assertTrue(ShadowDialog.getLatestDialog() === snoozed)
        // The Settings check ignores the snooze.
        main.settingsRow(app.getString(R.string.update_check))
        assertEquals("Version 4.0.0", sheet(snoozed).text(R.id.tv_version))
    }

    @Test fun shouldPromptForcedHigherCodeAndSnoozeBoundary() {
        // All releases are offered, so m is 4.0.0, code 21.
        val m = fetch()!!
        assertTrue(Updater.shouldPrompt(m))
        // The snooze is stored as an absolute deadline. RELEASE gives 24 × 3,600,000 = 86,400,000
        // ms ahead, checked with 5 s of slack.
        for ((tier, h) in listOf(UpdateTier.PATCH to 72, UpdateTier.RELEASE to 24, UpdateTier.MAJOR to 12)) {
            Updater.snooze(tier, 21)
            val left = Prefs.getLong("update_snooze_until") - System.currentTimeMillis()
            assertTrue(tier.name, left in h * 3_600_000L - 5000..h * 3_600_000L)
        }
        // The last snooze holds code 21, yet a forced manifest or a higher code such as 22 still
        // prompts.
        assertFalse(Updater.shouldPrompt(m))
        assertTrue(Updater.shouldPrompt(m.copy(force = true)))
        assertTrue(Updater.shouldPrompt(m.copy(versionCode = 22)))
        Prefs.put("update_snooze_until", System.currentTimeMillis() + 1000)
        assertFalse(Updater.shouldPrompt(m))
        // A deadline the clock has already reached lets the prompt through; one second ahead still
        // holds.
        Prefs.put("update_snooze_until", System.currentTimeMillis())
        assertTrue(Updater.shouldPrompt(m))
    }

    @Test fun notifyOncePerVersionAndNotWhileNotificationsAreOff() {
        val m = fetch()!!
        // While notifications are off nothing is posted and the version isn't counted as
        // announced, since the same manifest posts once they are enabled.
        nm.setNotificationsEnabled(false)
        Updater.notifyAvailableOnce(app, m)
        assertEquals(0, nm.size())
        nm.setNotificationsEnabled(true)
        Updater.notifyAvailableOnce(app, m)
        assertEquals(1, nm.size())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // After cancelAll, the same code and a lower one (20) post nothing; a higher code, 22,
        // does.
        Updater.notifyAvailableOnce(app, m); Updater.notifyAvailableOnce(app, m.copy(versionCode = 20))
        assertEquals(0, nm.size())
        Updater.notifyAvailableOnce(app, m.copy(versionCode = 22, version = "4.0.1"))
        assertEquals("4.0.1", notified("Update available")!!.x("android.subText"))
    }

    @Test fun postUpdateChangelogOnFirstLaunchEqualAndLower() {
        signIn("alice")
        // With no stored code, nothing is shown and the running code 18 is recorded.
        Prefs.remove("installed_vc")
        assertNull(Updater.consumePostUpdateChangelog())
        assertEquals(18L, Prefs.getLong("installed_vc"))
        start(); assertNull(shadowOf(app).nextStartedActivity)

        // From 3.0.0 (code 16), the start opens the changelog for 3.1.1 and 3.1.0, newest first,
        // and resets the forced-failure count.
        Prefs.put("installed_vc", 16L); Prefs.put("installed_version_name", "3.0.0")
        Updater.noteForceFailure(); Updater.noteForceFailure()
        start()
        val post = next(); waitFor { cards(post).size == 2 }
        assertEquals(listOf("Version 3.1.1", "Version 3.1.0"), cards(post).map { c -> c.texts().first { it.startsWith("Version") } })
        assertEquals("What's new in 3.1.1", content(post).getChildAt(0).texts().first())
        assertFalse(Updater.forceGaveUp())

        // From 3.1.0 (code 17), the start opens no screen and shows a dismissible banner naming
        // 3.1.1.
        Prefs.put("installed_vc", 17L); Prefs.put("installed_version_name", "3.1.0")
        val main = start(); idle(0)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(main.shown(R.id.update_banner))
        assertEquals("Blackbird was updated to 3.1.1. Tap to see what's new.", main.text(R.id.tv_update_banner))
        main.click(R.id.btn_dismiss_banner)
        assertFalse(main.shown(R.id.update_banner))
    }

    @Test fun fetchIfNewerDropsUpToDateAndOldCodesAndForcesBelowMinimum() {
        server.offerOnly()
        assertNull(fetch())
        // Port 0 takes a free port. The queued bodies answer the next fetches in order.
        val mock = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        try {
            Prefs.put("server_url", "http://127.0.0.1:${mock.port}")
            // Code 18 is not newer than the installed 18, so it is dropped even though force is
            // set.
            mock.enqueue(MockResponse.Builder().body("""{"version":"3.1.1","version_code":18,"force":true}""").build())
            assertNull(fetch())
            // min_version_code 19, above the installed 18, forces the update with no force field;
            // a minimum of 18 does not.
            mock.enqueue(MockResponse.Builder().body("""{"version":"3.1.2","version_code":19,"min_version_code":19}""").build())
            assertTrue(fetch()!!.force)
            mock.enqueue(MockResponse.Builder().body("""{"version":"3.1.2","version_code":19,"min_version_code":18}""").build())
            assertFalse(fetch()!!.force)
        } finally { mock.close() }
    }

    @Test fun startDownloadRefusesBadFingerprintOfflineAndLowSpace() {
        val m = fetch()!!
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Each refusal comes back as a message and starts no service: a sha256 that fails the
        // fingerprint check, a size no free space holds, and no internet.
        assertTrue(Updater.startDownload(app, m.copy(sha256 = "abc"))!!.contains("integrity fingerprint"))
        assertTrue(Updater.startDownload(app, m.copy(sizeBytes = Long.MAX_VALUE / 4))!!.contains("free space"))
        online(false)
        assertTrue(Updater.startDownload(app, m)!!.contains("can't reach the update server"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun tierDetectEffectiveAndTheSheetsFallbackHeadline() {
        // A first-number change gives MAJOR, a second-number change gives RELEASE even with a v
        // prefix and a suffix, and a third-number change gives PATCH. A two-part installed name
        // and the name next both give RELEASE.
        assertEquals(listOf(UpdateTier.MAJOR, UpdateTier.RELEASE, UpdateTier.PATCH, UpdateTier.RELEASE, UpdateTier.RELEASE),
            listOf(detect("3.1.1", "4.0.0"), detect("3.1.1", "v3.10.0-beta"), detect("3.1.1", "3.1.2"),
                detect("3.1", "3.1.2"), detect("3.1.1", "next")))
        // A detected MAJOR beats a declared patch, a declared major beats a detected patch, an
        // unknown kind gives RELEASE, and case is ignored.
        assertEquals(listOf(UpdateTier.MAJOR, UpdateTier.MAJOR, UpdateTier.RELEASE, UpdateTier.PATCH),
            listOf(effective("3.1.1", "patch", "4.0.0"), effective("3.1.1", "major", "3.1.2"),
                effective("3.1.1", "beta", "3.1.2"), effective("3.1.1", "PATCH", "3.1.2")))
        start(); val onboard = next() as androidx.appcompat.app.AppCompatActivity
        // A blank title makes the sheet use the PATCH tier's default headline.
        UpdateSheet.show(onboard, fetch()!!.copy(version = "3.1.2", kind = "patch", title = " "))
        assertEquals(listOf("PATCH", "Fixes and refinements."), sheet().let { listOf(it.text(R.id.tv_tier), it.text(R.id.tv_headline)) })
    }

    @Test fun rendererBlocksBoldAndOverflow() {
        val box = LinearLayout(app); val p = UpdatePalette.of(app, UpdateTier.PATCH)
        var opened = 0
        ChangelogRenderer.render(box, "## New\nIntro line\ncontinues\n\n- **Fast** start\n• two\n* three\n\n### Fixed\ntail", p, 2) { opened++ }
        // The paragraph's two lines join with a space and the bullet markers are stripped. Three
        // and tail aren't drawn, and the closing link counts them as 2 more.
        assertEquals(listOf("New", "Intro line continues", "Fast start", "two", "Fixed", "and 2 more — view the full changelog"), box.texts())
        // Child 3 is the Fast start row. Its second child holds the text, where one bold span
        // covers exactly Fast.
        val bold = ((box.getChildAt(3) as ViewGroup).getChildAt(1) as TextView).text as Spanned
        val span = bold.getSpans(0, bold.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD to "Fast", span.style to bold.substring(bold.getSpanStart(span), bold.getSpanEnd(span)))
        box.getChildAt(box.childCount - 1).performClick()
        assertEquals(1, opened)
    }

    // The integrity check; a forced release has no Later until two forced installs have failed.
    @Test fun corruptDownloadFailsIntegrityAndTwoForcedFailuresAllowLater() {
        signIn("alice"); shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // forceUpdate makes code 21 demand itself, so Later is hidden. corruptDownload flips one
        // byte while the published sha256 stays the same, so verification fails.
        server.forceUpdate = true; server.corruptDownload = 21
        start(); idle(3000)
        val s = sheet()
        assertFalse(s.findViewById<View>(R.id.btn_later).isShown)
        repeat(2) {
            s.findViewById<View>(R.id.btn_install).performClick()
            val svc = runService(); waitFor { svc.ended() }
            assertEquals(integrity, s.text(R.id.tv_error))
            assertEquals(integrity, notified(app.getString(R.string.update_failed_title))!!.x("android.text"))
            assertNull(UpdateState.ready.value)
            // The failed package is deleted rather than kept.
            assertFalse(File(app.filesDir, "updates/blackbird-21.apk").exists())
        }
        start(); idle(3000)
        // After two forced failures, Later is offered.
        assertTrue(sheet(s).findViewById<View>(R.id.btn_later).isShown)
    }

    @Test fun installAsksPermissionFirstAndReportsCancelAndFailures() {
        val m = fetch()!!
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // null means the download was accepted and its service started.
        assertNull(Updater.startDownload(app, m))
        val svc = runService(); waitFor { svc.ended() }
        // With the permission withdrawn, the launcher asks before creating any session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val launcher = Robolectric.buildActivity(InstallLauncherActivity::class.java, InstallLauncherActivity.intent(app)).setup().get()
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("One-time permission", shadowOf(ask).title)
        // The positive button opens the unknown-sources settings screen for a result. Granting and
        // returning RESULT_OK lets the launcher open the session.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle(0)
        val settings = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(app.packageManager.packageInstaller.allSessions.isNotEmpty())

        // Clearing first means any Update ready notification found below was posted after the
        // abort.
        idle(0); app.getSystemService(NotificationManager::class.java).cancelAll()
        // An aborted install keeps the download ready and reports no failure.
        sendStatus(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertNotNull(notified("Update ready"))
        assertNull(notified(app.getString(R.string.update_failed_title)))
        // A conflict reports the signing-key message and keeps the download ready.
        sendStatus(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertTrue(UpdateState.failure.value!!.startsWith("This update is signed with a different key"))
        assertNotNull(UpdateState.ready.value)
    }
}

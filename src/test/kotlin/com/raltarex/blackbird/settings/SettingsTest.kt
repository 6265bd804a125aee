/*
 * Checks the settings screens against the test server and the app's stored prefs. Privacy switches
 * must reach the server and survive reopening, and switched-off preferences must silence typing,
 * read receipts, notification previews, sound and grouping. Themes must apply to every screen and
 * fall back on unknown ids, every preset must pass contrast checks, and PreferencesRepo and
 * ThemePresets must keep their rules. Rows are found by their visible text; switchOf climbs from a
 * label to the first ancestor that directly holds a Switch. Contrast is the WCAG ratio of the two
 * relative luminances, each plus 0.05, larger over smaller.
 */
package com.raltarex.blackbird.settings

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.MainActivity
import com.raltarex.blackbird.R
import com.raltarex.blackbird.auth.SessionManager
import com.raltarex.blackbird.chats.ChatActivity
import com.raltarex.blackbird.chats.Peer
import com.raltarex.blackbird.core.ApiClient
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.core.ThemeUtil
import com.raltarex.blackbird.core.WsClient
import com.raltarex.blackbird.themes.ThemeManager
import com.raltarex.blackbird.themes.ThemePreset
import com.raltarex.blackbird.themes.ThemePresets
import com.raltarex.blackbird.updater.UpdatePalette
import java.time.Duration
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {

    private fun openSettings(row: String) { signIn("alice"); start().settingsRow(row) }

    /** The switch on the row whose title is [label]. */
    private fun Activity.switchOf(label: String) =
        generateSequence(window.decorView.byText(label)) { it.parent as? View }
            .firstNotNullOf { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt).firstOrNull { it is Switch } } } as Switch

    private fun color(ctx: android.content.Context, attr: Int) = ThemeUtil.color(ctx, attr)
    private fun contrast(a: Int, b: Int): Double {
        // Sorted so y is the lighter side: white on black gives 1.05 / 0.05 = 21, and equal
        // colours give 1.
        val (x, y) = listOf(UpdatePalette.luminance(a) + 0.05, UpdatePalette.luminance(b) + 0.05).sorted()
        return y / x
    }

    @Test
    fun preferencesAreKeptAndPrivacyReachesTheServer() {
        openSettings("Preferences")
        val prefs = next()
        prefs.clickText("Show me as online")
        prefs.clickText("Enter sends message")
        prefs.clickText("Font size")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        val alice = server.userId("alice")
        // The privacy push runs in the background, so the test waits for the server to see it.
        waitFor { !server.privacy(alice).getBoolean("show_online") }
        assertTrue(server.privacy(alice).getBoolean("show_last_seen"))
        // With show_online off, the server reports alice offline to presence queries.
        assertEquals(false, ApiClient.get("/v1/users/$alice/presence").getBoolean("online"))
        // A fresh screen must read the switches back from storage.
        val again = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        assertFalse(again.switchOf("Show me as online").isChecked)
        assertTrue(again.switchOf("Enter sends message").isChecked)
        assertTrue(again.switchOf("Show last seen").isChecked)
        assertTrue(again.window.decorView.byText("L") != null)
    }

    @Test
    fun switchedOffPreferencesStopTypingReadsPreviewsAndSound() {
        openSettings("Preferences")
        val prefs = next()
        for (row in listOf("Send typing indicator", "Send read receipts (blue ticks)", "Hide notification previews", "Sound", "Group by chat"))
            // Each click flips the row from its default.
            prefs.clickText(row)
        val alice = server.userId("alice")
        val bob = Peer.login("bob").connect()
        // Waits for the app's own socket, so bob's message reaches the notifier.
        waitFor { WsClient.isOpen() }
        bob.send(1, "Psst")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        val n = nm.getNotification(1)
        assertEquals("Tap to open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(0, n.defaults and Notification.DEFAULT_SOUND)
        assertEquals(null, app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId).sound)
        // Hidden previews show "Tap to open"; with sound off, neither the notification defaults
        // nor its channel carry a sound, and with grouping off it has no group.
        assertEquals(null, n.group)
        val before = server.readCursor(1, alice)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("chat_id", 1L)
            .putExtra("peer_user_id", bob.id)).setup().get()
        chat.type(R.id.et_input, "hm")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // idleFor runs the input's delayed main-thread work, and the sleep leaves time for any
        // network call to land before the checks.
        Thread.sleep(300)
        assertEquals(before, server.readCursor(1, alice))
        // With receipts and typing off, opening the chat and typing moves no read cursor and sends
        // bob no typing frame.
        assertTrue(bob.got("typing").isEmpty())
        bob.close()
    }

    @Test
    fun themePickedInSettingsIsAppliedToEveryScreen() {
        openSettings("Theme")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.window!!.decorView.clickText("Old Money")
        assertEquals("old_money", ThemeManager.currentId())
        val other = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        // The pick is stored as "old_money", and a screen started later takes its accent.
        assertEquals(ContextCompat.getColor(app, R.color.oldmoney_acc), ThemeUtil.accent(other))
    }

    @Test
    fun mainFollowsAThemeChangedInTheBackgroundAndUnknownIdsFallBack() {
        signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause().stop()
        ThemeManager.setCurrent("neon")
        // The theme changes while main is stopped; on its return main must take the new accent.
        main.restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ContextCompat.getColor(app, R.color.neon_acc), ThemeUtil.accent(main.get()))
        Prefs.put("theme_id", "retired")
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A stored id with no preset falls back to the default theme, whose accent is pearl's.
        assertEquals(ContextCompat.getColor(app, R.color.pearl_acc), ThemeUtil.accent(fresh))
    }

    @Test
    fun everyPresetIsReadableAndAsLightOrDarkAsItsMode() {
        for (p in ThemePresets.ALL) {
            val ctx = ContextThemeWrapper(app, p.styleRes)
            val bg = color(ctx, android.R.attr.colorBackground)
            // Primary text must reach 4.5:1 against the window background, and the same ratio is
            // required for each bubble pair below.
            assertTrue(p.name, contrast(ThemeUtil.textPrimary(ctx), bg) >= 4.5)
            assertTrue(p.name, contrast(color(ctx, R.attr.dexOnBubbleOut), color(ctx, R.attr.dexBubbleOut)) >= 4.5)
            assertTrue(p.name, contrast(ThemeUtil.textPrimary(ctx), color(ctx, R.attr.dexBubbleIn)) >= 4.5)
            // A LIGHT preset needs a background luminance above 0.5, a dark one at most 0.5.
            assertEquals(p.name, p.mode == ThemePreset.Mode.LIGHT, UpdatePalette.luminance(bg) > 0.5)
            // resolveRefs is false, so data keeps the attribute's resource reference itself for
            // comparing with the preset's wallpaper.
            val wp = TypedValue().also { ctx.theme.resolveAttribute(R.attr.dexWallpaper, it, false) }
            if (p.wallpaper != null) assertEquals(p.name, p.wallpaper, wp.data)
        }
    }

    @Test
    fun preferencesRepoRules() {
        // Defaults: shown online, with sound, and Enter doesn't send.
        assertTrue(PreferencesRepo.showOnline && PreferencesRepo.notifSound && !PreferencesRepo.enterSends)
        assertEquals("M", PreferencesRepo.fontSize)
        PreferencesRepo.enterSends = true
        // The setter stores true as "1".
        assertEquals("1", Prefs.get("pref.enter_sends"))
        Prefs.put("pref.notif_sound", "yes")
        // A stored value other than the one the setter writes, such as "yes", reads as false.
        assertFalse(PreferencesRepo.notifSound)
        val alice = signIn("alice")
        // Each push carries all four values as it finds them: one lands before the next is sent.
        PreferencesRepo.showLastSeen = false
        // Waits for the push to land, so the next push starts from the updated values.
        backgroundCallsDone()
        PreferencesRepo.sendTyping = false
        backgroundCallsDone()
        assertEquals("true false true false", listOf("show_online", "show_last_seen", "send_read_receipts", "send_typing")
            .joinToString(" ") { server.privacy(alice).getBoolean(it).toString() })

        val mock = MockWebServer().apply { start() }
        mock.enqueue(MockResponse.Builder().body("""{"show_online":false,"send_typing":true}""").build())
        Prefs.put("server_url", mock.url("/").toString())
        PreferencesRepo.refreshFromServer()
        // The reply sets two keys, yet show_last_seen, set false above, reads true afterwards.
        waitFor { !PreferencesRepo.showOnline && PreferencesRepo.showLastSeen && PreferencesRepo.sendTyping }
        Thread.sleep(200)
        // After a pause, the mock has seen only the refresh request itself; nothing was sent back.
        assertEquals("the refresh pushes nothing back", 1, mock.requestCount)
        mock.close()
        // Pointing the server URL elsewhere left the signed-in user as it was.
        assertEquals(SessionManager.userId(), alice)
    }

    @Test
    fun themePresetRules() {
        // An unknown id falls back to black_pearl.
        assertEquals("black_pearl", ThemePresets.byId("retired").id)
        val groups = ThemePresets.byCollection()
        assertEquals(listOf(ThemePreset.Collection.AESTHETIC, ThemePreset.Collection.SOLID), groups.map { it.first })
        // The groups come AESTHETIC first, then SOLID, and joined in that order they give ALL
        // unchanged.
        assertEquals(ThemePresets.ALL, groups.flatMap { it.second })
        assertEquals("Voltage", ThemePresets.tagOf(ThemePresets.byId("neon")))
        assertEquals("Dark", ThemePresets.tagOf(ThemePresets.DEFAULT.copy(id = "new")))
        // A known preset has its own tag; a copy under a new id falls back to its mode, "Dark" or
        // "Light".
        assertEquals("Light", ThemePresets.tagOf(ThemePresets.byId("arctic").copy(id = "new")))
    }
}

/*
 * Keeps each setting as a string in Prefs, with booleans encoded as "1" and "0", behind properties
 * whose getters fall back to a per-key default. The four server-backed privacy setters write
 * locally first, then call pushPrivacy, which sends all four current values in one PUT on a
 * background coroutine. refreshFromServer goes the other way and overwrites those four local keys
 * from a GET. Network failures in either direction are dropped without retry.
 */
package com.raltarex.blackbird.settings

import com.raltarex.blackbird.core.ApiClient
import com.raltarex.blackbird.core.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * User-facing preferences.
 *
 * - "Privacy" prefs are also synced with the server (/v1/prefs/privacy).
 * - All other prefs are stored locally through Prefs.
 *
 * Reads return a fallback default if the key is unset.
 */
object PreferencesRepo {

    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the scope and any later launches.
     * The IO dispatcher keeps network calls off the caller's thread. The scope is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // MARK: - low-level helpers
    private fun b(key: String, default: Boolean): Boolean {
        val v = Prefs.get(key)
        // Only an empty string counts as unset: "" gives the default, "1" gives true, and "0" or
        // any other stored text gives false.
        return if (v.isEmpty()) default else v == "1"
    }
    private fun setB(key: String, value: Boolean) = Prefs.put(key, if (value) "1" else "0")

    // MARK: - Privacy (server-backed)
    var showOnline: Boolean
        get() = b("pref.show_online", true)
        set(v) { setB("pref.show_online", v); pushPrivacy() }
    var showLastSeen: Boolean
        get() = b("pref.show_last_seen", true)
        set(v) { setB("pref.show_last_seen", v); pushPrivacy() }
    var sendReadReceipts: Boolean
        get() = b("pref.send_read_receipts", true)
        set(v) { setB("pref.send_read_receipts", v); pushPrivacy() }
    var sendTyping: Boolean
        get() = b("pref.send_typing", true)
        set(v) { setB("pref.send_typing", v); pushPrivacy() }

    // MARK: - Privacy (local)
    var screenshotWarning: Boolean
        get() = b("pref.screenshot_warning", true)
        set(v) = setB("pref.screenshot_warning", v)
    var hideChatPreviews: Boolean
        get() = b("pref.hide_chat_previews", false)
        set(v) = setB("pref.hide_chat_previews", v)

    // MARK: - Chat behaviour
    var enterSends: Boolean
        get() = b("pref.enter_sends", false)
        set(v) = setB("pref.enter_sends", v)

    // MARK: - Media & auto-download
    var autoDlWifi: Boolean
        get() = b("pref.autodl_wifi", true)
        set(v) = setB("pref.autodl_wifi", v)
    var autoDlMobile: Boolean
        get() = b("pref.autodl_mobile", false)
        set(v) = setB("pref.autodl_mobile", v)
    var autoDlRoaming: Boolean
        get() = b("pref.autodl_roaming", false)
        set(v) = setB("pref.autodl_roaming", v)

    var autoSaveGallery: Boolean
        get() = b("pref.autosave_gallery", false)
        set(v) = setB("pref.autosave_gallery", v)

    var confirmDeleteForEveryone: Boolean
        get() = b("pref.confirm_delete_for_everyone", true)
        set(v) = setB("pref.confirm_delete_for_everyone", v)

    var linkPreviews: Boolean
        get() = b("pref.link_previews", true)
        set(v) = setB("pref.link_previews", v)

    var compressBeforeSend: Boolean
        get() = b("pref.compress_before_send", true)
        set(v) = setB("pref.compress_before_send", v)

    // MARK: - Appearance
    var showAvatars: Boolean
        get() = b("pref.show_avatars", true)
        set(v) = setB("pref.show_avatars", v)
    /**
     * Stored as plain text rather than through b(), so an empty stored value reads back as "M".
     */
    var fontSize: String
        get() = Prefs.get("pref.font_size").ifEmpty { "M" }
        set(v) = Prefs.put("pref.font_size", v)

    // MARK: - Notifications
    var notifSound: Boolean
        get() = b("pref.notif_sound", true)
        set(v) = setB("pref.notif_sound", v)
    var notifVibrate: Boolean
        get() = b("pref.notif_vibrate", true)
        set(v) = setB("pref.notif_vibrate", v)
    var notifGroup: Boolean
        get() = b("pref.notif_group", true)
        set(v) = setB("pref.notif_group", v)

    // MARK: - Network
    var sendWhenOnline: Boolean
        get() = b("pref.send_when_online", true)
        set(v) = setB("pref.send_when_online", v)

    // MARK: - API sync
    private fun pushPrivacy() {
        // The four getters are read when the coroutine runs, so the PUT carries whatever is stored
        // then, not only the changed key. Each setter call launches its own request, and these
        // requests can run concurrently.
        scope.launch {
            // Any failure is swallowed. The local value stays changed and the server keeps its old
            // one until a later push succeeds.
            runCatching {
                ApiClient.put("/v1/prefs/privacy", JSONObject()
                    .put("show_online",        showOnline)
                    .put("show_last_seen",     showLastSeen)
                    .put("send_read_receipts", sendReadReceipts)
                    .put("send_typing",        sendTyping)
                )
            }
        }
    }

    /**
     * If the GET fails, runCatching discards the error and the local values stay as they were.
     */
    fun refreshFromServer() {
        scope.launch {
            runCatching {
                val r = ApiClient.get("/v1/prefs/privacy")
                // Writes through setB rather than the property setters, so applying server values
                // does not trigger pushPrivacy and send them back. A missing field becomes true.
                setB("pref.show_online",        r.optBoolean("show_online", true))
                setB("pref.show_last_seen",     r.optBoolean("show_last_seen", true))
                setB("pref.send_read_receipts", r.optBoolean("send_read_receipts", true))
                setB("pref.send_typing",        r.optBoolean("send_typing", true))
            }
        }
    }
}

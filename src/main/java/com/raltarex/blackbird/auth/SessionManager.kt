package com.raltarex.blackbird.auth

import android.util.Base64
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.core.WsClient
import org.json.JSONObject

/** Stored session: token, user id and username kept in [Prefs]. */
object SessionManager {
    fun token(): String = Prefs.get("auth_token")
    fun userId(): Long = Prefs.getLong("user_id")
    fun username(): String = Prefs.get("username")

    fun set(token: String, userId: Long, username: String) {
        Prefs.put("auth_token", token)
        Prefs.put("user_id", userId)
        Prefs.put("username", username)
    }

    fun logout() {
        WsClient.stop()
        Prefs.remove("auth_token"); Prefs.remove("user_id"); Prefs.remove("username")
    }

    /** True when there's no session, its JWT has no readable expiry, or that expiry has passed. */
    fun isExpired(): Boolean {
        val t = token(); if (t.isEmpty()) return true
        // An unreadable expiry counts as expired, never as a session that lasts forever.
        val exp = expiryEpochSeconds(t) ?: return true
        // Millis become seconds, and the session is expired from exp itself on: 1700999 ms gives
        // 1700, which is >= exp 1700.
        return System.currentTimeMillis() / 1000 >= exp
    }

    /** `exp` (epoch seconds) from the JWT payload; null when missing, zero or unreadable. */
    private fun expiryEpochSeconds(jwt: String): Long? {
        val parts = jwt.split('.')
        if (parts.size < 2) return null
        return runCatching {
            // JWT segments are unpadded base64url, hence these flags; decode or JSON errors become
            // null through runCatching.
            val json = JSONObject(
                String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            )
            json.optLong("exp", 0L).takeIf { it != 0L }
        }.getOrNull()
    }
}

/*
 * Keeps the lock password as a salted PBKDF2-HMAC-SHA256 hash, along with its style and lock
 * options, under Prefs string keys. setPin draws a fresh 16-byte salt, derives a 256-bit key and
 * stores salt and hash as Base64. verify derives again with the stored salt and compares the
 * bytes. The boolean options are stored as the strings "1" and "0".
 */
package com.raltarex.blackbird.security

import android.util.Base64

import com.raltarex.blackbird.core.Prefs

import java.security.SecureRandom
import java.security.spec.KeySpec

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Stores the password only as a salted PBKDF2 hash —
 * the plaintext password is never saved.
 */
object PinManager {

    private const val ITER = 100_000
    private const val KEY_LEN_BITS = 256

    /**
     * Enabled means a non-empty hash string is stored, which clear removes.
     */
    fun isEnabled(): Boolean = Prefs.get("pin_hash_b64").isNotEmpty()

    /**
     * With no style stored, the id "pin4" is looked up.
     */
    fun style(): PasswordStyle = PasswordStyle.byId(Prefs.get("pin_style", "pin4"))

    fun setPin(raw: String, style: PasswordStyle) {
        // A new salt is drawn on every call, so setting the same password twice stores different
        // hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = derive(raw.toCharArray(), salt)
        Prefs.put("pin_style", style.id)
        Prefs.put("pin_salt_b64", Base64.encodeToString(salt, Base64.NO_WRAP))
        Prefs.put("pin_hash_b64", Base64.encodeToString(hash, Base64.NO_WRAP))
    }

    fun verify(raw: String): Boolean {
        val h = Prefs.get("pin_hash_b64")
        // With no stored hash, every entry is rejected before any key derivation runs.
        if (h.isEmpty()) return false
        val salt = Base64.decode(Prefs.get("pin_salt_b64"), Base64.NO_WRAP)
        val expected = derive(raw.toCharArray(), salt)
        val actual = Base64.decode(h, Base64.NO_WRAP)
        return constantTimeEquals(expected, actual)
    }

    /**
     * The autoLockMinutes and globalScreenshotBlock keys are not removed here, so they survive
     * clear.
     */
    fun clear() {
        Prefs.remove("pin_style")
        Prefs.remove("pin_salt_b64")
        Prefs.remove("pin_hash_b64")
        Prefs.remove("pin_biometric")
        Prefs.remove("pin_ask_always")
    }

    var biometricEnabled: Boolean
        get() = Prefs.get("pin_biometric") == "1"
        set(v) { Prefs.put("pin_biometric", if (v) "1" else "0") }

    var askAlways: Boolean
        get() = Prefs.get("pin_ask_always") == "1"
        set(v) { Prefs.put("pin_ask_always", if (v) "1" else "0") }

    /**
     * A missing or non-numeric value reads as 1, and writes are clamped to 0..60, so 90 is stored
     * as "60".
     */
    var autoLockMinutes: Int
        get() = Prefs.get("pin_autolock_min", "1").toIntOrNull() ?: 1
        set(v) { Prefs.put("pin_autolock_min", v.coerceIn(0, 60).toString()) }

    /**
     * Global screenshot-block switch; on only when stored as "1".
     */
    var globalScreenshotBlock: Boolean
        get() = Prefs.get("pin_flag_secure") == "1"
        set(v) { Prefs.put("pin_flag_secure", if (v) "1" else "0") }

    private fun derive(pw: CharArray, salt: ByteArray): ByteArray {
        val spec: KeySpec = PBEKeySpec(pw, salt, ITER, KEY_LEN_BITS)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return f.generateSecret(spec).encoded
    }

    // Constant-time compare so attackers can't time-side-channel the password.
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        // Different lengths return early. For equal lengths, the loop ORs each byte's XOR into
        // diff and visits every index without stopping at the first mismatch, so diff stays 0 only
        // if all bytes match.
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}

// Stand-in for Blackbird's self-hosted server: its data, errors and crypto helpers (not the real server).
package stubs.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.WebSocket
import org.json.JSONObject

/** A failure answered as `{error, message, field?}` with [status]. */
class ApiError(val status: Int, val code: String, message: String, val field: String? = null) : Exception(message) {
    fun body(): JSONObject = JSONObject().put("error", code).put("message", message).also { if (field != null) it.put("field", field) }
}

class User(val id: Long, var username: String, var email: String, var phone: String, var passwordHash: String?) {
    var showOnline = true
    var showLastSeen = true
    var sendReadReceipts = true
    var sendTyping = true
    var lastSeen = 0L
    val sockets = LinkedHashSet<WebSocket>()

    fun privacy(): JSONObject = JSONObject()
        .put("show_online", showOnline).put("show_last_seen", showLastSeen)
        .put("send_read_receipts", sendReadReceipts).put("send_typing", sendTyping)

    /** `+` and digits only, as the app hashes its contacts. */
    fun phoneHash(): String? = phone.filter { it.isDigit() || it == '+' }.takeIf { it.isNotEmpty() }?.let { Crypto.sha256Hex(it.toByteArray()) }
}

class Message(val id: Long, val chatId: Long, val from: Long, val text: String, val at: Long, val cid: String) {
    fun json(): JSONObject = JSONObject().put("msg_id", id).put("from", from).put("text", text).put("at", at)
}

class Chat(val id: Long, val a: Long, val b: Long, val createdAt: Long) {
    val messages = ArrayList<Message>()
    /** Read cursor per member: the highest message id that member has read. */
    val readUpTo = HashMap<Long, Long>()

    fun has(userId: Long) = userId == a || userId == b
    fun peerOf(userId: Long) = if (userId == a) b else a
    fun lastActivity() = messages.lastOrNull()?.at ?: createdAt
}

class Release(
    val version: String, val versionCode: Int, val kind: String, val title: String,
    val changelog: String, val publishedAt: Long, val minVersionCode: Int, val bytes: ByteArray,
) {
    val sha256: String = Crypto.sha256Hex(bytes)
}

class Session(val userId: Long, val exp: Long)

class EmailCode(val code: String, val expiresAt: Long)

object Crypto {
    private val random = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))
    fun b64url(bytes: ByteArray): String = b64.encodeToString(bytes)
    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    fun sha256Hex(bytes: ByteArray) = hex(sha256(bytes))

    fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    private const val ROUNDS = 20_000

    /** `pbkdf2$rounds$salt$hash`, salt and hash in hex. */
    fun hashPassword(password: String): String {
        val salt = randomBytes(16)
        return "pbkdf2$$ROUNDS$${hex(salt)}$${hex(pbkdf2(password, salt, ROUNDS))}"
    }

    fun checkPassword(password: String, stored: String): Boolean {
        val parts = stored.split('$')
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val salt = parts[2].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return MessageDigest.isEqual(hex(pbkdf2(password, salt, parts[1].toInt())).toByteArray(), parts[3].toByteArray())
    }

    private fun pbkdf2(password: String, salt: ByteArray, rounds: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, rounds, 256)).encoded

    /** A few KB that are the same for the same release on every start. */
    fun releaseBytes(version: String, versionCode: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write("Blackbird $version ($versionCode): stand-in update package\n".toByteArray())
        val size = 3072 + versionCode * 128
        var block = sha256("blackbird-$versionCode".toByteArray())
        while (out.size() < size) { out.write(block); block = sha256(block) }
        return out.toByteArray().copyOf(size)
    }
}

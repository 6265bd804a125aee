// Stand-in for Blackbird's self-hosted server, for tests and local runs (not the real server).
package stubs.server

import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val seedPath: String = "stubs/seed.json") {

    private val lock = Any()
    private val server = MockWebServer()
    private val startedAt = System.currentTimeMillis()
    private val tokenKey = Crypto.randomBytes(32)

    private val users = LinkedHashMap<Long, User>()
    private val chats = LinkedHashMap<Long, Chat>()
    private val sessions = HashMap<String, Session>()
    private val codes = HashMap<String, EmailCode>()       // "purpose:email" -> code
    private val lastCodes = HashMap<String, String>()      // email -> last code sent
    private val releases = ArrayList<Release>()            // oldest first
    private var nextUserId = 1L
    private var nextChatId = 1L
    private var nextMsgId = 1L
    private var lastAt = 0L

    // ---- switches for tests ----

    /** Lifetime of new tokens; a negative value mints tokens that are already expired. */
    @Volatile var tokenLifetimeSeconds: Long = 30L * 24 * 3600
    /** Releases above this version code are not offered; null offers all. */
    @Volatile var newestOffered: Int? = null
    /** Version codes that are not offered. */
    val withheld: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** When on, the offered release demands itself: min_version_code is its own code and force is true. */
    @Volatile var forceUpdate = false
    /** The version code whose download is served with one byte changed (its sha256 stays as published). */
    @Volatile var corruptDownload: Int? = null

    /** Offers only these releases above 18 (none when empty); releases up to 18 stay offered. */
    fun offerOnly(vararg versionCodes: Int) = synchronized(lock) {
        newestOffered = null
        withheld.clear()
        releases.filter { it.versionCode > 18 && it.versionCode !in versionCodes }.forEach { withheld.add(it.versionCode) }
    }

    fun offerAll() { newestOffered = null; withheld.clear() }

    init { loadSeed(JSONObject(File(seedPath).readText())) }

    // ---- life cycle ----

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    val port: Int get() = server.port
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/v1/ws"

    fun shutdown() = server.close()

    // ---- API for tests in the same JVM ----

    fun lastCode(email: String): String? = synchronized(lock) { lastCodes[email.trim().lowercase()] }

    fun userId(username: String): Long = synchronized(lock) {
        users.values.firstOrNull { it.username == username.trim().lowercase() }?.id ?: error("no user $username")
    }

    /** Forgets every token: later calls and socket upgrades with them get 401 (sockets already open stay open). */
    fun revokeAll() = synchronized(lock) { sessions.clear() }

    fun revoke(userId: Long) = synchronized(lock) { sessions.values.removeIf { it.userId == userId }; Unit }

    /** A session token for this user, as a sign-in would issue. */
    fun issueToken(userId: Long): String = synchronized(lock) { newToken(userId) }

    fun openChat(userA: Long, userB: Long): Long = synchronized(lock) { directChat(userA, userB).id }

    /** Stores and delivers a message as if [fromUserId] had sent it over HTTP. */
    fun sendMessage(fromUserId: Long, chatId: Long, text: String): Long =
        synchronized(lock) { post(fromUserId, chatId, text, java.util.UUID.randomUUID().toString(), null).id }

    fun messages(chatId: Long): List<Message> = synchronized(lock) { chats[chatId]?.messages?.toList() ?: emptyList() }

    fun readCursor(chatId: Long, userId: Long): Long = synchronized(lock) { chats[chatId]?.readUpTo?.get(userId) ?: 0L }

    fun isOnline(userId: Long): Boolean = synchronized(lock) { users[userId]?.sockets?.isNotEmpty() == true }

    fun privacy(userId: Long): JSONObject = synchronized(lock) { user(userId).privacy() }

    /** The same answer as GET /v1/users/me for that user. */
    fun me(userId: Long): JSONObject = synchronized(lock) { meJson(user(userId)) }

    // ---- seed ----

    private fun loadSeed(seed: JSONObject) {
        val us = seed.optJSONArray("users") ?: JSONArray()
        for (i in 0 until us.length()) {
            val o = us.getJSONObject(i)
            val pw = o.optString("password").takeIf { it.isNotEmpty() }
            val u = User(nextUserId++, o.getString("username").lowercase(), o.optString("email").lowercase(),
                o.optString("phone"), pw?.let { Crypto.hashPassword(it) })
            users[u.id] = u
        }
        val cs = seed.optJSONArray("chats") ?: JSONArray()
        for (i in 0 until cs.length()) {
            val o = cs.getJSONObject(i)
            val members = o.getJSONArray("members")
            val a = userId(members.getString(0)); val b = userId(members.getString(1))
            val ms = o.optJSONArray("messages") ?: JSONArray()
            val first = if (ms.length() > 0) ms.getJSONObject(0).optLong("minutes_ago") else 0L
            val chat = Chat(nextChatId++, a, b, startedAt - (first + 1) * 60_000)
            chats[chat.id] = chat
            for (j in 0 until ms.length()) {
                val m = ms.getJSONObject(j)
                val at = maxOf(startedAt - m.optLong("minutes_ago") * 60_000, lastAt + 1).also { lastAt = it }
                chat.messages.add(Message(nextMsgId++, chat.id, userId(m.getString("from")), m.getString("text"), at, "seed-$j"))
            }
            // read_up_to names, per member, how many of the chat's messages (from the start) that member has read.
            val read = o.optJSONObject("read_up_to") ?: JSONObject()
            for (name in read.keys()) {
                val n = read.getInt(name)
                if (n > 0) chat.readUpTo[userId(name)] = chat.messages[minOf(n, chat.messages.size) - 1].id
            }
        }
        val rs = seed.optJSONArray("releases") ?: JSONArray()
        for (i in 0 until rs.length()) {
            val o = rs.getJSONObject(i)
            val vc = o.getInt("version_code")
            val published = when {
                o.has("published_days_ago") -> startedAt - o.getLong("published_days_ago") * 86_400_000
                else -> LocalDate.parse(o.getString("published_at")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            }
            releases.add(Release(o.getString("version"), vc, o.getString("kind"), o.optString("title"),
                o.optString("changelog"), published, o.optInt("min_version_code", 1), Crypto.releaseBytes(o.getString("version"), vc)))
        }
        releases.sortBy { it.versionCode }
    }

    // ---- HTTP ----

    private class Req(val method: String, val path: String, val query: (String) -> String?, val auth: String?, val body: JSONObject)

    private fun handle(rr: RecordedRequest): MockResponse = try {
        val text = rr.body?.utf8().orEmpty()
        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse {
            throw ApiError(400, "invalid", "The request body is not valid JSON.")
        }
        val req = Req(rr.method, rr.url.encodedPath, { rr.url.queryParameter(it) }, rr.headers["Authorization"], body)
        if (req.method == "GET" && req.path == "/v1/ws") upgrade(req)
        else if (req.method == "GET" && req.path.startsWith("/v1/update/apk/")) apk(req.path.substringAfterLast('/'))
        else json(200, synchronized(lock) { route(req) })
    } catch (e: ApiError) {
        json(e.status, e.body())
    } catch (e: Exception) {
        json(500, JSONObject().put("error", "server_error").put("message", "Something went wrong on the server."))
    }

    private fun json(status: Int, body: JSONObject) = MockResponse.Builder().code(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").body(body.toString()).build()

    private val chatPath = Regex("/v1/chats/(\\d+)/(messages|read)")
    private val presencePath = Regex("/v1/users/(\\d+)/presence")

    private fun route(r: Req): JSONObject {
        val p = r.path
        chatPath.matchEntire(p)?.let { m ->
            val me = authed(r); val chat = chatOf(me, m.groupValues[1].toLong())
            return when (r.method + " " + m.groupValues[2]) {
                "GET messages" -> history(chat, r.query("limit"), r.query("before"))
                "POST messages" -> post(me.id, chat.id, r.body.optString("text"), r.body.optString("cid"), null)
                    .let { JSONObject().put("msg_id", it.id).put("at", it.at) }
                "POST read" -> { markRead(me, chat, r.body.optLong("up_to")); JSONObject() }
                "GET read" -> JSONObject().put("up_to", if (user(chat.peerOf(me.id)).sendReadReceipts) chat.readUpTo[chat.peerOf(me.id)] ?: 0L else 0L)
                else -> notFound()
            }
        }
        presencePath.matchEntire(p)?.let { m ->
            if (r.method != "GET") notFound()
            authed(r)
            val u = users[m.groupValues[1].toLong()] ?: throw ApiError(404, "not_found", "There is no such user.")
            return JSONObject().put("online", u.showOnline && u.sockets.isNotEmpty()).put("last_seen", if (u.showLastSeen) u.lastSeen else 0L)
        }
        return when ("${r.method} $p") {
            "POST /v1/auth/signup/email/start" -> {
                val email = email(r.body)
                if (byEmail(email) != null) throw ApiError(409, "account_exists", "An account already uses that email. Sign in instead.", "email")
                sendCode(email, "signup"); JSONObject()
            }
            "POST /v1/auth/signup/email/verify" -> {
                val email = email(r.body)
                val username = username(r.body.optString("username"))
                if (byEmail(email) != null) throw ApiError(409, "account_exists", "An account already uses that email. Sign in instead.", "email")
                useCode(email, "signup", r.body.optString("code"))
                sessionFor(addUser(username, email, null))
            }
            "POST /v1/auth/signup/username" -> {
                val username = username(r.body.optString("username"))
                sessionFor(addUser(username, "", Crypto.hashPassword(password(r.body.optString("password")))))
            }
            "POST /v1/auth/login" -> {
                val u = users.values.firstOrNull { it.username == r.body.optString("username").trim().lowercase() }
                    ?: throw ApiError(400, "bad_credentials", "That username and password don't match.")
                val hash = u.passwordHash
                    ?: throw ApiError(400, "password_not_set", "This account has no password yet.")
                if (!Crypto.checkPassword(r.body.optString("password"), hash))
                    throw ApiError(400, "bad_credentials", "That username and password don't match.")
                sessionFor(u)
            }
            "POST /v1/auth/login/email/start" -> { sendCode(accountEmail(r.body), "login"); JSONObject() }
            "POST /v1/auth/login/email/verify" -> {
                val u = byEmail(accountEmail(r.body))!!
                useCode(u.email, "login", r.body.optString("code"))
                sessionFor(u)
            }
            "POST /v1/auth/password/set" -> {
                authed(r).passwordHash = Crypto.hashPassword(password(r.body.optString("password"))); JSONObject()
            }
            "POST /v1/auth/password/reset/start" -> { sendCode(accountEmail(r.body), "reset"); JSONObject() }
            "POST /v1/auth/password/reset/verify" -> {
                val u = byEmail(accountEmail(r.body))!!
                val hash = Crypto.hashPassword(password(r.body.optString("new_password")))
                useCode(u.email, "reset", r.body.optString("code"))
                u.passwordHash = hash
                sessionFor(u)
            }
            "POST /v1/auth/email/link/start" -> {
                val me = authed(r); val email = email(r.body)
                if (me.email == email) return JSONObject().put("already_linked", true)
                if (byEmail(email) != null) throw ApiError(409, "account_exists", "That email belongs to another account.", "email")
                sendCode(email, "link"); JSONObject().put("already_linked", false)
            }
            "POST /v1/auth/email/link/verify" -> {
                val me = authed(r); val email = email(r.body)
                if (byEmail(email).let { it != null && it != me }) throw ApiError(409, "account_exists", "That email belongs to another account.", "email")
                useCode(email, "link", r.body.optString("code"))
                me.email = email; JSONObject()
            }
            "GET /v1/users/me" -> meJson(authed(r))
            "GET /v1/chats/" -> chatList(authed(r))
            "POST /v1/chats/" -> {
                val me = authed(r)
                val peer = users[r.body.optLong("peer_user_id")] ?: throw ApiError(404, "not_found", "There is no such user.")
                if (peer == me) throw ApiError(400, "invalid", "You can't start a chat with yourself.")
                JSONObject().put("chat_id", directChat(me.id, peer.id).id)
            }
            "POST /v1/contacts/discover" -> discover(authed(r), r.body.optJSONArray("phone_hashes") ?: JSONArray())
            "GET /v1/prefs/privacy" -> authed(r).privacy()
            "PUT /v1/prefs/privacy" -> setPrivacy(authed(r), r.body)
            "GET /v1/discovery" -> JSONObject().put("ws_url", wsUrl)
            "GET /v1/update/manifest" -> manifest(r.query("vc")?.toIntOrNull() ?: 0)
            "GET /v1/update/history" -> JSONObject().put("history", JSONArray(offered().reversed().map { historyJson(it) }))
            else -> notFound()
        }
    }

    private fun notFound(): Nothing = throw ApiError(404, "not_found", "There is nothing here.")

    // ---- accounts ----

    private fun user(id: Long) = users[id] ?: throw ApiError(404, "not_found", "There is no such user.")
    private fun byEmail(email: String) = if (email.isEmpty()) null else users.values.firstOrNull { it.email == email }

    private fun email(body: JSONObject): String {
        val e = body.optString("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) throw ApiError(400, "invalid", "Enter a valid email address.", "email")
        return e
    }

    /** The email of an existing account, or `no_account`. */
    private fun accountEmail(body: JSONObject): String = email(body).also {
        if (byEmail(it) == null) throw ApiError(404, "no_account", "There's no account with that email.", "email")
    }

    private fun username(raw: String): String {
        val u = raw.trim().lowercase()
        if (!Regex("[a-z0-9._-]{3,32}").matches(u))
            throw ApiError(400, "invalid", "Usernames are 3–32 characters: letters, digits, dots, dashes or underscores.", "username")
        if (users.values.any { it.username == u }) throw ApiError(409, "username_taken", "That username is taken.", "username")
        return u
    }

    private fun password(p: String): String {
        if (p.length < 8) throw ApiError(400, "invalid", "Use at least 8 characters.", "password")
        return p
    }

    private fun addUser(username: String, email: String, hash: String?): User =
        User(nextUserId++, username, email, "", hash).also { users[it.id] = it }

    private fun sendCode(email: String, purpose: String) {
        val code = Crypto.sixDigits()
        codes["$purpose:$email"] = EmailCode(code, System.currentTimeMillis() + 10 * 60_000)
        lastCodes[email] = code
        println("code for $email: $code")
    }

    private fun useCode(email: String, purpose: String, code: String) {
        val c = codes["$purpose:$email"]
        if (c == null || c.expiresAt < System.currentTimeMillis() || c.code != code.trim())
            throw ApiError(400, "bad_code", "That code is wrong or has expired.")
        codes.remove("$purpose:$email")
    }

    private fun meJson(u: User) = JSONObject().put("user_id", u.id).put("username", u.username)
        .put("email", u.email).put("has_password", u.passwordHash != null)

    private fun setPrivacy(u: User, b: JSONObject): JSONObject {
        for (k in listOf("show_online", "show_last_seen", "send_read_receipts", "send_typing"))
            if (b.has(k) && b.opt(k) !is Boolean) throw ApiError(400, "invalid", "Privacy settings are true or false.")
        val wasVisible = u.showOnline
        u.showOnline = b.optBoolean("show_online", u.showOnline)
        u.showLastSeen = b.optBoolean("show_last_seen", u.showLastSeen)
        u.sendReadReceipts = b.optBoolean("send_read_receipts", u.sendReadReceipts)
        u.sendTyping = b.optBoolean("send_typing", u.sendTyping)
        // Hiding or showing while connected looks to the others like going offline or online.
        if (wasVisible != u.showOnline && u.sockets.isNotEmpty()) tellPartners(u, presence(u.id, u.showOnline))
        return u.privacy()
    }

    // ---- sessions ----

    private fun newToken(userId: Long): String {
        val now = System.currentTimeMillis() / 1000
        val exp = now + tokenLifetimeSeconds
        val header = Crypto.b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = Crypto.b64url(JSONObject().put("sub", userId.toString()).put("iat", now).put("exp", exp)
            .put("jti", Crypto.hex(Crypto.randomBytes(8))).toString().toByteArray())
        val token = "$header.$payload.${Crypto.b64url(Crypto.hmac(tokenKey, "$header.$payload"))}"
        sessions[token] = Session(userId, exp)
        return token
    }

    private fun sessionFor(u: User) = JSONObject().put("token", newToken(u.id)).put("user_id", u.id).put("username", u.username)

    /** The signed-in user, or 401 for a missing, forged, unknown, revoked or expired token. */
    private fun userOf(token: String?): User {
        val t = token?.trim().orEmpty()
        val parts = t.split('.')
        val s = sessions[t]
        if (parts.size != 3 || s == null || s.exp <= System.currentTimeMillis() / 1000 ||
            !java.security.MessageDigest.isEqual(Crypto.b64url(Crypto.hmac(tokenKey, "${parts[0]}.${parts[1]}")).toByteArray(), parts[2].toByteArray()))
            throw ApiError(401, "unauthorized", "Your session has ended. Please sign in again.")
        return users[s.userId] ?: throw ApiError(401, "unauthorized", "Your session has ended. Please sign in again.")
    }

    private fun authed(r: Req) = userOf(r.auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer "))

    // ---- chats ----

    private fun directChat(a: Long, b: Long): Chat {
        user(a); user(b)
        return chats.values.firstOrNull { it.has(a) && it.has(b) && a != b }
            ?: Chat(nextChatId++, a, b, nextTime()).also { chats[it.id] = it }
    }

    private fun chatOf(me: User, id: Long): Chat =
        chats[id]?.takeIf { it.has(me.id) } ?: throw ApiError(404, "not_found", "There is no such chat.")

    private fun nextTime() = maxOf(System.currentTimeMillis(), lastAt + 1).also { lastAt = it }

    private fun chatList(me: User): JSONObject {
        val list = chats.values.filter { it.has(me.id) }
            .sortedWith(compareByDescending<Chat> { it.lastActivity() }.thenByDescending { it.id })
            .map { c ->
                val peer = user(c.peerOf(me.id)); val last = c.messages.lastOrNull()
                val read = c.readUpTo[me.id] ?: 0L
                JSONObject().put("chat_id", c.id).put("kind", "direct").put("peer_user_id", peer.id)
                    .put("peer_display", peer.username).put("last_text", last?.text ?: "")
                    .put("last_at", last?.at ?: 0L).put("last_from_me", last?.from == me.id)
                    .put("unread", c.messages.count { it.from == peer.id && it.id > read })
                    .put("peer_online", peer.showOnline && peer.sockets.isNotEmpty())
            }
        return JSONObject().put("chats", JSONArray(list))
    }

    private fun history(c: Chat, limitRaw: String?, beforeRaw: String?): JSONObject {
        val limit = (limitRaw?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val before = beforeRaw?.toLongOrNull() ?: Long.MAX_VALUE
        val page = c.messages.asReversed().asSequence().filter { it.id < before }.take(limit).map { it.json() }.toList()
        return JSONObject().put("messages", JSONArray(page))
    }

    /** Stores a message and sends it to every socket of both members; [origin] is the socket it came in on. */
    private fun post(from: Long, chatId: Long, rawText: String, cid: String, origin: WebSocket?): Message {
        val chat = chatOf(user(from), chatId)
        val text = rawText.trim()
        if (text.isEmpty()) throw ApiError(400, "invalid", "A message needs some text.")
        if (text.length > 4000) throw ApiError(400, "invalid", "That message is too long.")
        // The same cid from the same sender is the same message sent twice.
        chat.messages.firstOrNull { cid.isNotEmpty() && it.cid == cid && it.from == from }?.let { old ->
            origin?.send(JSONObject().put("t", "ack").put("cid", cid).put("m", old.id).put("a", old.at).toString())
            return old
        }
        val m = Message(nextMsgId++, chat.id, from, text, nextTime(), cid)
        chat.messages.add(m)
        val env = JSONObject().put("t", "msg").put("c", chat.id).put("f", from).put("m", m.id).put("a", m.at)
            .put("cid", cid).put("b", JSONObject().put("text", text)).toString()
        // The sender's own echo goes out before the ack: the app skips an echo while the send is pending.
        user(from).sockets.forEach { it.send(env) }
        origin?.send(JSONObject().put("t", "ack").put("cid", cid).put("m", m.id).put("a", m.at).toString())
        val reached = user(chat.peerOf(from)).sockets.map { it.send(env) }.any { it }
        if (reached) user(from).sockets.forEach {
            it.send(JSONObject().put("t", "delivered").put("c", chat.id).put("up_to", m.id).toString())
        }
        return m
    }

    private fun markRead(me: User, chat: Chat, upTo: Long) {
        val newest = chat.messages.lastOrNull()?.id ?: 0L
        val target = minOf(upTo, newest)
        if (target <= (chat.readUpTo[me.id] ?: 0L)) return
        chat.readUpTo[me.id] = target
        if (me.sendReadReceipts) user(chat.peerOf(me.id)).sockets.forEach {
            it.send(JSONObject().put("t", "read").put("c", chat.id).put("up_to", target).toString())
        }
    }

    private fun discover(me: User, hashes: JSONArray): JSONObject {
        val wanted = (0 until hashes.length()).map { hashes.optString(it).lowercase() }.toSet()
        val matches = users.values.filter { it != me }.mapNotNull { u ->
            u.phoneHash()?.takeIf { it in wanted }?.let { JSONObject().put("phone_hash", it).put("user_id", u.id).put("username", u.username) }
        }
        return JSONObject().put("matches", JSONArray(matches))
    }

    // ---- WebSocket ----

    private fun upgrade(r: Req): MockResponse {
        val me = synchronized(lock) { userOf(r.query("token")) }
        return MockResponse.Builder().webSocketUpgrade(Socket(me.id)).build()
    }

    private fun presence(userId: Long, online: Boolean) =
        JSONObject().put("t", "presence").put("f", userId).put("b", JSONObject().put("online", online)).toString()

    /** Sends [env] to every socket of every user who shares a chat with [u]. */
    private fun tellPartners(u: User, env: String) {
        chats.values.filter { it.has(u.id) }.map { it.peerOf(u.id) }.toSet()
            .forEach { id -> users[id]?.sockets?.forEach { it.send(env) } }
    }

    private inner class Socket(val userId: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            val u = users[userId] ?: return@synchronized
            u.sockets.add(webSocket)
            if (u.sockets.size == 1 && u.showOnline) tellPartners(u, presence(u.id, true))
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val env = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
            val chatId = env.optLong("c")
            try {
                when (env.optString("t")) {
                    "msg" -> post(userId, chatId, env.optJSONObject("b")?.optString("text").orEmpty(), env.optString("cid"), webSocket)
                    "typing" -> {
                        val chat = chatOf(user(userId), chatId)
                        if (user(userId).sendTyping) user(chat.peerOf(userId)).sockets.forEach {
                            it.send(JSONObject().put("t", "typing").put("c", chatId).put("f", userId).toString())
                        }
                    }
                }
            } catch (e: ApiError) {
                webSocket.send(e.body().put("t", "error").put("cid", env.optString("cid")).toString())
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(lock) {
            val u = users[userId] ?: return@synchronized
            if (!u.sockets.remove(webSocket) || u.sockets.isNotEmpty()) return@synchronized
            u.lastSeen = System.currentTimeMillis()
            if (u.showOnline) tellPartners(u, presence(u.id, false))
        }
    }

    // ---- updates ----

    private fun offered(): List<Release> = releases.filter { r ->
        r.versionCode !in withheld && newestOffered.let { it == null || r.versionCode <= it }
    }

    private fun manifest(vc: Int): JSONObject {
        val r = offered().lastOrNull { it.versionCode > vc } ?: return JSONObject().put("up_to_date", true)
        return JSONObject().put("version", r.version).put("version_code", r.versionCode).put("title", r.title)
            .put("kind", r.kind).put("apk_url", "$baseUrl/v1/update/apk/${r.versionCode}")
            .put("sha256", r.sha256).put("size_bytes", r.bytes.size.toLong()).put("changelog", r.changelog)
            .put("min_version_code", if (forceUpdate) r.versionCode else r.minVersionCode).put("force", forceUpdate)
    }

    private fun historyJson(r: Release) = JSONObject().put("version", r.version).put("version_code", r.versionCode)
        .put("kind", r.kind).put("title", r.title).put("changelog", r.changelog).put("published_at", r.publishedAt)

    private fun apk(name: String): MockResponse {
        val r = synchronized(lock) { releases.firstOrNull { it.versionCode.toString() == name } } ?: notFound()
        val bytes = r.bytes.copyOf()
        if (corruptDownload == r.versionCode) bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 0x5a).toByte()
        // Served at a modest pace, as a real download is, so its progress can be seen.
        return MockResponse.Builder().code(200).setHeader("Content-Type", "application/vnd.android.package-archive")
            .body(Buffer().write(bytes)).throttleBody(1024, 50, TimeUnit.MILLISECONDS).build()
    }
}

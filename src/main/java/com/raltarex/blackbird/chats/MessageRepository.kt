package com.raltarex.blackbird.chats

import com.raltarex.blackbird.core.ApiClient
import com.raltarex.blackbird.core.WsClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Direct messages over /v1 REST. Send prefers the WebSocket, else HTTP.
 */
object MessageRepository {

    // GET /v1/chats/
    // response: { "chats": [ { "chat_id", "kind", "peer_user_id", "peer_display",
    //   "last_text", "last_at", "last_from_me", "unread", "peer_online" } ] }
    suspend fun listChats(): List<ChatSummary> = withContext(Dispatchers.IO) {
        // Only chat_id and peer_user_id are required. A missing "chats" array or either id throws.
        val arr = ApiClient.get("/v1/chats/").getJSONArray("chats")
        buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    ChatSummary(
                        chatId = o.getLong("chat_id"),
                        peerUserId = o.getLong("peer_user_id"),
                        peerDisplay = o.optString("peer_display", ""),
                        kind = o.optString("kind", "direct"),
                        lastText = o.optString("last_text", ""),
                        lastAt = o.optLong("last_at", 0),
                        lastFromMe = o.optBoolean("last_from_me", false),
                        unread = o.optInt("unread", 0),
                        peerOnline = o.optBoolean("peer_online", false),
                    )
                )
            }
        }
    }

    // POST /v1/chats/  body: { "peer_user_id": N }
    // response: { "chat_id": N }
    suspend fun openDirect(peerUserId: Long): Long = withContext(Dispatchers.IO) {
        val r = ApiClient.post("/v1/chats/", JSONObject().put("peer_user_id", peerUserId))
        r.getLong("chat_id")
    }

    // before == null -> latest page; before > 0 pages back from that message.
    // response: { "messages": [ { "msg_id", "from", "text", "at" } ] }, reversed before returning.
    suspend fun history(chatId: Long, limit: Int = 50, before: Long? = null): List<Message> =
        withContext(Dispatchers.IO) {
            val url = buildString {
                append("/v1/chats/"); append(chatId); append("/messages?limit="); append(limit)
                // A before of 0 or less is dropped, so it returns the latest page just like null.
                if (before != null && before > 0) append("&before=").append(before)
            }
            val arr = ApiClient.get(url).getJSONArray("messages")
            // The list is reversed after parsing, e.g. ids [3, 2, 1] come back as [1, 2, 3]. One
            // entry missing msg_id, from, text or at throws and fails the whole page.
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        Message(
                            id = o.getLong("msg_id"),
                            chatId = chatId,
                            from = o.getLong("from"),
                            text = o.getString("text"),
                            atMs = o.getLong("at"),
                            state = Message.State.SENT,
                        )
                    )
                }
            }.reversed()
        }

    /**
     * Send a message. Prefer the WebSocket envelope:
     *   { "t":"msg", "c": <chatId>, "cid": "<uuid>", "b": { "text": "..." } }
     * Fall back to HTTP POST /v1/chats/{chatId}/messages body:
     *   { "text": "...", "cid": "<uuid>" } -> { "msg_id": N, "at": T }
     * Returns the server ids when known (HTTP path); the WS path leaves them unset.
     */
    suspend fun send(chatId: Long, text: String, cid: String = UUID.randomUUID().toString()): SendOutcome =
        withContext(Dispatchers.IO) {
            val envelope = JSONObject()
                .put("t", "msg")
                .put("c", chatId)
                .put("cid", cid)
                .put("b", JSONObject().put("text", text))
            // When the socket accepts the envelope, HTTP is never tried, so one send goes out over
            // exactly one path. The same cid is used on either path.
            if (WsClient.send(envelope)) {
                // Accepted by the socket; no server ids are known yet.
                return@withContext SendOutcome(cid, queued = true)
            }
            // Any HTTP failure becomes queued = false rather than an exception, so callers must
            // check the flag.
            val r = runCatching {
                ApiClient.post(
                    "/v1/chats/$chatId/messages",
                    JSONObject().put("text", text).put("cid", cid),
                )
            }.getOrNull() ?: return@withContext SendOutcome(cid, queued = false)
            SendOutcome(
                cid = cid,
                queued = true,
                msgId = r.optLong("msg_id").takeIf { it > 0 },
                atMs = r.optLong("at").takeIf { it > 0 },
            )
        }

    // POST /v1/chats/{chat_id}/read  body: { "up_to": msgId }
    suspend fun markRead(chatId: Long, upTo: Long): Result<JSONObject> = withContext(Dispatchers.IO) {
        // Failures come back inside the Result instead of being thrown.
        runCatching { ApiClient.post("/v1/chats/$chatId/read", JSONObject().put("up_to", upTo)) }
    }

    // GET /v1/chats/{chat_id}/read -> { "up_to": N }; 0 when missing or on failure
    suspend fun peerReadUpTo(chatId: Long): Long = withContext(Dispatchers.IO) {
        // 0 stands for both "nothing read" and "lookup failed". Callers cannot tell them apart.
        runCatching { ApiClient.get("/v1/chats/$chatId/read").optLong("up_to", 0) }.getOrDefault(0)
    }

    // GET /v1/users/{user_id}/presence -> { "online": Bool, "last_seen": T }
    suspend fun presenceOf(userId: Long): Pair<Boolean, Long> = withContext(Dispatchers.IO) {
        // Unlike peerReadUpTo, a failed request throws here. Missing fields default to offline and
        // 0.
        val r = ApiClient.get("/v1/users/$userId/presence")
        r.optBoolean("online", false) to r.optLong("last_seen", 0)
    }
}

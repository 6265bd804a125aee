package com.raltarex.blackbird.chats

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.R
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The rows of a list that are laid out, in order (not the old views of running animations). */
fun RecyclerView.views(): List<View> = (0 until adapter!!.itemCount).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }

/** The laid-out rows of a message list, as [describe] gives them. */
fun RecyclerView.rows(): List<String> = views().map(::describe)

/** The laid-out messages, without the day headers that fall between them (which depend on the time of day). */
fun RecyclerView.messages(): List<String> = rows().filterNot { it.startsWith("[") }

/** A message row as "[day]", "text in" for the peer's bubble, or "text STATE" for ours, read off its tick. */
fun describe(v: View): String {
    v.findViewById<TextView>(R.id.tv_day)?.let { return "[${it.text}]" }
    val text = v.findViewById<TextView>(R.id.tv_text).text
    val tick = v.findViewById<ImageView>(R.id.iv_state) ?: return "$text in"
    return "$text " + when (shadowOf(tick.drawable).createdFromResId) {
        R.drawable.ic_clock -> "SENDING"
        R.drawable.ic_tick_single -> "SENT"
        R.drawable.ic_bang -> "FAILED"
        else -> if (tick.colorFilter == null) "DELIVERED" else "READ"
    }
}

/** The other user, played by the test through the server's HTTP and WebSocket API. */
class Peer private constructor(session: JSONObject) {
    val id = session.getLong("user_id")
    val token: String = session.getString("token")
    val got = CopyOnWriteArrayList<JSONObject>()
    private var ws: WebSocket? = null

    private fun call(method: String, path: String, body: JSONObject) = Companion.call(method, path, body, token)

    fun chatWith(userId: Long) = call("POST", "/v1/chats/", JSONObject().put("peer_user_id", userId)).getLong("chat_id")
    fun post(chat: Long, text: String) =
        call("POST", "/v1/chats/$chat/messages", JSONObject().put("text", text).put("cid", UUID.randomUUID().toString()))
    fun read(chat: Long, upTo: Long) = call("POST", "/v1/chats/$chat/read", JSONObject().put("up_to", upTo))

    /** Opens the peer's socket and waits until the server counts the peer online. */
    fun connect(): Peer {
        ws = http.newWebSocket(Request.Builder().url("${AppTest.server.wsUrl}?token=$token").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        })
        repeat(1000) { if (AppTest.server.isOnline(id)) return this; Thread.sleep(5) }
        error("peer socket did not open")
    }

    fun send(chat: Long, text: String) = frame(JSONObject().put("t", "msg").put("c", chat)
        .put("cid", UUID.randomUUID().toString()).put("b", JSONObject().put("text", text)))
    fun typing(chat: Long) = frame(JSONObject().put("t", "typing").put("c", chat))
    private fun frame(env: JSONObject) = check(ws!!.send(env.toString()))

    /** Closes the socket and waits until the server has counted the peer offline. */
    fun close() {
        ws?.close(1000, null); ws = null
        repeat(1000) { if (!AppTest.server.isOnline(id)) return; Thread.sleep(5) }
    }

    fun got(t: String) = got.filter { it.optString("t") == t }

    companion object {
        private val http = OkHttpClient()

        private fun account(name: String) = JSONObject().put("username", name).put("password", "$name-secret")
        fun login(name: String) = Peer(call("POST", "/v1/auth/login", account(name)))
        fun signup(name: String) = Peer(call("POST", "/v1/auth/signup/username", account(name)))

        private fun call(method: String, path: String, body: JSONObject?, token: String? = null): JSONObject {
            val req = Request.Builder().url(AppTest.server.baseUrl + path)
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            if (token != null) req.header("Authorization", "Bearer $token")
            http.newCall(req.build()).execute().use { r ->
                val json = JSONObject(r.body.string())
                check(r.isSuccessful) { "$method $path: ${r.code} $json" }
                return json
            }
        }
    }
}

package com.raltarex.blackbird.core

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

/**
 * Long-lived authenticated WebSocket. Singleton — only one connection
 * per device, multiple logical clients route through it.
 *
 * Behaviour:
 *  - connects on `start()` if a token is stored
 *  - exponential-backoff reconnect (1s, 2s, 4s, ..., 60s) up to 60s
 *  - respond to server pings with the library's automatic pong (OkHttp default)
 *  - 25s client-side ping interval as keep-alive
 *  - emits State changes through [state] StateFlow
 *  - dispatches every parsed envelope to [listeners]
 *  - reconnects after failures and after any close code other than 1000
 *  - exposes [send] for outgoing envelopes (returns false if not connected)
 */
object WsClient {

	enum class ConnState { CLOSED, CONNECTING, OPEN }

	/**
	 * Callbacks run while holding the listeners lock; default bodies let implementers override
	 * only what they need.
	 */
	interface Listener {
		/** Called on the OkHttp dispatcher thread. UI callers must post to main. */
		fun onEnvelope(env: JSONObject) {}
		fun onOpen() {}
		fun onClosed() {}
	}

	/**
	 * OkHttp fails the socket when a ping gets no pong. A zero read timeout disables it so quiet
	 * periods don't drop the connection.
	 */
	private val client: OkHttpClient = OkHttpClient.Builder()
		.pingInterval(25, TimeUnit.SECONDS)
		.readTimeout(0, TimeUnit.MILLISECONDS) // WS doesn't have a meaningful read timeout
		.build()

	private val ws = AtomicReference<WebSocket?>(null)
	/** The listener of the socket opened last: a close or failure of an older socket leaves the state alone. */
	@Volatile private var current: WebSocketListener? = null
	private val _state = MutableStateFlow(ConnState.CLOSED)
	val state: StateFlow<ConnState> = _state.asStateFlow()

	private val listeners = mutableListOf<Listener>()
	fun addListener(l: Listener) { synchronized(listeners) { listeners.add(l) } }
	fun removeListener(l: Listener) { synchronized(listeners) { listeners.remove(l) } }

	/**
	 * Intent, not state: stop() clears it so late failures or closes never reconnect.
	 */
	@Volatile private var wantConnected = false
	private var backoffMs = 1_000L
	private val reconnectScheduled = AtomicBoolean(false)

	fun start() {
		if (Prefs.get("auth_token").isEmpty()) return
		wantConnected = true
		// Only connect from CLOSED, so repeated start() calls never open a second socket.
		if (_state.value == ConnState.OPEN || _state.value == ConnState.CONNECTING) return
		connect()
	}

	private fun connect() {
		val token = Prefs.get("auth_token")
		if (token.isEmpty()) {
			_state.value = ConnState.CLOSED
			return
		}
		_state.value = ConnState.CONNECTING
		val url = "${DiscoveryClient.wsUrl}?token=$token"
		val req = Request.Builder().url(url).build()

		val socket = client.newWebSocket(req, object : WebSocketListener() {
			override fun onOpen(webSocket: WebSocket, response: Response) {
				// Reset only after a successful open, so repeated failures keep doubling the
				// delay.
				backoffMs = 1_000L
				_state.value = ConnState.OPEN
				synchronized(listeners) { listeners.forEach { it.onOpen() } }
			}

			override fun onMessage(webSocket: WebSocket, text: String) {
				// Text that is not a JSON object is dropped without notifying listeners.
				val env = runCatching { JSONObject(text) }.getOrNull() ?: return
				synchronized(listeners) { listeners.forEach { it.onEnvelope(env) } }
			}

			override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
				// binary not used
			}

			override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
				if (current !== this) return
				_state.value = ConnState.CLOSED
				synchronized(listeners) { listeners.forEach { it.onClosed() } }
				scheduleReconnect()
			}

			override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
				if (current !== this) return
				_state.value = ConnState.CLOSED
				synchronized(listeners) { listeners.forEach { it.onClosed() } }
				// 1000 = normal close, no reconnect
				if (code != 1000) {
					scheduleReconnect()
				}
			}
		}.also { current = it })
		ws.set(socket)
	}

	private fun scheduleReconnect() {
		if (!wantConnected) return
		// One pending reconnect at most, even if failure and close both fire.
		if (!reconnectScheduled.compareAndSet(false, true)) return
		val delay = backoffMs
		// Delays run 1s, 2s, 4s, 8s, 16s, 32s, then 64s capped to 60s onward.
		backoffMs = (backoffMs * 2).coerceAtMost(60_000L)
		Thread {
			Thread.sleep(delay)
			reconnectScheduled.set(false)
			// Re-checked after sleeping, since stop(), logout or another connect may have happened
			// meanwhile.
			if (wantConnected && Prefs.get("auth_token").isNotEmpty()
				&& _state.value == ConnState.CLOSED) connect()
		}.start()
	}

	fun send(env: JSONObject): Boolean {
		val s = ws.get() ?: return false
		// The socket reference survives failures, so state is the real gate.
		if (_state.value != ConnState.OPEN) return false
		return s.send(env.toString())
	}

	fun stop() {
		wantConnected = false
		// Close code 1000 makes onClosed skip reconnecting.
		ws.getAndSet(null)?.close(1000, "logout")
		_state.value = ConnState.CLOSED
	}

	fun isOpen(): Boolean = _state.value == ConnState.OPEN
}

package com.raltarex.blackbird.core

/**
 * Where the server lives. The HTTP address is a setting: Prefs "server_url", else the host's
 * system property "blackbird.server", else the local server on this machine. The WebSocket
 * address comes from the server's discovery answer, else it is derived from the HTTP address.
 */
object DiscoveryClient {
	private const val DEFAULT_SERVER = "http://127.0.0.1:8080"

	val serverUrl: String
		get() = Prefs.get("server_url", System.getProperty("blackbird.server") ?: DEFAULT_SERVER).trimEnd('/')

	val wsUrl: String
		get() = Prefs.get("ws_url").ifEmpty { serverUrl.replaceFirst("http", "ws") + "/v1/ws" }

	/** GET /v1/discovery → { "ws_url" }, stored for [wsUrl]. Blocking; throws on failure. */
	fun refresh() {
		val url = ApiClient.get("/v1/discovery").optString("ws_url")
		if (url.isNotEmpty()) Prefs.put("ws_url", url)
	}
}

package com.raltarex.blackbird.core

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Blocking JSON calls to the server (callers wrap them in Dispatchers.IO). A status of 400 or
 * more throws [ApiException]; a 401 to a request sent with the stored token trips [SessionExpiry]
 * first.
 */
object ApiClient {

	class ApiException(val status: Int, val code: String?, message: String, val field: String?) :
		Exception(message)

	private val client = OkHttpClient.Builder()
		.connectTimeout(10, TimeUnit.SECONDS)
		.readTimeout(20, TimeUnit.SECONDS)
		.build()
	private val JSON = "application/json; charset=utf-8".toMediaType()

	fun get(path: String): JSONObject = call(path, "GET", null)
	fun post(path: String, body: JSONObject): JSONObject = call(path, "POST", body.toString().toRequestBody(JSON))
	fun put(path: String, body: JSONObject): JSONObject = call(path, "PUT", body.toString().toRequestBody(JSON))

	private fun call(path: String, method: String, body: RequestBody?): JSONObject {
		val req = Request.Builder().url(DiscoveryClient.serverUrl + path).method(method, body)
		val token = Prefs.get("auth_token")
		if (token.isNotEmpty()) req.header("Authorization", "Bearer $token")
		client.newCall(req.build()).execute().use { resp ->
			val text = resp.body.string()
			val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
			if (resp.code >= 400) {
				// Only a request that carried a token can find the session gone.
				if (resp.code == 401 && token.isNotEmpty()) SessionExpiry.trigger()
				throw ApiException(
					resp.code,
					json.optString("error").ifEmpty { null },
					json.optString("message").ifEmpty { "The server answered ${resp.code}." },
					json.optString("field").ifEmpty { null },
				)
			}
			return json
		}
	}
}

package com.raltarex.blackbird.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Broadcasts a one-shot signal when the stored session no longer works.
 *
 * Whoever consumes it should call `consume()` after acting.
 *
 * Triggering also clears stored credentials and stops any live WS — but does NOT
 * navigate; that's the consumer's job.
 */
object SessionExpiry {
	/**
	 * StateFlow keeps only the latest value, so a consumer that subscribes after trigger() still
	 * sees true until consume() resets it.
	 */
	private val _expired = MutableStateFlow(false)
	val expired: StateFlow<Boolean> = _expired

	/**
	 * Tripped from networking + WS layers. If no token is stored (already logged
	 * out), the call is a no-op.
	 */
	fun trigger() {
		// Already-logged-out guard: a token-less client never wants this signal.
		if (Prefs.get("auth_token").isEmpty()) return
		// Stopping first clears the socket's reconnect intent, so a reconnect timer firing later
		// cannot reopen it.
		WsClient.stop()
		Prefs.remove("auth_token")
		Prefs.remove("user_id")
		Prefs.remove("username")
		// Set last, so anyone seeing true finds credentials already removed.
		_expired.value = true
	}

	/** Consumer acknowledged; reset. */
	fun consume() {
		_expired.value = false
	}
}

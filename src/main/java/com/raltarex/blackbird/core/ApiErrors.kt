package com.raltarex.blackbird.core

import java.io.IOException

/** Reads the failures of [ApiClient] calls for the screens. */
object ApiErrors {

	enum class Field { EMAIL, USERNAME, PASSWORD }

	fun codeOf(t: Throwable): String? = (t as? ApiClient.ApiException)?.code

	/** No answer at all: the server couldn't be reached or the connection broke. */
	fun isConnectivity(t: Throwable): Boolean = t is IOException

	fun friendlyMessage(t: Throwable): String = when {
		t is ApiClient.ApiException -> t.message ?: "Something went wrong."
		isConnectivity(t) -> "Can't reach the server. Check your connection and try again."
		else -> t.message ?: "Something went wrong."
	}

	fun fieldFor(t: Throwable): Field? = when ((t as? ApiClient.ApiException)?.field) {
		"email" -> Field.EMAIL
		"username" -> Field.USERNAME
		"password" -> Field.PASSWORD
		else -> null
	}
}

/*
 * Wraps each authentication endpoint as a suspend function that builds a JSON body and posts it
 * through ApiClient on the IO dispatcher. The blocking network call therefore stays off the
 * caller's thread. The start calls only ask the server for a code and return its reply. The
 * matching verify call, login or username signup then passes the reply through adopt, which checks
 * it before storing the session.
 */
package com.raltarex.blackbird.auth

import com.raltarex.blackbird.core.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * All authentication calls into the API. Each method that completes a sign-in adopts the
 * returned `{token, user_id, username}` into the [SessionManager] so an active
 * session starts immediately.
 */
object AuthRepository {

    // ----- signup -----
    suspend fun startEmailSignup(email: String) = withContext(Dispatchers.IO) {
        ApiClient.post("/v1/auth/signup/email/start", JSONObject().put("email", normalize(email)))
    }

    suspend fun verifyEmailSignup(email: String, code: String, username: String): JSONObject =
        withContext(Dispatchers.IO) {
            val res = ApiClient.post("/v1/auth/signup/email/verify",
                JSONObject()
                    .put("email", normalize(email))
                    .put("code", code.trim())
                    .put("username", normalize(username)))
            adopt(res)
        }

    suspend fun signupUsername(username: String, password: String): JSONObject =
        withContext(Dispatchers.IO) {
            val res = ApiClient.post("/v1/auth/signup/username",
                JSONObject().put("username", normalize(username)).put("password", password))
            adopt(res)
        }

    // ----- login -----
    suspend fun login(username: String, password: String): JSONObject =
        withContext(Dispatchers.IO) {
            val res = ApiClient.post("/v1/auth/login",
                JSONObject().put("username", normalize(username)).put("password", password))
            adopt(res)
        }

    suspend fun startEmailLogin(email: String) = withContext(Dispatchers.IO) {
        ApiClient.post("/v1/auth/login/email/start", JSONObject().put("email", normalize(email)))
    }

    suspend fun verifyEmailLogin(email: String, code: String): JSONObject =
        withContext(Dispatchers.IO) {
            val res = ApiClient.post("/v1/auth/login/email/verify",
                JSONObject().put("email", normalize(email)).put("code", code.trim()))
            adopt(res)
        }

    // ----- password -----
    suspend fun setPassword(password: String) = withContext(Dispatchers.IO) {
        // This result is returned without adopt, so the current session is left unchanged.
        ApiClient.post("/v1/auth/password/set", JSONObject().put("password", password))
    }

    suspend fun startPasswordReset(email: String) = withContext(Dispatchers.IO) {
        ApiClient.post("/v1/auth/password/reset/start", JSONObject().put("email", normalize(email)))
    }

    suspend fun verifyPasswordReset(email: String, code: String, newPassword: String): JSONObject =
        withContext(Dispatchers.IO) {
            val res = ApiClient.post("/v1/auth/password/reset/verify",
                JSONObject().put("email", normalize(email)).put("code", code.trim())
                    .put("new_password", newPassword))
            adopt(res)
        }

    // ----- email link -----
    suspend fun startEmailLink(email: String) = withContext(Dispatchers.IO) {
        ApiClient.post("/v1/auth/email/link/start", JSONObject().put("email", normalize(email)))
    }

    suspend fun verifyEmailLink(email: String, code: String) = withContext(Dispatchers.IO) {
        // Unlike the other verify calls this reply is not adopted, so a successful check leaves
        // the stored session unchanged.
        ApiClient.post("/v1/auth/email/link/verify", JSONObject().put("email", normalize(email)).put("code", code.trim()))
    }

    private fun adopt(res: JSONObject): JSONObject {
        val token = res.optString("token")
        val userId = res.optLong("user_id", 0L)
        // optString gives "" and optLong gives 0 when a key is missing, so either gap throws
        // IllegalStateException before SessionManager is touched. The caller's call then fails
        // instead of storing a partial session.
        if (token.isEmpty() || userId == 0L) error("Unexpected response from the server.")
        // A missing username is stored as an empty string.
        SessionManager.set(token, userId, res.optString("username"))
        return res
    }

    // Trimmed and lower-cased (root locale) form of an email or username.
    private fun normalize(s: String) = s.trim().lowercase()
}

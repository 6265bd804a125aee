/*
 * Checks the auth rules below the screens by calling AuthRepository, SessionManager and ApiErrors
 * directly. mocked runs a block against a local MockWebServer and records each JSON body posted,
 * by path. Before answering each request it runs onCall, then replies with the current status and
 * answer. Those fields are read per request, so a test sets them before the call it shapes. Other
 * calls go to the shared test server, or to a closed port for connectivity failures.
 */
package com.raltarex.blackbird.auth

import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.core.ApiClient
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.core.SessionExpiry
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthRulesTest : AppTest() {
    /**
     * status, answer and onCall are read on every request, so changing them inside a mocked block
     * changes the next response.
     */
    private var status = 200
    private var answer = "{}"
    private var onCall = {}

    /** Points the app at a server that answers [status] and [answer]; gives the bodies posted, by path. */
    private fun mocked(block: (Map<String, JSONObject>) -> Unit) = MockWebServer().use { m ->
        val sent = mutableMapOf<String, JSONObject>()
        m.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Empty bodies are not recorded, and a later post to the same path replaces the
                // earlier body.
                request.body?.utf8()?.takeIf { it.isNotEmpty() }?.let { sent[request.url.encodedPath] = JSONObject(it) }
                onCall()
                return MockResponse.Builder().code(status).body(answer).build()
            }
        }
        // Port 0 lets the system choose a free port, and the app is pointed at it through the
        // server_url pref.
        m.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.put("server_url", "http://127.0.0.1:${m.port}")
        block(sent)
    }

    /**
     * If the call succeeds, exceptionOrNull()!! throws a NullPointerException, which fails the
     * test.
     */
    private fun failure(call: suspend () -> Any): Throwable = runBlocking { runCatching { call() }.exceptionOrNull()!! }

    @Test
    fun adoptNeedsTokenAndUserIdAndNormalisesNamesButNotPasswords() = mocked { sent ->
        for (a in listOf("""{"user_id":7,"username":"x"}""", """{"token":"t","user_id":0}""")) {
            // Each answer lacks something a session needs, the token in one and a non-zero user_id
            // in the other, so both are refused as unexpected and no session is stored.
            answer = a
            val e = failure { AuthRepository.login("alice", "pw") }
            assertEquals("Unexpected response from the server.", ApiErrors.friendlyMessage(e))
            assertEquals("", SessionManager.token())
        }
        answer = """{"token":"t","user_id":7,"username":"bob"}"""
        runBlocking {
            // Username and email are trimmed and lower-cased, the code is trimmed but keeps its
            // case, and the password is sent exactly as given, spaces included.
            AuthRepository.login("  Alice ", " Pass Word ")
            AuthRepository.verifyEmailSignup(" Bob@Example.COM ", " AbC1 ", " Bob ")
        }
        // The session comes from the response body, so the account from the second call is the one
        // left stored.
        assertEquals(listOf("t", 7L, "bob"), listOf(SessionManager.token(), SessionManager.userId(), SessionManager.username()))
        val login = sent.getValue("/v1/auth/login")
        assertEquals("alice" to " Pass Word ", login.getString("username") to login.getString("password"))
        val signup = sent.getValue("/v1/auth/signup/email/verify")
        assertEquals(listOf("bob@example.com", "AbC1", "bob"), listOf("email", "code", "username").map(signup::getString))
    }

    @Test
    fun isExpiredOnMissingUnreadableZeroOrPassedExpiry() {
        // With no session stored, isExpired is true.
        assertTrue(SessionManager.isExpired())
        // Builds a three-part dotted token whose middle part is the unpadded base64url payload, in
        // the layout of a JWT.
        fun jwt(payload: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"
        val now = System.currentTimeMillis() / 1000
        // Every case but the last counts as expired: no dots, a payload that is not base64, not
        // JSON, no exp, exp 0, and exp equal to now, which shows expiry is reached at exp itself;
        // only exp 60 seconds ahead is live.
        for ((t, expired) in listOf("nodots" to true, "h.%%%.s" to true, jwt("not json") to true,
            jwt("""{"sub":"1"}""") to true, jwt("""{"exp":0}""") to true, jwt("""{"exp":$now}""") to true,
            jwt("""{"exp":${now + 60}}""") to false)) {
            SessionManager.set(t, 1, "alice")
            assertEquals(t, expired, SessionManager.isExpired())
        }
    }

    @Test
    fun serverAnswersBecomeCodeMessageAndFieldAndNoAnswerIsConnectivity() {
        // Each answer from the test server maps to a status, an error code, a user message and the
        // form field to mark; bad credentials marks no single field.
        for ((call, want) in listOf(
            suspend { AuthRepository.signupUsername("Bob", "long-enough") } to listOf(409, "username_taken", "That username is taken.", ApiErrors.Field.USERNAME),
            suspend { AuthRepository.startEmailLogin("nobody@example.com") } to listOf(404, "no_account", "There's no account with that email.", ApiErrors.Field.EMAIL),
            suspend { AuthRepository.signupUsername("newbie", "short") } to listOf(400, "invalid", "Use at least 8 characters.", ApiErrors.Field.PASSWORD),
            suspend { AuthRepository.login("alice", "nope") } to listOf(400, "bad_credentials", "That username and password don't match.", null))) {
            val e = failure(call)
            assertEquals(want, listOf((e as ApiClient.ApiException).status, ApiErrors.codeOf(e), ApiErrors.friendlyMessage(e), ApiErrors.fieldFor(e)))
            assertFalse(ApiErrors.isConnectivity(e))
        }

        // A 401 ends the session it was sent with, not one stored while the call ran.
        signIn("alice"); server.revokeAll()
        // After revokeAll the next authenticated call comes back 401.
        assertEquals(401, (failure { AuthRepository.setPassword("long-enough") } as ApiClient.ApiException).status)
        // That 401 clears the token and raises SessionExpiry.expired, which consume lowers again
        // before the next check.
        assertEquals("" to true, SessionManager.token() to SessionExpiry.expired.value)
        SessionExpiry.consume()
        mocked {
            // onCall stores a new session while the request is in flight, and the 401 leaves that
            // session alone; a body that is not JSON gives a message with the bare status and no
            // code.
            status = 401; answer = "no json"; onCall = { SessionManager.set("t", 7, "bob") }
            val e = failure { AuthRepository.startPasswordReset("bob@example.com") }
            assertEquals("The server answered 401." to null, ApiErrors.friendlyMessage(e) to ApiErrors.codeOf(e))
            assertEquals("t" to false, SessionManager.token() to SessionExpiry.expired.value)
        }

        // A freshly freed port has nothing listening, so the call fails to connect, which is
        // classed as connectivity with no error code.
        Prefs.put("server_url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val down = failure { AuthRepository.login("alice", "alice-secret") }
        assertTrue(ApiErrors.isConnectivity(down))
        assertNull(ApiErrors.codeOf(down))
        assertEquals("Can't reach the server. Check your connection and try again.", ApiErrors.friendlyMessage(down))
    }
}

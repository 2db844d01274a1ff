/*
 * Checks ApiClient's failure paths against the in-process backend. An unauthorized answer calls
 * the onUnauthorized hook with the token the request carried. A failed envelope becomes an
 * ApiException holding the server's code, message and raw body.
 */
package cn.fenvavia.tiantiantingdu.data.net

import backend.Backend
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Before
    fun startBackend() {
        Backend.start()
    }

    @Test
    fun anUnauthorizedAnswerReportsTheTokenThatTheRequestCarried() = runBlocking {
        val reported = mutableListOf<String?>()
        // The backend has no such token, so the request is refused.
        ApiClient.setTokenProvider { "ended-token" }
        ApiClient.setOnUnauthorized { reported += it }
        val error = runCatching { ApiClient.post<Any>("/user/GetUserInfo", null) }.exceptionOrNull()
        assertTrue(error is UnauthorizedException)
        assertEquals(listOf<String?>("ended-token"), reported)
    }

    @Test
    fun aFailedEnvelopeIsAnApiExceptionWithTheServersCodeMessageAndBody() = runBlocking {
        // No token is sent, as the login request needs none.
        ApiClient.setTokenProvider { null }
        val error = runCatching {
            ApiClient.post<LoginData>("/user/login", mapOf("username" to "reader", "password" to "wrong"))
        }.exceptionOrNull() as ApiException
        assertEquals(1, error.code)
        assertEquals("用户名或密码错误", error.message)
        // rawBody keeps the server's JSON, in which isok false marks the failed envelope.
        assertTrue(error.rawBody!!.contains("\"isok\":false"))
    }
}

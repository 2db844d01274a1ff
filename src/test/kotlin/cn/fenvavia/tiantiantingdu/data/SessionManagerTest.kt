/*
 * Checks SessionManager over the in-process backend. Signing in and bootstrapping load the user
 * and the roles that PermissionManager then reads. An unauthorized answer ends the session only
 * when it is for the token the session currently holds.
 */
package cn.fenvavia.tiantiantingdu.data

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.PermissionManager
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.UnauthorizedException
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startSignedOutApp()
    }

    @Test
    fun aSignInBootstrapsTheUserAndTheRolesAnOrderPaidFor() = runBlocking {
        // The one role the account has: as if an order for it had been paid.
        backend.store.table("user_roles").add(mutableMapOf("user_guid" to "u-1001", "role" to "listenRead", "time_expires" to "2099-01-01 00:00:00"))
        signIn("reader", "read123")
        assertTrue(SessionManager.isLoggedIn.value)
        // bootstrap fills userInfo and roles, and the permission checks that follow read those
        // roles.
        SessionManager.bootstrap()
        assertEquals("小读者", SessionManager.userInfo.value?.nickname)
        assertEquals(listOf("listenRead"), SessionManager.roles.value.map { it.role })
        assertTrue(PermissionManager.hasPermission("listenRead"))
        assertFalse(PermissionManager.hasPermission("word"))
        assertNotNull(SessionManager.accountScope())
    }

    @Test
    fun anUnauthorizedAnswerForTheCurrentTokenSignsOut() = runBlocking {
        val token = signIn("reader", "read123")
        // Deleting the token's row makes the backend refuse it, so the next request comes back
        // unauthorized.
        backend.store.table("tokens").removeAll { it["token"] == token }
        assertTrue(runCatching { SessionManager.fetchUserInfo() }.exceptionOrNull() is UnauthorizedException)
        assertFalse(SessionManager.isLoggedIn.value)
        assertEquals("", SessionManager.currentToken())
    }

    @Test
    fun anUnauthorizedAnswerForAnOldTokenKeepsTheNewSession() = runBlocking {
        val old = signIn("reader", "read123")
        // Logging out first lets the second account sign in as a new session while the first token
        // stays in old.
        runBlocking { AuthRepository.logout() }
        val current = signIn("listener", "listen123")
        // A late answer to a request that still carried the old token.
        ApiClient.setTokenProvider { old }
        val late = runCatching { ApiClient.post<Any>("/user/GetUserInfo", null) }.exceptionOrNull()
        // init is called after the token provider was overridden, and the checks that follow show
        // the current token kept and a working fetch.
        SessionManager.init()
        assertTrue(late is UnauthorizedException)
        assertTrue(SessionManager.isLoggedIn.value)
        assertEquals(current, SessionManager.currentToken())
        // The fetch succeeds with the current token and loads the second account's profile.
        assertTrue(SessionManager.fetchUserInfo())
        assertEquals("小听众", SessionManager.userInfo.value?.nickname)
    }
}

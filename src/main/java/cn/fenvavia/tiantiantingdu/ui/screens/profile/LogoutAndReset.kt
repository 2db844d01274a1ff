/*
 * Ends the session by logging out on the server, then signing out locally and resetting
 * navigation.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import java.util.concurrent.CancellationException

private suspend fun logoutAndReset() {
    // Non-cancellation failures are ignored so local sign-out still runs; cancellation is rethrown
    // and skips it.
    try {
        AuthRepository.logout()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
    SessionManager.signOut()
    Router.resetAll()
}

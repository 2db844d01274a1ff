/*
 * Logs out and resets app state in order: remote logout, local sign-out, book grid cache cleared,
 * router reset.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.screens.read.BookGridCache

suspend fun logoutAndReset() {
    // runCatching swallows a logout failure, so the local steps below still run.
    runCatching { AuthRepository.logout() }
    SessionManager.signOut()
    BookGridCache.clear()
    Router.resetAll()
}

package cn.fenvavia.tiantiantingdu.ui.screens.shop

import cn.fenvavia.tiantiantingdu.data.SessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 延迟 0.5s 后登出。
 */
fun shopSignOutTask(
): suspend CoroutineScope.() -> Unit = {
    delay(500)
    SessionManager.signOut()
}

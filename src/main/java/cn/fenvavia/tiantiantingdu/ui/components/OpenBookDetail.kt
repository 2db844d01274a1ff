/*
 * Opens a book's detail screen after suspending for 250 ms, so it must be called from a coroutine.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import kotlinx.coroutines.delay

private suspend fun openBookDetail(guid: String) {
    delay(250)
    Router.push(AppDestination.BookDetail(guid))
}

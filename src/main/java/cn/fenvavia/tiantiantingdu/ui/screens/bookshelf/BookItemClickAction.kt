/*
 * Handles a tap on a bookshelf book: in managing mode it toggles that book's selection, and
 * otherwise it opens the book's detail screen.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

import androidx.compose.runtime.State

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.BookItemModel

internal class BookItemClickAction(
    private val vm: BookshelfViewModel,
    private val book: BookItemModel,
    private val isManagingState: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The state is read at tap time, so one remembered instance follows later mode switches.
        if (isManagingState.value) {
            vm.toggleSelect(book)
        } else {
            Router.push(AppDestination.BookDetail(book.guid ?: ""))
        }
    }
}

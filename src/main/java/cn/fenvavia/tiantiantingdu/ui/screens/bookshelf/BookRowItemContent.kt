package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.fenvavia.tiantiantingdu.data.model.BookItemModel

class BookRowItemContent(
    private val items: List<Any?>,
    private val isManagingState: State<Boolean>,
    private val vm: BookshelfViewModel,
    private val selectedGuidsState: State<Set<String>>,
) {
    // A plain class with a composable invoke: a class that implements a composable function type
    // gets no bridge for the lazy list's generic call.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if an entry in items is not a BookItemModel.
        val book = items[index] as BookItemModel
        val isManaging =
            isManagingState.value
        val currentSelected =
            selectedGuidsState.value
        // A null guid is looked up as an empty string, as in the click action.
        val isSelected = currentSelected.contains(book.guid ?: "")
        // The click action is rebuilt only when these instances change. Manage-mode toggles need
        // no rebuild, since the action reads the state when clicked.
        val invoke = remember(isManagingState, vm, book) {
            BookItemClickAction(
                vm,
                book,
                isManagingState
            )
        }
        BookRow(
            book,
            isManaging,
            isSelected,
            invoke,
        )
    }
}

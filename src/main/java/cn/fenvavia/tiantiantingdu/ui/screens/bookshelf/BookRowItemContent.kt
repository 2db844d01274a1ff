package cn.fenvavia.tiantiantingdu.ui.screens.bookshelf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.fenvavia.tiantiantingdu.data.model.BookItemModel

class BookRowItemContent(
    private val items: List<Any?>,
    private val isManagingState: State<Boolean>,
    private val vm: BookshelfViewModel,
    private val selectedGuidsState: State<Set<String>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the flags report no change and the composer is allowed to
        // skip.
        if ((dirty and 0x93) == 0x92) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }
        // Throws ClassCastException if an entry in items is not a BookItemModel.
        val book = items[index] as BookItemModel
        composer.startReplaceGroup(-583375619)
        val isManaging =
            isManagingState.value
        val currentSelected =
            selectedGuidsState.value
        // A null guid is looked up as an empty string, as in the click action.
        val isSelected = currentSelected.contains(book.guid ?: "")
        composer.startReplaceGroup(-1681379792)
        // The click action is rebuilt only when these instances change. Manage-mode toggles need
        // no rebuild, since the action reads the state when clicked.
        val invalid =
            composer.changed(isManagingState) or composer.changedInstance(vm) or composer.changedInstance(book)
        var rememberedValue = composer.rememberedValue()
        if (invalid || rememberedValue === Composer.Empty) {
            rememberedValue =
                BookItemClickAction(
                    vm,
                    book,
                    isManagingState
                )
            composer.updateRememberedValue(rememberedValue)
        }
        val invoke =
            rememberedValue as () -> Unit
        composer.endReplaceGroup()
        BookRow(
            book,
            isManaging,
            isSelected,
            invoke,
            composer,
            0,
        )
        // Closes the group opened before reading state. Starts and ends must stay paired.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

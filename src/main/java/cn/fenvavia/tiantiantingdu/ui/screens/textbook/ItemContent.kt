/*
 * Renders one textbook cell in a lazy grid. The instance is called with a cell index, looks up
 * that book, works out its cover URL, whether it matches the current study book and the selected
 * category's name, then hands these to TextbookCell. The State values are read during composition,
 * so the cell recomposes when they change.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.fenvavia.tiantiantingdu.data.WordTabBookInfo
import cn.fenvavia.tiantiantingdu.data.isSameStudyBook

/**
 * items() 单元格内容：按 index 取教材并渲染 [TextbookCell]
 */
internal class ItemContent(
    private val items: List<TextbookBook>,
    private val vm: TextbookSelectViewModel,
    private val studyMode: Boolean,
    private val studyBook: State<WordTabBookInfo?>,
    private val currentCategoryList: State<List<TextbookCategoryNode>>,
    private val selectedCategoryIndex: State<Int>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws.
        val book = items[index]
        val coverUrl = vm.buildCoverUrl(book.cover_url_filepath)
        val isStudy = isSameStudyBook(studyBook.value?.id, studyBook.value?.guid, book.id, book.guid)
        // getOrNull gives a null name when the selected index is out of range, e.g. index 3 with
        // two categories.
        val categoryName = currentCategoryList.value.getOrNull(selectedCategoryIndex.value)?.name
        // Keyed on vm, book and studyMode, so recompositions reuse the same click action.
        val onClick = remember(vm, book, studyMode) {
            TextbookCellAction(vm, book, studyMode)
        }

        TextbookCell(book, coverUrl, isStudy, categoryName, onClick)
    }
}

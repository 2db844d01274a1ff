/*
 * Adds one grid item per book; tapping a card opens that book's detail and passes isCourse along.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items

import cn.fenvavia.tiantiantingdu.data.model.BookItemModel

/** 每本读本一张卡片，点击进入详情 */
internal fun LazyGridScope.bookGridItems(books: List<BookItemModel>, isCourse: Boolean) {
    items(books) { book ->
        BookCard(book) { navigateToDetail(book, isCourse) }
    }
}

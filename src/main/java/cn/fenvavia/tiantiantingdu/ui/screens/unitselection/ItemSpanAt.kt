/*
 * Turns a per-item grid span function, written as an extension on LazyGridItemSpanScope, into a
 * function of scope and index over the given list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
        private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
        private val items: List<Any?>
    ) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
        override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
            // with(scope) supplies the receiver that the span lambda needs, so the lambda can use
            // the scope's members.
            return with(scope) { span(items[index]) }
        }
    }

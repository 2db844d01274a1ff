/*
 * Adapts a per-item span lambda to the index-based form a lazy grid asks for, looking up each item
 * by index.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * items() span 参数：按 index 取对应 item 的跨度
 */
internal class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}

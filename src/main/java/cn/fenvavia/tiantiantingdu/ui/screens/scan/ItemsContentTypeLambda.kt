/*
 * Adapts a per-sentence contentType function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import cn.fenvavia.tiantiantingdu.data.model.ContentSentence

/**
 * 按下标取出句子并交给contentType函数，生成LazyColumn列表项的内容类型。
 */
class ItemsContentTypeLambda(
    private val contentType: (ContentSentence) -> Any?,
    private val items: List<ContentSentence>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

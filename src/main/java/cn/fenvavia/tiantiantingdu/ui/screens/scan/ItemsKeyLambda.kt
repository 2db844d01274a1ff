/*
 * Turns a per-sentence key function into an index-based lookup over items; indexes outside the
 * list throw.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import cn.fenvavia.tiantiantingdu.data.model.ContentSentence

/**
 * 按下标取出句子并交给key函数，生成LazyColumn列表项的key。
 */
class ItemsKeyLambda(
    private val key: (ContentSentence) -> Any,
    private val items: List<ContentSentence>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

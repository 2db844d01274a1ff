/*
 * Turns a per-item key function into a lookup by list index.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

/**
 * key 按下标回调
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Supplies lazy-list item keys by passing each index and its item to listKey.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

class WordListSheetItemKey<T>(
    private val listKey: Function2<Int, T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override operator fun invoke(i: Int): Any = listKey(i, items[i])
}

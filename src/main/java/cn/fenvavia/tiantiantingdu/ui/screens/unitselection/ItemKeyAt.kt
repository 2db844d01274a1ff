/*
 * Turns a per-item key function into a per-index one over the given list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

private class ItemKeyAt(
        private val key: (Any?) -> Any,
        private val items: List<Any?>
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any {
            return key(items[index])
        }
    }

/*
 * Turns a per-item content-type function into a per-index one by looking up the item in the list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

private class ItemContentTypeAt(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            // The index must be within items, or the list lookup throws.
            return contentType(items[index])
        }
    }

/*
 * Maps every item to null, so no item gets a key.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

private object DefaultItemKey : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? {
            return null
        }
    }

package cn.fenvavia.tiantiantingdu.ui.screens.read

import kotlin.jvm.internal.Lambda

class SecondaryTabBarContentType(
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {

    /**
     * Every tab reports the same null content type.
     */
    override fun invoke(index: Int): Any? {
        // index is still checked against the list bounds
        items[index]
        return null
    }
}

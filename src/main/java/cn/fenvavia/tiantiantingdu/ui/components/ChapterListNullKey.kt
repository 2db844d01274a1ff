/*
 * Returns null for every input; one shared instance.
 */
package cn.fenvavia.tiantiantingdu.ui.components

object ChapterListNullKey : ((Any?) -> Any?) {

    override fun invoke(item: Any?): Nothing? = null

}

/*
 * Turns a per-lesson key function into an index lookup on items; an out-of-range index throws.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

class LessonListKey(
    private val key: ((PlayerHub.CourseLessonEntry) -> Any),
    private val items: List<PlayerHub.CourseLessonEntry>,
) : ((Int) -> Any) {

    override fun invoke(index: Int): Any =
        key.invoke(items[index])

}

/*
 * Adapts a per-lesson content-type function to an index-based one by passing items[index]; index
 * must lie within items.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

class LessonListContentType(
    private val contentType: ((PlayerHub.CourseLessonEntry) -> Any?),
    private val items: List<PlayerHub.CourseLessonEntry>,
) : ((Int) -> Any?) {

    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])

}

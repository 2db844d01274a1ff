/*
 * Click handler that starts the given lesson through PlayerHub, then calls onDismiss once playback
 * is requested.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

internal class PlayLessonAndDismiss(
    private val lesson: PlayerHub.CourseLessonEntry,
    private val onDismiss: () -> Unit,
) : (() -> Unit) {

    override fun invoke() {
        PlayerHub.playCourseLesson(lesson)
        onDismiss()
    }

}

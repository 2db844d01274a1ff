/*
 * Three progress states for a lesson, where only InProgress carries data: a percentage in pct.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

/** 课时学习状态：未开始、进行中（百分比）、已完成。 */
internal sealed class LessonState {
    object Untouched : LessonState()

    data class InProgress(val pct: Int) : LessonState()

    object Finished : LessonState()
}

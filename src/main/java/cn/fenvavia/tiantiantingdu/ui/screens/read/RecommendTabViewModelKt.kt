/*
 * Maps a follow event to the new count: scoring adds one, while publishing keeps it.
 */
@file:JvmName("RecommendTabViewModelKt")

package cn.fenvavia.tiantiantingdu.ui.screens.read

/** 评分完成后计数 +1，发表不改变计数 */
fun updatedDailyFollowCount(current: Int, event: DailyFollowCountEvent): Int = when (event) {
    DailyFollowCountEvent.ScoreCompleted -> current + 1
    DailyFollowCountEvent.Published -> current
}

/*
 * Enumerates the two DailyFollowCountEvent kinds: ScoreCompleted and Published.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

enum class DailyFollowCountEvent { ScoreCompleted, Published }

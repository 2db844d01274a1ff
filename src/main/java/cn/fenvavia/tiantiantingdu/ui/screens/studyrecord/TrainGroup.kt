/*
 * Pairs a section title with the training entries listed under it.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

internal data class TrainGroup(
    val title: String,
    val items: List<TrainItem>,
)

/*
 * Describes one training entry with its label, icon resource, default 68x66 dp size and vertical
 * icon offset.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.studyrecord

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.fenvavia.tiantiantingdu.core.AppDestination

internal data class TrainItem(
    val name: String,
    val iconRes: Int,
    val width: Dp = 68.dp,
    val height: Dp = 66.dp,
    val iconOffsetY: Dp = 0.dp,
    val destination: ((List<String>, String) -> AppDestination)? = null,
)

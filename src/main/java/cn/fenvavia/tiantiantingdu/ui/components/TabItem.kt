/*
 * Pairs a tab with its title and with the icons for its unselected and selected looks.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import cn.fenvavia.tiantiantingdu.core.AppState

internal data class TabItem(
    val tab: AppState.Tab,
    val title: String,
    val icon: ImageVector,
    val iconSelected: ImageVector
)

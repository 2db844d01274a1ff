/*
 * Draws one grid cell: it reads the entry at an index, shows it as a UnitCard, and gives the card
 * a click handler that runs EnterUnitAction for that unit.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitselection

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class UnitGridItem(
            private val items: List<Any?>,
            private val vm: UnitSelectionViewModel,
            private val bookId: Int
        ) {
            @Composable
            fun LazyGridItemScope.Item(index: Int) {
                // The cast throws if the entry at this index is not a UnitSelectionItem.
                val unit = items[index] as UnitSelectionItem
                // Keep the same click handler across recompositions while its inputs are unchanged.
                val onClick = remember(vm, bookId, unit) { EnterUnitAction(vm, bookId, unit) }
                UnitCard(unit = unit, onClick = onClick)
            }
        }

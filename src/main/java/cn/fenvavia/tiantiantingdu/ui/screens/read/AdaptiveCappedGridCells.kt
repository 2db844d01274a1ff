/*
 * Splits a lazy grid's width into equal columns: as many as fit at minSize, never fewer than
 * minColumns, and each capped at maxSize. equals and hashCode compare all three settings.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class AdaptiveCappedGridCells(
    private val minSize: Dp,
    private val maxSize: Dp,
    private val minColumns: Int = 2
) : GridCells {
    override fun Density.calculateCrossAxisCellSizes(
        availableSize: Int,
        spacing: Int
    ): List<Int> {
        // Kept at least 1 px so that a zero minSize with zero spacing cannot make the loop below
        // run forever.
        val minSizePx = minSize.roundToPx().coerceAtLeast(1)
        val maxSizePx = maxSize.roundToPx()
        var columns = 1
        // Example: width 1000, min 300 and spacing 20 give 3 columns, because 4 columns would need
        // 1260.
        while ((columns + 1) * minSizePx + columns * spacing <= availableSize) {
            columns++
        }
        columns = columns.coerceAtLeast(minColumns)
        val rawCellSize = (availableSize - spacing * (columns - 1)) / columns.coerceAtLeast(1)
        // A capped cell leaves the remaining width unused instead of growing past maxSize.
        val cellSize = rawCellSize
            .coerceAtMost(maxSizePx)
            .coerceAtLeast(1)
        return List(columns) { cellSize }
    }

    override fun equals(other: Any?): Boolean {
        return other is AdaptiveCappedGridCells &&
            other.minSize == minSize &&
            other.maxSize == maxSize &&
            other.minColumns == minColumns
    }

    override fun hashCode(): Int {
        return ((minSize.hashCode() * 31 + maxSize.hashCode()) * 31) + minColumns
    }
}

/*
 * Builds a rectangle outline where only the flagged corners are rounded with a quadratic curve and
 * the others stay square. The path runs clockwise from the top-left, and each edge ends r short
 * only next to a rounded corner.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class SelectiveCornerShape(
    val radiusPx: Float,
    val topLeft: Boolean = false,
    val topRight: Boolean = false,
    val bottomLeft: Boolean = false,
    val bottomRight: Boolean = false,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Caps the radius at half the shorter side so curves on one side never overlap; a 100x40
        // size with radiusPx 30 gives r = 20.
        val maxRadius = minOf(size.width, size.height) / 2f
        val r = radiusPx.coerceAtMost(maxRadius)
        val path = Path().apply {
            // 起点：左上或直角
            moveTo(0f, if (topLeft) r else 0f)
            if (topLeft) {
                // The control point is the corner itself, so this curve only approximates a
                // circular arc.
                quadraticBezierTo(0f, 0f, r, 0f)
            } else {
                lineTo(0f, 0f)
            }

            // 顶边
            lineTo(if (topRight) size.width - r else size.width, 0f)
            if (topRight) {
                quadraticBezierTo(size.width, 0f, size.width, r)
            }

            // 右边
            lineTo(size.width, if (bottomRight) size.height - r else size.height)
            if (bottomRight) {
                quadraticBezierTo(size.width, size.height, size.width - r, size.height)
            }

            // 底边
            lineTo(if (bottomLeft) r else 0f, size.height)
            if (bottomLeft) {
                quadraticBezierTo(0f, size.height, 0f, size.height - r)
            }
            close()
        }
        return Outline.Generic(path)
    }
}

/*
 * Chooses layout values by the current screen width in dp, read from the Compose configuration and
 * compared against the ScreenBreakpoints thresholds. Callers pick per-width values through
 * responsive or its Int form, and ResponsiveCenter caps content width and centers it.
 */
package cn.fenvavia.tiantiantingdu.ui.responsive

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun screenWidthDp(): Int = LocalConfiguration.current.screenWidthDp

@Composable
fun isTabletWidth(): Boolean = screenWidthDp() >= ScreenBreakpoints.MEDIUM

@Composable
fun isExpandedWidth(): Boolean = screenWidthDp() >= ScreenBreakpoints.EXPANDED

@Composable
fun <T> responsive(compact: T, medium: T, expanded: T = medium): T {
    val width = screenWidthDp()
    // The wider threshold is checked first, so 840 or more gives expanded. For example, a width of
    // 700 gives medium and 599 gives compact.
    return when {
        width >= ScreenBreakpoints.EXPANDED -> expanded
        width >= ScreenBreakpoints.MEDIUM -> medium
        else -> compact
    }
}

@Composable
fun adaptiveColumns(compact: Int, medium: Int, expanded: Int = medium): Int =
    responsive(compact, medium, expanded)

@Composable
fun ResponsiveCenter(
    maxWidth: Dp = 720.dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The outer box fills the parent width so that the capped inner box can sit centered
    // horizontally.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = maxWidth), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

/*
 * Builds the error-slot content for a Coil SubcomposeAsyncImage, which shows CoverPlaceholder at
 * the given cover size.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

private fun errorCoverPlaceholder(
    coverSize: Dp
): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    CoverPlaceholder(coverSize)
}

/*
 * Builds the loading-slot content for a Coil SubcomposeAsyncImage; the lambda ignores the loading
 * state and draws CoverPlaceholder at coverSize.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

private fun loadingCoverPlaceholder(
    coverSize: Dp
): @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    CoverPlaceholder(coverSize)
}

/*
 * Two reusable lazy-list item bodies that each emit only a vertical Spacer, 12dp and 16dp tall,
 * for gaps between list items.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val lambda1: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(12.dp))
}

val lambda2: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(16.dp))
}

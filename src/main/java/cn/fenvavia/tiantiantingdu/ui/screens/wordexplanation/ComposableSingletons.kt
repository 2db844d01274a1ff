/*
 * Provides a shared LazyItemScope composable that emits fixed empty space, meant to be added as an
 * item in a lazy list.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 保持 Composable lambda 单例，避免重复分配。
 */
internal object ComposableSingletons {
    /**
     * Every reader of this property gets the same lambda instance, and its 80 dp height is fixed.
     */
    val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        // 列表底部留白
        Spacer(Modifier.height(80.dp))
    }
}

/*
 * Captures a coroutine scope, two states, the reading view model and a guid as a no-argument
 * function.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ScreenActionBlock(
    private val scope: CoroutineScope,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val model: ArticleReadingViewModel,
    private val guid: String
) : () -> Any? {
    /**
     * Each call runs launchArticleAction with those values and returns its result.
     */
    override fun invoke(): Any? =
        launchArticleAction(scope, stateA, stateB, model, guid)
}

/*
 * Captures the reading view model, an article guid, its mutable guid state and three further
 * states as a function that a disposable effect can call with its scope.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class DisposableEffectBlock(
    private val model: ArticleReadingViewModel,
    private val guid: String,
    private val articleGuid: MutableState<String>,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>
) : (DisposableEffectScope) -> Any? {
    /**
     * Each call passes the captured values and the scope, in this order, to
     * articleDisposableEffect and returns its result.
     */
    override fun invoke(scope: DisposableEffectScope): Any? =
        articleDisposableEffect(model, guid, articleGuid, stateA, stateB, stateC, scope)
}

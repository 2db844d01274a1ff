/*
 * Ties follow-read cleanup to a DisposableEffect: when the effect leaves composition, dispose
 * calls the view model's teardown.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect 结果：退出时清理 ViewModel 资源。 */
class BookFollowReadDisposable(
    private val vm: BookFollowReadViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.teardown()
    }
}

/*
 * Records the given FollowItem as the pending appeal by handing it, with the shared state it was
 * built with, to setPendingAppeal.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState

internal class AppealSelector(
    private val pendingAppeal: MutableState<FollowItem?>,
) : Function1<FollowItem, Unit> {
    override fun invoke(p1: FollowItem) {
        setPendingAppeal(pendingAppeal, p1)
    }
}

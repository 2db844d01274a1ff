/*
 * Accepts a FollowItem and does nothing, for places where an appeal callback is required.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

internal object AppealNoop : Function1<FollowItem, Unit> {
    override fun invoke(p1: FollowItem) = Unit
}

/*
 * Forwards a tapped FollowItem to toggleLike, together with the coroutine scope and shared follow
 * list it was built with.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class FollowLikeToggle(
    private val scope: CoroutineScope,
    private val followList: SnapshotStateList<FollowItem>,
) : Function1<FollowItem, Unit> {
    override fun invoke(p1: FollowItem) {
        toggleLike(scope, followList, p1)
    }
}

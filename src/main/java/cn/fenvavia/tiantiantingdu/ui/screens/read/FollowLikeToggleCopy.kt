/*
 * Does the same forwarding as FollowLikeToggle: each call hands the item, the captured scope and
 * the shared follow list to toggleLike.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class FollowLikeToggleCopy(
    private val scope: CoroutineScope,
    private val followList: SnapshotStateList<FollowItem>,
) : Function1<FollowItem, Unit> {
    override fun invoke(p1: FollowItem) {
        toggleLike(scope, followList, p1)
    }
}

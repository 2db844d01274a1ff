/*
 * Behaves exactly like FollowPlayToggle, sending the item and the playingGuid state to togglePlay.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState

internal class FollowPlayToggleCopy(
    private val playingGuid: MutableState<String>,
) : Function1<FollowItem, Unit> {
    override fun invoke(p1: FollowItem) {
        togglePlay(playingGuid, p1)
    }
}

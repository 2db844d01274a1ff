/*
 * Passes each FollowItem it receives, along with the shared playingGuid state, to togglePlay.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.runtime.MutableState

internal class FollowPlayToggle(
    private val playingGuid: MutableState<String>,
) : Function1<FollowItem, Unit> {
    override fun invoke(p1: FollowItem) {
        togglePlay(playingGuid, p1)
    }
}

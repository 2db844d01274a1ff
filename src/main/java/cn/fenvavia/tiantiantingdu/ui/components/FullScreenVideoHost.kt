/*
 * Shares the ExoPlayer currently shown full screen as an observable StateFlow, where null means
 * nothing is full screen.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FullScreenVideoHost {
    private val _player = MutableStateFlow<ExoPlayer?>(null)
    val player: StateFlow<ExoPlayer?> = _player.asStateFlow()

    fun enter(p: ExoPlayer) {
        _player.value = p
    }

    fun exit() {
        _player.value = null
    }

    /**
     * The identity check means a caller clears only its own player and leaves a player set by a
     * later enter in place.
     */
    fun exitIfPlayer(p: ExoPlayer) {
        if (_player.value === p) {
            _player.value = null
        }
    }
}

/*
 * Tears down the follow-along screen when its effect leaves composition: it exits the immersive
 * page, cancels the pause watcher if one is set, releases the player, stops both audio managers,
 * and then tears down the view model.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub

import kotlinx.coroutines.Job

internal class VideoFollowDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val vm: VideoFollowViewModel,
    private val pauseWatchJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        PlayerHub.exitImmersivePlayerPage()
        val job = pauseWatchJob.value
        job?.cancel()
        exoPlayer.release()
        AudioPlayerManager.stop()
        // The name is fully qualified because a different AudioPlayerManager, from core.audio, is
        // already imported.
        cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.AudioPlayerManager.stop()
        vm.teardown()
    }
}

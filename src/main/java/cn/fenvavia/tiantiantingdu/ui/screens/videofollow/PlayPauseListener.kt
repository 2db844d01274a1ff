/*
 * Pauses the player at the end of whichever sentence playback has just entered, each time playback
 * starts while no dubbing preview or recording is running and the programmatic-play grace deadline
 * has passed. On each switch to playing, it finds the sentence that spans the current position and
 * makes it current in the view model. It then pushes the shared click lock past that sentence's
 * remaining time. Finally it replaces the shared watch job with one that polls the position until
 * the sentence end or a timeout, and then pauses.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayPauseListener(
    val vm: VideoFollowViewModel,
    val scope: CoroutineScope,
    val programmaticPlayUntil: MutableState<Long>,
    val exoPlayer: ExoPlayer,
    val userClickLockUntil: MutableState<Long>,
    val pauseWatchJob: MutableState<Job?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying) return
        val st = vm.state.value
        if (st.isDubPreviewing || st.isRecording) return
        // 主动 seek 起播的 grace 期内不处理
        if (System.currentTimeMillis() < programmaticPlayUntil.value) return
        val sentences = st.sentences
        if (sentences.isEmpty()) return
        val pos = exoPlayer.runCatching { currentPosition }.getOrNull() ?: 0L
        val curSec = pos / 1000.0
        // 取首个 end 大于当前位置的句子
        val sentence = sentences.firstOrNull { curSec < it.end } ?: return
        val idx = sentences.indexOf(sentence)
        val endMs = (sentence.end * 1000).toLong()
        if (idx >= 0 && idx != st.currentIndex) vm.setCurrentIndex(idx)
        // userClickLock = 本句剩余时长 + 1.5s
        val nowPos = exoPlayer.runCatching { currentPosition }.getOrNull() ?: 0L
        userClickLockUntil.value = System.currentTimeMillis() + (endMs - nowPos).coerceAtLeast(0L) + 1500
        // 先取消上一条监听任务
        pauseWatchJob.value?.cancel()
        pauseWatchJob.value = scope.launch {
            // watchMax = end - 当前位置，至少 500ms，再加 2s 兜底
            val startPos = exoPlayer.runCatching { currentPosition }.getOrNull() ?: 0L
            // Timing example: end 5000 ms and start 4800 ms gives 200, raised to 500; at speed 2.0
            // that is 250, plus 2000, so the deadline is 2250 ms away.
            val watchMax = ((endMs - startPos).coerceAtLeast(500L) / exoPlayer.playbackParameters.speed).toLong() + 2000
            val deadline = System.currentTimeMillis() + watchMax
            while (isActive) {
                // If reading the position throws, the loop stops and the pause below still runs.
                val p = exoPlayer.runCatching { currentPosition }.getOrNull() ?: break
                if (p >= endMs) break
                if (System.currentTimeMillis() >= deadline) break
                delay(30)
            }
            // 到句 end 或超时 → pause
            if (isActive) {
                exoPlayer.runCatching { pause() }
                vm.setPlayingOriginal(false)
            }
        }
    }
}

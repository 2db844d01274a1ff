/*
 * Listens to the ExoPlayer on the course video screen and mirrors its events into Compose state
 * owned by the caller. On an error it records the position and a user-facing message, clears the
 * playing flag, logs diagnostics and shows a toast. On READY it clears any earlier error and logs
 * once when there is audio but no picture. On ENDED it marks the lesson finished, reports full
 * progress, and then replays, advances through switchToCurrentLesson or pauses, depending on
 * PlayInfoStore's loop mode.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayInfoStore
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager

import kotlinx.coroutines.CoroutineScope

internal class VideoPlayerScreenListener(
    private val exoPlayer: ExoPlayer,
    private val playbackErrorPositionMs: MutableLongState,
    private val playbackErrorMessage: MutableState<String?>,
    private val isPlaying: MutableState<Boolean>,
    private val curVideoUrl: MutableState<String>,
    private val videoUrl: String,
    private val reportedSilentBlackScreen: MutableState<Boolean>,
    private val finishedReported: MutableState<Boolean>,
    private val curTotalDuration: MutableState<Int>,
    private val courseGuid: String,
    private val reportScope: CoroutineScope,
    private val curLessonGuid: MutableState<String?>,
    private val lastWatchSeconds: MutableIntState,
    private val pageTitle: MutableState<String?>,
    private val lastReportAt: MutableLongState,
    private val currentTime: MutableDoubleState,
    private val durationSec: MutableDoubleState,
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        // The position is captured before logging so the map below reports the same value; a
        // negative position is stored as 0.
        playbackErrorPositionMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0)
        // Network connection failures and timeouts share one message, a bad HTTP status and a
        // missing file share another, and every other code gets a generic failure message.
        playbackErrorMessage.value = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            -> "网络连接不稳定，视频加载失败"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            -> "视频地址暂时无法访问"
            else -> "视频播放失败"
        }
        isPlaying.value = false
        // The logged URL falls back to the screen's initial videoUrl while curVideoUrl is empty,
        // and absent formats are logged as the text null.
        FeedbackLogger.logPlaybackStall(
            "视频播放失败: ${error.errorCodeName}",
            mapOf(
                "errorCode" to error.errorCode.toString(),
                "errorCodeName" to error.errorCodeName,
                "cause" to (error.cause?.javaClass?.simpleName ?: ""),
                "positionMs" to playbackErrorPositionMs.longValue.toString(),
                "videoUrl" to curVideoUrl.value.ifEmpty { videoUrl },
                "isCasting" to CastingManager.isCasting.value.toString(),
                "videoFormat" to (exoPlayer.videoFormat?.toString() ?: "null"),
                "audioFormat" to (exoPlayer.audioFormat?.toString() ?: "null"),
                "renderedFrames" to "${exoPlayer.videoSize.width}x${exoPlayer.videoSize.height}",
                "surfaceSize" to "${exoPlayer.surfaceSize.width}x${exoPlayer.surfaceSize.height}",
            ),
        )
        ToastManager.error(playbackErrorMessage.value ?: "视频播放失败")
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // READY also serves as recovery, since a successful load clears the message left by an
        // earlier error.
        if (playbackState == Player.STATE_READY) {
            playbackErrorMessage.value = null
            val hasAudio = exoPlayer.audioFormat != null
            val videoFormat = exoPlayer.videoFormat
            val videoSize = exoPlayer.videoSize
            // The video track counts as missing when no video format is present or either
            // dimension is 0, so a 0x0 video size triggers this even when a format exists.
            val hasMissingVideoTrack = videoFormat == null || videoSize.width == 0 || videoSize.height == 0
            // The flag is set before logging so the report fires only once, until
            // reportedSilentBlackScreen changes again; that state is one of those handed to
            // switchToCurrentLesson.
            if (hasAudio && hasMissingVideoTrack && !reportedSilentBlackScreen.value) {
                reportedSilentBlackScreen.value = true
                FeedbackLogger.logPlaybackStall(
                    "疑似有声无画：音轨正常但视频轨缺失或尺寸为 0",
                    mapOf(
                        "videoFormat" to (exoPlayer.videoFormat?.toString() ?: "null"),
                        "audioFormat" to (exoPlayer.audioFormat?.toString() ?: "null"),
                        "videoSize" to "${videoSize.width}x${videoSize.height}",
                        "surfaceSize" to "${exoPlayer.surfaceSize.width}x${exoPlayer.surfaceSize.height}",
                        "positionMs" to exoPlayer.currentPosition.toString(),
                        "videoUrl" to curVideoUrl.value.ifEmpty { videoUrl },
                        "isCasting" to CastingManager.isCasting.value.toString(),
                    ),
                )
            }
        }
        if (playbackState == Player.STATE_ENDED) {
            finishedReported.value = true
            // Reports the larger of the stored duration and the player's duration in seconds, so
            // with curTotalDuration 300 and a 301500 ms stream the lesson counts as 301 seconds
            // watched.
            reportProgress(
                courseGuid,
                exoPlayer,
                reportScope,
                curLessonGuid,
                curTotalDuration,
                lastWatchSeconds,
                pageTitle,
                maxOf(curTotalDuration.value, (exoPlayer.duration / 1000).toInt()),
            )
            // "single" restarts the same lesson from 0. "list" advances when PlayInfoStore has a
            // next lesson and otherwise leaves the player ended. Any other mode advances, or
            // pauses at the end of the list.
            when (PlayInfoStore.loopMode) {
                "single" -> {
                    exoPlayer.seekTo(0)
                    exoPlayer.play()
                }
                "list" -> {
                    val hasNext = PlayInfoStore.playNext()
                    if (hasNext) {
                        // Every per-lesson state this listener uses is handed over, so the next
                        // lesson is set up against the same states the screen observes.
                        switchToCurrentLesson(
                            exoPlayer,
                            finishedReported,
                            lastReportAt,
                            lastWatchSeconds,
                            reportedSilentBlackScreen,
                            playbackErrorMessage,
                            playbackErrorPositionMs,
                            curLessonGuid,
                            curVideoUrl,
                            curTotalDuration,
                            pageTitle,
                            currentTime,
                            durationSec,
                        )
                    }
                }
                else -> {
                    val hasNext = PlayInfoStore.playNext()
                    if (hasNext) {
                        switchToCurrentLesson(
                            exoPlayer,
                            finishedReported,
                            lastReportAt,
                            lastWatchSeconds,
                            reportedSilentBlackScreen,
                            playbackErrorMessage,
                            playbackErrorPositionMs,
                            curLessonGuid,
                            curVideoUrl,
                            curTotalDuration,
                            pageTitle,
                            currentTime,
                            durationSec,
                        )
                    } else {
                        exoPlayer.pause()
                    }
                }
            }
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        // isPlaying follows the player here, and onPlayerError also clears it directly.
        isPlaying.value = playing
    }
}

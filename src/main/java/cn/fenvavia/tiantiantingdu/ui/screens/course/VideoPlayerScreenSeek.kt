package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import cn.fenvavia.tiantiantingdu.data.CourseRepository

internal suspend fun seekToSavedProgress(
    progressSeconds: Int,
    lessonGuid: String,
    exoPlayer: ExoPlayer,
    courseGuid: String,
    curLessonGuid: MutableState<String?>,
) {
    // Lookup failures and a null result are ignored, so playback keeps its current position.
    runCatching { CourseRepository.getByLesson(courseGuid, lessonGuid) }.getOrNull()?.let { progress ->
        if (progress.is_finished != true) {
            val savedSeconds = progress.progress_seconds ?: 0
            // Only jump when the saved position is ahead and the lesson has not changed in the meantime
            if (savedSeconds > progressSeconds + 2 && curLessonGuid.value == lessonGuid) {
                // Saved seconds become milliseconds, e.g. 95 s -> 95000 ms.
                exoPlayer.seekTo(savedSeconds * 1000L)
            }
        }
    }
}

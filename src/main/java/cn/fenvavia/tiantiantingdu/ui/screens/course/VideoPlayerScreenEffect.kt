/*
 * Wraps the arguments of the video player's disposable effect in an object that can serve as the
 * DisposableEffect lambda. Each invocation forwards the player, the course and lesson identifiers,
 * the saved progress, the URL, the title, the shared Compose states and the effect scope to
 * disposeEffect, and returns the DisposableEffectResult it gives.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope

internal class VideoPlayerScreenEffect(private val exoPlayer: ExoPlayer, private val courseGuid: String, private val progressSeconds: Int, private val lessonGuid: String, private val reportScope: CoroutineScope, private val videoUrl: String, private val title: String, private val curLessonGuid: MutableState<String?>, private val curTotalDuration: MutableState<Int>, private val lastWatchSeconds: MutableIntState, private val pageTitle: MutableState<String?>) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override operator fun invoke(it: DisposableEffectScope): DisposableEffectResult {
        return disposeEffect(exoPlayer, courseGuid, progressSeconds, lessonGuid, reportScope, videoUrl, title, curLessonGuid, curTotalDuration, lastWatchSeconds, pageTitle, it)
    }
}

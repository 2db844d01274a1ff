package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlinx.coroutines.flow.FlowCollector

// Stops playback on each signal if it is currently running.
internal class PlaybackToggleCollector(private val vm: ArticleReadingViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Checking isPlaying first means a signal while stopped never calls togglePlay.
        if (vm.isPlaying.value) vm.togglePlay(PlayInfoStore.speed.value.toDouble())
    }
}

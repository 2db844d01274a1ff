/*
 * Bundles the screen's state flags, keys and postcard and note callbacks into one object that can
 * serve as a composable lambda body. Compose calls it with a Composer and a changed-flags int, and
 * it hands them on together with everything it captured.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import androidx.compose.runtime.Composer

class WordLearningScreenContent(
    private val viewModel: WordLearningViewModel,
    private val data: WordLearningData,
    private val selectedTabPrev: Boolean,
    private val selectedTabCurrent: Boolean,
    private val selectedTabKey: Int,
    private val playEpoch: Int,
    private val speedSliderVisible: Boolean,
    private val wordPinned: Boolean,
    private val onOpenPostcard: () -> Unit,
    private val onPublishPostcard: () -> Unit,
    private val onOpenNotes: () -> Unit,
    private val onPublishNote: () -> Unit,
    private val listSheetVisible: Boolean,
    private val retryCount: Int,
    private val speedKey: Int,
    private val songPlayMode: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Passes the captured values in constructor order, then composer and changed, so this
        // order must match WordLearningScreenLambda's parameter list or values will land in the
        // wrong slots.
        WordLearningScreenLambda(viewModel, data, selectedTabPrev, selectedTabCurrent, selectedTabKey, playEpoch, speedSliderVisible, wordPinned, onOpenPostcard, onPublishPostcard, onOpenNotes, onPublishNote, listSheetVisible, retryCount, speedKey, songPlayMode, composer, changed)
    }
}

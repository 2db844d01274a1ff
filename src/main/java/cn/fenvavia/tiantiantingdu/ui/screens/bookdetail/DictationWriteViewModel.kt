/*
 * Runs a dictation exercise. loadData fetches a chapter's lyric lines once, splits each line into
 * words and sets a hidden flag for every word. It then starts a 200 ms polling loop that pauses
 * the ExoPlayer when playback reaches the end of the current sentence. UI events change word
 * visibility, move currentIndex or play a sentence, and each one publishes a copied
 * DictationUiState. Playback needs loadData to have run first, because loadData creates the player
 * and sets audioUrl. teardown resets everything so that loadData can run again.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DictationWriteViewModel : ViewModel() {

    private val _state = MutableStateFlow(DictationUiState())
    val state: StateFlow<DictationUiState> = _state.asStateFlow()

    private var audioUrl: String = ""
    private var mode: String = "dictation"
    private var player: ExoPlayer? = null
    private var tickJob: Job? = null
    private var loadJob: Job? = null
    /**
     * Makes later loadData calls return at once until teardown clears it.
     */
    private var loaded = false

    fun loadData(context: Context, chapterGuid: String, mode: String, startIndex: Int) {
        if (loaded) return
        loaded = true
        this.mode = mode

        if (player == null) {
            player = ExoPlayer.Builder(context.applicationContext).build()
        }

        loadJob = viewModelScope.launch {
            runCatching {
                val detail = BookDetailRepository.getBookParagraphes(chapterGuid)
                audioUrl = detail?.audio_url.orEmpty()
                val lyricList = detail?.lyric_list.orEmpty()
                // Each sentence ends where the next lyric starts. The last sentence has a null
                // end, so tick never pauses it.
                val sentences = lyricList.mapIndexed { i, item ->
                    val engText = item.content?.en.orEmpty().joinToString(" ") { it.text.orEmpty() }
                    // The words come from the joined English text split on whitespace, with empty
                    // pieces dropped, so "a  b" gives two words. Word indices in hiddenState refer
                    // to this list.
                    DictationSentence(
                        timestamp = item.timestamp.orEmpty(),
                        en = engText,
                        zh = item.content?.zh.orEmpty(),
                        wordList = engText.split(Regex("\\s+")).filter { it.isNotEmpty() },
                        start = ArticleReadingViewModel.parseTimestamp(item.timestamp ?: "00:00"),
                        end = if (i + 1 < lyricList.size) {
                            ArticleReadingViewModel.parseTimestamp(lyricList[i + 1].timestamp ?: "00:00")
                        } else {
                            null
                        },
                    )
                }
                val (hidden, revealed) = initializeHiddenStates(sentences)
                // An out-of-range startIndex falls back to 0. With 5 sentences, 4 is kept, but 5
                // or -1 becomes 0.
                val idx = if (startIndex in 1 until sentences.size) startIndex else 0
                // If teardown cancelled this job during the fetch, the results are not published
                // over the reset state.
                if (!isActive) return@launch
                _state.value = _state.value.copy(
                    sentences = sentences,
                    currentIndex = idx,
                    hiddenState = hidden,
                    allRevealed = revealed,
                )
                // The observer starts only after a load that didn't throw, and tickJob keeps it to
                // a single loop.
                setupAudioObserver()
            }
        }
    }

    /**
     * In dictation mode every word starts hidden and the sentence is marked not revealed. In other
     * modes a random half, rounded up, is hidden (5 words hide 3), and no revealed entry is added.
     */
    private fun initializeHiddenStates(sentences: List<DictationSentence>): Pair<Map<Int, Map<Int, Boolean>>, Map<Int, Boolean>> {
        val hidden = mutableMapOf<Int, Map<Int, Boolean>>()
        val revealed = mutableMapOf<Int, Boolean>()
        sentences.forEachIndexed { sIdx, sentence ->
            val map = mutableMapOf<Int, Boolean>()
            if (mode == "dictation") {
                sentence.wordList.indices.forEach { map[it] = true }
                revealed[sIdx] = false
            } else {
                val totalWords = sentence.wordList.size
                val hideCount = (totalWords + 1) / 2
                val indices = (0 until totalWords).shuffled().take(hideCount).toSet()
                sentence.wordList.indices.forEach { map[it] = it in indices }
            }
            hidden[sIdx] = map
        }
        return hidden to revealed
    }

    fun onWordTap(sentenceIndex: Int, wordIndex: Int) {
        val s = _state.value
        val sentence = s.sentences.getOrNull(sentenceIndex) ?: return
        val newHidden = s.hiddenState.toMutableMap()

        if (mode == "dictation") {
            // In dictation mode a tap on any word toggles the whole sentence and wordIndex is not
            // used. A revealed sentence becomes fully hidden, and any other sentence becomes fully
            // shown.
            val currentShowAll = s.allRevealed[sentenceIndex] == true
            val newMap = (newHidden[sentenceIndex] ?: emptyMap()).toMutableMap()
            sentence.wordList.indices.forEach { newMap[it] = currentShowAll }
            newHidden[sentenceIndex] = newMap

            val newRevealed = s.allRevealed.toMutableMap().apply { this[sentenceIndex] = !currentShowAll }
            _state.value = s.copy(hiddenState = newHidden, allRevealed = newRevealed)
        } else {
            val wordHidden = (newHidden[sentenceIndex] ?: emptyMap()).toMutableMap()
            // A missing entry counts as shown, so the first tap hides that word.
            wordHidden[wordIndex] = wordHidden[wordIndex] != true
            newHidden[sentenceIndex] = wordHidden
            _state.value = s.copy(hiddenState = newHidden)
        }
    }

    fun togglePlay() {
        val s = _state.value
        if (s.isPlaying) {
            player?.pause()
            _state.value = s.copy(isPlaying = false)
        } else {
            playCurrentSentence(fromStart = false)
        }
    }

    fun previous() {
        val s = _state.value
        if (s.currentIndex > 0) {
            _state.value = s.copy(currentIndex = s.currentIndex - 1)
        }
    }

    fun next() {
        val s = _state.value
        if (s.currentIndex < s.sentences.size - 1) {
            _state.value = s.copy(currentIndex = s.currentIndex + 1)
        }
    }

    /**
     * page is not range-checked. An index with no sentence makes playCurrentSentence and tick
     * return early.
     */
    fun setIndex(page: Int) {
        val s = _state.value
        if (page == s.currentIndex) return
        _state.value = s.copy(currentIndex = page)
    }

    fun playCurrentSentence(fromStart: Boolean) {
        val s = _state.value
        val p = player ?: return
        val sentence = s.sentences.getOrNull(s.currentIndex) ?: return
        if (audioUrl.isEmpty()) return
        // The media item is set and prepared only on the first play that has a player, a sentence
        // and a non-empty audioUrl.
        if (p.currentMediaItem == null) {
            p.setMediaItem(MediaItem.fromUri(audioUrl))
            p.prepare()
        }
        val cur = p.currentPosition / 1000.0
        // Playback resumes in place only within 0.1 s of the sentence start; otherwise it seeks to
        // the start. At 12.4 s with a start of 10.0 it seeks to 10000 ms, so resuming after a
        // mid-sentence pause restarts the sentence.
        if (fromStart || kotlin.math.abs(cur - sentence.start) > 0.1) {
            p.seekTo((kotlin.math.max(0.0, sentence.start) * 1000).toLong())
        }
        p.play()
        _state.value = s.copy(isPlaying = true)
    }

    private fun setupAudioObserver() {
        if (tickJob != null) return
        tickJob = viewModelScope.launch {
            while (isActive) {
                tick()
                delay(200)
            }
        }
    }

    private fun tick() {
        val s = _state.value
        val p = player ?: return
        if (!s.isPlaying) return
        val sentence = s.sentences.getOrNull(s.currentIndex) ?: return
        val end = sentence.end ?: return
        val currentSec = p.currentPosition / 1000.0
        // The check passes once the position is within 50 ms of end. With end 8.0 it pauses at the
        // first poll at or after 7.95 s.
        if (currentSec >= end - 0.05) {
            p.pause()
            _state.value = s.copy(isPlaying = false)
        }
    }

    /**
     * The jobs are cancelled before the player is released. Clearing loaded lets a later loadData
     * build a new player and reload the data.
     */
    fun teardown() {
        loadJob?.cancel()
        loadJob = null
        tickJob?.cancel()
        tickJob = null
        player?.release()
        player = null
        loaded = false
        audioUrl = ""
        _state.value = DictationUiState()
    }

    override fun onCleared() {
        teardown()
        super.onCleared()
    }
}

/*
 * Drives a follow-read screen. It loads a book's chapter list and one chapter's timed sentences,
 * plays the chapter audio clipped to the current sentence, records the user and requests a score
 * for that sentence's English text, and replays the recording. loadData builds two ExoPlayers and
 * starts loading. loadParagraphForChapter fills the sentences and starts a polling loop that
 * pauses the standard player at each sentence's end. All UI flags live in _state, which every
 * method replaces with copy(). teardown releases the players and resets the loaded flag, so
 * loadData can run again.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BookFollowReadViewModel : ViewModel() {

    /**
     * Single source of UI state; methods never mutate it in place, they replace it with a copy.
     */
    private val _state = MutableStateFlow(FollowReadUiState())
    val state: StateFlow<FollowReadUiState> = _state.asStateFlow()

    /**
     * Audio of the currently loaded chapter; playStandard does nothing while it is empty.
     */
    private var audioUrl: String = ""
    private var standardPlayer: ExoPlayer? = null
    private var standardTickJob: Job? = null
    private var loadJob: Job? = null
    private var myPlayer: ExoPlayer? = null
    /**
     * Last recording returned by FollowReadRecorder. It is cleared on page or chapter change, and
     * its identity is compared after evaluation to detect stale results.
     */
    private var myRecordingFile: File? = null
    /**
     * Makes loadData run once until teardown resets it.
     */
    private var loaded = false
    private var appContext: Context? = null
    // chapterGuid → (audio_url, List<FollowReadSentence>)
    private val chapterDataCache = mutableMapOf<String, Pair<String, List<FollowReadSentence>>>()

    fun loadData(context: Context, chapterGuid: String, bookGuid: String, startIndex: Int) {
        // Later calls are ignored entirely, including their startIndex.
        if (loaded) return
        loaded = true
        // Keeps only the application context, so no Activity is held beyond the ViewModel.
        appContext = context.applicationContext

        if (standardPlayer == null) {
            val standard = ExoPlayer.Builder(appContext!!).build()
            standardPlayer = standard
        }

        if (myPlayer == null) {
            val mine = ExoPlayer.Builder(appContext!!).build()
            // This listener only clears isPlayingRecording when the clip finishes.
            mine.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        _state.value = _state.value.copy(isPlayingRecording = false)
                    }
                }
            })
            myPlayer = mine
        }

        // The chapter list is loaded first so currentChapterIndex is known. The isActive check
        // stops sentence loading if teardown cancelled loadJob in between.
        loadJob = viewModelScope.launch {
            if (bookGuid.isNotEmpty()) {
                loadChapterList(bookGuid, chapterGuid)
            }
            if (!isActive) return@launch
            loadParagraphForChapter(chapterGuid, startIndex)
        }
    }

    private suspend fun loadChapterList(bookGuid: String, currentChapterGuid: String) {
        // Any failure is swallowed and leaves chapters unchanged.
        try {
            val chapterList = BookDetailRepository.getBookChapters(bookGuid)
            val chapters = chapterList.mapNotNull { dto ->
                val guid = dto.guid ?: return@mapNotNull null
                FollowReadChapter(guid = guid, name = dto.name ?: "", contentUrlFilepath = dto.content_url_filepath)
            }
            // An unknown guid gives -1, which is coerced to chapter 0.
            val idx = chapters.indexOfFirst { it.guid == currentChapterGuid }.coerceAtLeast(0)
            _state.value = _state.value.copy(chapters = chapters, currentChapterIndex = idx)
        } catch (_: Throwable) {}
    }

    fun switchChapter(index: Int) {
        val state = _state.value
        // Out-of-range indexes and the current chapter are ignored.
        if (index < 0 || index >= state.chapters.size || index == state.currentChapterIndex) return
        standardPlayer?.pause()
        _state.value = state.copy(
            currentChapterIndex = index,
            isStandardPlaying = false,
            score = 0,
            evaluation = null,
            hasRecording = false
        )
        // The previous chapter's recording must not be replayed or scored against new sentences.
        myRecordingFile = null
        val chapter = state.chapters[index]
        viewModelScope.launch {
            // A switched chapter always starts at its first sentence.
            loadParagraphForChapter(chapter.guid, 0)
        }
    }

    private suspend fun loadParagraphForChapter(chapterGuid: String, startIndex: Int) {
        // A cache hit skips the network. On an empty list, maxOf(0, -1) = 0, so currentIndex
        // becomes 0.
        chapterDataCache[chapterGuid]?.let { (url, cached) ->
            audioUrl = url
            _state.value = _state.value.copy(
                sentences = cached,
                loading = false,
                currentIndex = startIndex.coerceIn(0, maxOf(0, cached.size - 1))
            )
            // Safe to call repeatedly; only the first call starts the loop.
            setupStandardObserver()
            return
        }

        _state.value = _state.value.copy(loading = true)
        try {
            val paragraph = BookDetailRepository.getBookParagraphes(chapterGuid)
            // A null paragraph keeps the previous sentences and just ends loading.
            if (paragraph == null) {
                _state.value = _state.value.copy(loading = false)
                return
            }
            audioUrl = paragraph.audio_url ?: ""
            val lyricList = paragraph.lyric_list ?: emptyList()
            val sentences = lyricList.mapIndexed { index, lyric ->
                val en = lyric.content?.en?.joinToString(" ") { it.text ?: "" } ?: ""
                val startSec = ArticleReadingViewModel.parseTimestamp(lyric.timestamp ?: "00:00")
                // A sentence ends where the next line's timestamp starts; the last one is given
                // its start plus 5 seconds.
                val endSec = if (index + 1 < lyricList.size) {
                    ArticleReadingViewModel.parseTimestamp(lyricList[index + 1].timestamp ?: "00:00")
                } else startSec + 5.0
                FollowReadSentence(
                    en = en,
                    zh = lyric.content?.zh ?: "",
                    start = startSec,
                    end = endSec
                )
            }
            chapterDataCache[chapterGuid] = audioUrl to sentences
            // Unlike the cache branch, an out-of-range start resets to 0 instead of clamping.
            // Example: startIndex 12 with 10 sentences gives 0 here but 9 on a cache hit.
            val idx = if (startIndex in 1 until sentences.size) startIndex else 0
            _state.value = _state.value.copy(
                sentences = sentences,
                currentIndex = idx,
                loading = false
            )
            setupStandardObserver()
        } catch (_: Throwable) {
            _state.value = _state.value.copy(loading = false)
        }
    }

    fun onPageChanged(page: Int) {
        // Re-reporting the same page must not wipe the score or recording.
        if (page == _state.value.currentIndex) return
        _state.value = _state.value.copy(
            currentIndex = page,
            score = 0,
            evaluation = null,
            hasRecording = false
        )
        myRecordingFile = null
    }

    fun playStandard() {
        val state = _state.value
        val player = standardPlayer ?: return
        val sentence = state.sentences.getOrNull(state.currentIndex) ?: return
        if (audioUrl.isEmpty()) return

        // Reload the source when the chapter's audio has changed
        if (player.currentMediaItem?.localConfiguration?.uri?.toString() != audioUrl) {
            // The URI string comparison means the source is prepared only when the chapter audio
            // changes; otherwise it just seeks.
            player.setMediaItem(MediaItem.fromUri(audioUrl))
            player.prepare()
        }
        // Seconds to milliseconds, e.g. start 2.5 becomes 2500.
        player.seekTo((sentence.start * 1000).toLong())
        player.play()
        _state.value = state.copy(isStandardPlaying = true)
    }

    private fun setupStandardObserver() {
        // One polling loop serves the ViewModel's lifetime until teardown cancels it.
        if (standardTickJob != null) return
        standardTickJob = viewModelScope.launch {
            while (isActive) {
                val state = _state.value
                val player = standardPlayer
                if (player != null && state.isStandardPlaying) {
                    val sentence = state.sentences.getOrNull(state.currentIndex)
                    if (sentence != null) {
                        val currentSec = player.currentPosition / 1000.0
                        // The position is checked every 100 ms with a 50 ms margin. Example: end
                        // 7.0 pauses once the position reaches 6.95 s, detected up to 100 ms
                        // later.
                        if (currentSec >= sentence.end - 0.05) {
                            player.pause()
                            _state.value = state.copy(isStandardPlaying = false)
                        }
                    }
                }
                delay(100)
            }
        }
    }

    fun toggleRecording() {
        val state = _state.value
        if (state.isRecording) stopRecordingAndEvaluate() else beginRecording()
    }

    fun beginRecording() {
        val state = _state.value
        if (state.isRecording) return
        val ctx = appContext ?: return
        standardPlayer?.pause()
        // Stops the standard audio and clears the old score before capture starts.
        _state.value = _state.value.copy(isRecording = true, score = 0, evaluation = null, isStandardPlaying = false)
        FollowReadRecorder.startRecording(ctx)
    }

    private fun stopRecordingAndEvaluate() {
        val state = _state.value
        // May return null, in which case hasRecording becomes false.
        myRecordingFile = FollowReadRecorder.stopRecording()
        _state.value = _state.value.copy(isRecording = false, hasRecording = myRecordingFile != null)

        val sentence = state.sentences.getOrNull(state.currentIndex) ?: return
        // Sentences without English text are not scored, but hasRecording is already set.
        if (sentence.en.isEmpty()) return

        _state.value = _state.value.copy(isEvaluating = true)
        // Snapshot used after the suspend to check the result still belongs to this recording.
        val recorded = myRecordingFile
        viewModelScope.launch {
            val result = FollowReadRecorder.uploadAndEvaluate(sentence.en)
            val current = _state.value
            // Discards the result if the user re-recorded, changed page, or loaded another
            // sentence list while waiting. The list is compared by reference.
            if (myRecordingFile !== recorded || current.currentIndex != state.currentIndex ||
                current.sentences !== state.sentences
            ) {
                _state.value = current.copy(isEvaluating = false)
                return@launch
            }
            if (result != null) {
                _state.value = _state.value.copy(
                    isEvaluating = false,
                    score = result.overallValue.toInt(),
                    evaluation = result
                )
            } else {
                _state.value = _state.value.copy(isEvaluating = false)
                ToastManager.error("评分失败，请重试")
            }
        }
    }

    fun hasRecordPermission(): Boolean {
        val ctx = appContext ?: return false
        return FollowReadRecorder.hasPermission(ctx)
    }

    fun playMyRecording() {
        val file = myRecordingFile ?: return
        val player = myPlayer ?: return
        // A fresh media item each time, so playback always restarts the file from the beginning.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        player.prepare()
        player.seekTo(0)
        player.play()
        _state.value = _state.value.copy(isPlayingRecording = true)
    }

    /**
     * Order matters: the load is cancelled and the recorder stopped first, and the ticker is
     * cancelled before the players are released. chapterDataCache and audioUrl are not cleared, so
     * a later load can hit the cache.
     */
    fun teardown() {
        loadJob?.cancel()
        loadJob = null
        standardPlayer?.pause()
        myPlayer?.pause()
        if (_state.value.isRecording) {
            FollowReadRecorder.stopRecording()
        }

        standardTickJob?.cancel()
        standardTickJob = null

        standardPlayer?.release()
        standardPlayer = null

        myPlayer?.release()
        myPlayer = null

        loaded = false
        // Resets every flag, including chapters and sentences, to defaults.
        _state.value = FollowReadUiState()
    }

    override fun onCleared() {
        // Ensures players and the recorder are released when the ViewModel is destroyed.
        teardown()
        super.onCleared()
    }
}

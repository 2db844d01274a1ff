/*
 * Keeps one app-wide ExoPlayer together with the state of what it plays: book or course, chapter
 * list, current chapter, playing flag and mini-player visibility. Each piece of state is a
 * StateFlow the UI can collect. Callers first choose content with setCurrentBook or
 * setCurrentCourse. They then load or start audio with setCurrentChapter, playChapter,
 * seekToChapter or playCourseLesson, and later drive it with togglePlay, pause, stopAndDismiss or
 * reset. Player calls go through runOnMain, while most flow writes happen on the calling thread;
 * the last book and chapter are saved to SharedPreferences for reading back later.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * PlayerHub:全局 ExoPlayer 单例管理。
 *
 * - 持有当前书籍 / 课程、章节列表与播放状态
 * - miniPlayer 显隐由 `isActive` 控制
 */
object PlayerHub {

    /**
     * Keys in the "ttd_player" preferences file, written by persistLastPlayed and
     * persistLastChapter and read back by savedLastPlayedBook and savedLastPlayedChapterGuid.
     */
    private const val KEY_LAST_BOOK_GUID: String = "last_book_guid"
    private const val KEY_LAST_BOOK_TITLE: String = "last_book_title"
    private const val KEY_LAST_BOOK_COVER: String = "last_book_cover"
    private const val KEY_LAST_CHAPTER_GUID: String = "last_chapter_guid"

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /** 在主线程执行 block；非主线程时 post 到主线程。 */
    private inline fun runOnMain(crossinline block: () -> Unit) {
        // On the main thread the block runs at once, before runOnMain returns; from any other
        // thread it is posted, so the statements after a runOnMain call can run before the block
        // does.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * 全局播放器（懒初始化）。
     *
     * 创建时机：第一次访问 `PlayerHub.player` 时构建。
     *
     * 设置：
     * - `setHandleAudioBecomingNoisy(true)` —— 耳机拔出自动暂停
     * - `setWakeMode(WAKE_MODE_NETWORK)` —— 后台播放保持 CPU 与 Wi-Fi 唤醒
     */
    val player: ExoPlayer by lazy {
        ExoPlayer.Builder(TianTianTingDuApp.instance).build().apply {
            setHandleAudioBecomingNoisy(true)
            setWakeMode(C.WAKE_MODE_NETWORK)
            // This listener is how changes the player makes on its own (reaching the end, a
            // noisy-audio pause) reach _isPlaying and PlayInfoStore.
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying.value = isPlaying
                    PlayInfoStore.setIsPlaying(isPlaying)
                }
            })
        }
    }

    /** 当前内容类型，默认 LISTEN_READ（听读播放）。 */
    enum class ContentKind { LISTEN_READ, COURSE }

    /**
     * Chooses how openSourcePage routes: LISTEN_READ reads currentChapters, COURSE reads
     * currentCourseChapters.
     */
    private val _currentKind = MutableStateFlow(ContentKind.LISTEN_READ)
    val currentKindFlow: StateFlow<ContentKind> = _currentKind.asStateFlow()
    var currentKind: ContentKind
        get() = _currentKind.value
        set(value) { _currentKind.value = value }

    /**
     * 课程播放时的完整章节/课程列表（COURSE 模式使用）。
     * LISTEN_READ 模式下保持空列表。
     */
    data class CourseChapterEntry(
        val guid: String,
        val title: String,
        val lessons: List<CourseLessonEntry>
    )
    data class CourseLessonEntry(
        val guid: String,
        val title: String,
        val videoUrl: String,
        val durationSeconds: Int,
        val isFinished: Boolean
    )
    /**
     * Filled by setCurrentCourse; emptied by reset and by setCurrentBook whenever it does not take
     * its early return.
     */
    private val _currentCourseChapters = MutableStateFlow<List<CourseChapterEntry>>(emptyList())
    val currentCourseChapters: StateFlow<List<CourseChapterEntry>> = _currentCourseChapters.asStateFlow()

    /**
     * In COURSE mode this holds the course guid, which openSourcePage passes as courseGuid.
     */
    private val _currentBookGuid = MutableStateFlow("")
    val currentBookGuidFlow: StateFlow<String> = _currentBookGuid.asStateFlow()
    var currentBookGuid: String
        get() = _currentBookGuid.value
        set(value) { _currentBookGuid.value = value }

    private val _currentBookTitle = MutableStateFlow("")
    val currentBookTitleFlow: StateFlow<String> = _currentBookTitle.asStateFlow()
    var currentBookTitle: String
        get() = _currentBookTitle.value
        set(value) { _currentBookTitle.value = value }

    private val _currentBookCover = MutableStateFlow("")
    val currentBookCoverFlow: StateFlow<String> = _currentBookCover.asStateFlow()
    var currentBookCover: String
        get() = _currentBookCover.value
        set(value) { _currentBookCover.value = value }

    /** 当前书籍的章节列表。 */
    data class ChapterEntry(
        val guid: String,
        val name: String,
        val audioUrl: String,
        val videoUrl: String?,
        val learners: Int?
    )
    private val _currentChapters = MutableStateFlow<List<ChapterEntry>>(emptyList())
    val currentChapters: StateFlow<List<ChapterEntry>> = _currentChapters.asStateFlow()

    /**
     * In COURSE mode this holds a lesson guid, which currentCourseLessonEntry matches against the
     * lessons.
     */
    private val _currentChapterGuid = MutableStateFlow("")
    val currentChapterGuidFlow: StateFlow<String> = _currentChapterGuid.asStateFlow()
    var currentChapterGuid: String
        get() = _currentChapterGuid.value
        set(value) { _currentChapterGuid.value = value }

    /** Marks [guid] as the current chapter without loading its audio. */
    @JvmName("updateCurrentChapterGuid")
    fun setCurrentChapterGuid(guid: String) {
        currentChapterGuid = guid
    }

    /** 当前是否正在播放。 */
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** mini player 是否可见。 */
    private val _isActive = MutableStateFlow(false)
    val isActiveFlow: StateFlow<Boolean> = _isActive.asStateFlow()
    var isActive: Boolean
        get() = _isActive.value
        set(value) { _isActive.value = value }

    /**
     * Separate from isActive: stopAndDismiss sets it to true, while setCurrentBook,
     * setCurrentCourse and reset set it back to false.
     */
    private val _miniPlayerDismissed = MutableStateFlow(false)
    val miniPlayerDismissed: StateFlow<Boolean> = _miniPlayerDismissed.asStateFlow()

    /**
     * 当前是否在沉浸式播放页面（文章阅读页）。
     * 由 enterImmersivePlayerPage / exitImmersivePlayerPage 维护。
     */
    private val _isOnArticleReadingPage = MutableStateFlow(false)
    val isOnArticleReadingPageFlow: StateFlow<Boolean> = _isOnArticleReadingPage.asStateFlow()

    /** Synchronous read of [isOnArticleReadingPageFlow]. */
    val isOnArticleReadingPage: Boolean get() = _isOnArticleReadingPage.value

    /** 避免多层 PlayerReading 叠加时误判（配对进入/离开）。 */
    private var immersivePageDepth: Int = 0

    fun enterImmersivePlayerPage() {
        // Nested pages stack: two enters give depth 2, the first exit leaves 1 so the flag stays
        // true, and only the second exit turns it false.
        immersivePageDepth++
        _isOnArticleReadingPage.value = immersivePageDepth > 0
    }

    fun exitImmersivePlayerPage() {
        // Clamping at zero means an unmatched exit cannot push the depth negative, which would
        // make a later enter leave the flag false.
        immersivePageDepth = max(0, immersivePageDepth - 1)
        _isOnArticleReadingPage.value = immersivePageDepth > 0
    }

    /** 设置 mini player 是否已被关闭。 */
    fun setMiniPlayerDismissed(dismissed: Boolean) {
        _miniPlayerDismissed.value = dismissed
    }

    /** 切到一本新书，重置状态并记录到 _currentBookGuid。 */
    fun setCurrentBook(guid: String, title: String, cover: String, chapters: List<ChapterEntry> = emptyList()) {
        // For the same book with a non-empty list, only the chapter list may change, and only when
        // its size differs. For example, 12 new entries replace 10 stored ones, but 10 different
        // entries keep the old list. Title, cover, kind, visibility and saved preferences are left
        // untouched.
        if (currentBookGuid == guid && chapters.isNotEmpty()) {
            // 同一本书：仅在章节数量变化时更新章节列表
            if (_currentChapters.value.size != chapters.size) {
                _currentChapters.value = chapters
            }
            return
        }
        // The chapter guid is cleared only for a different book, so re-selecting the same book
        // with an empty list keeps the current chapter.
        if (currentBookGuid != guid) currentChapterGuid = ""
        currentBookGuid = guid
        currentBookTitle = title
        currentBookCover = cover
        _currentChapters.value = chapters
        // 重置音频书状态
        _currentKind.value = ContentKind.LISTEN_READ
        _currentCourseChapters.value = emptyList()
        // Choosing a book makes the mini player visible before any audio is loaded.
        _isActive.value = true
        _miniPlayerDismissed.value = false
        persistLastPlayed(guid, title, cover)
    }

    /**
     * Lazy, so the preferences file is opened on the first save or read.
     */
    private val prefs: SharedPreferences by lazy {
        TianTianTingDuApp.instance.getSharedPreferences("ttd_player", Context.MODE_PRIVATE)
    }

    private fun persistLastPlayed(guid: String, title: String, cover: String) {
        if (guid.isBlank()) return
        // Failures are swallowed and apply() writes asynchronously, so a save never throws to the
        // caller.
        runCatching {
            prefs.edit()
                .putString(KEY_LAST_BOOK_GUID, guid)
                .putString(KEY_LAST_BOOK_TITLE, title)
                .putString(KEY_LAST_BOOK_COVER, cover)
                .apply()
        }
    }

    private fun persistLastChapter(chapterGuid: String) {
        if (chapterGuid.isBlank()) return
        runCatching {
            prefs.edit()
                .putString(KEY_LAST_CHAPTER_GUID, chapterGuid)
                .apply()
        }
    }

    fun savedLastPlayedBook(): Triple<String, String, String>? {
        // A missing or blank guid yields null; a missing title or cover becomes "".
        val guid = runCatching { prefs.getString(KEY_LAST_BOOK_GUID, null) }.getOrNull() ?: return null
        if (guid.isBlank()) return null
        val title = runCatching { prefs.getString(KEY_LAST_BOOK_TITLE, "") }.getOrNull().orEmpty()
        val cover = runCatching { prefs.getString(KEY_LAST_BOOK_COVER, "") }.getOrNull().orEmpty()
        return Triple(guid, title, cover)
    }

    fun savedLastPlayedChapterGuid(): String? {
        return runCatching { prefs.getString(KEY_LAST_CHAPTER_GUID, null) }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /** 切到一章新章节，加载音频并准备播放。 */
    fun setCurrentChapter(guid: String, audioUrl: String) {
        // The guid is set and saved even when there is no audio, so the UI and the stored last
        // chapter still move.
        currentChapterGuid = guid
        persistLastChapter(guid)
        if (audioUrl.isEmpty()) {
            // 没有音频，只更新 UI 显示
            return
        }
        // setMediaItem 不会自动 play；保持当前 isPlaying 状态
        runOnMain {
            // Compares the loaded item's URI string with audioUrl; when they match the item is
            // kept, so selecting the same chapter again does not restart or re-prepare it.
            val existing = runCatching {
                player.currentMediaItem?.localConfiguration?.uri?.toString()
            }.getOrNull()
            if (existing != audioUrl) {
                player.setMediaItem(MediaItem.fromUri(audioUrl))
                player.prepare()
            }
        }
        // Set on the calling thread, so from a background thread this can happen before the posted
        // player block runs.
        _isActive.value = true
    }

    /** 在播放中切到 [guid] 章；章节项没有音频地址时先取章节详情里的 audio_url。 */
    suspend fun seekToChapter(guid: String) {
        // Only the LISTEN_READ chapter list is searched; an unknown guid returns with nothing
        // changed.
        val chapter = _currentChapters.value.find { it.guid == guid } ?: return
        val audioUrl = chapter.audioUrl.ifEmpty {
            // If the fetch throws, the return inside getOrElse exits seekToChapter with nothing
            // changed; if it yields null, audioUrl becomes "" and playChapter only updates the
            // guid and visibility.
            runCatching { BookDetailRepository.getBookParagraphes(guid)?.audio_url }.getOrElse { return }.orEmpty()
        }
        persistLastChapter(guid)
        playChapter(chapter.copy(audioUrl = audioUrl))
    }

    /** 打开 [guid] 章的来源页（听读：文章阅读页）。 */
    suspend fun openChapter(guid: String) {
        // The guid is not saved to preferences here.
        setCurrentChapterGuid(guid)
        openSourcePage()
    }

    /** 切换播放/暂停；若 player 未加载音频则自动加载第一章音频。 */
    fun togglePlay() {
        // Does nothing until something has set isActive, for example setCurrentBook or one of the
        // play methods.
        if (!_isActive.value) return
        // 必须在主线程操作 ExoPlayer
        runOnMain {
            // Buffering while playWhenReady and the flag are both true also counts as playing, so
            // a tap during buffering pauses instead of calling play again.
            if (player.isPlaying || (_isPlaying.value && player.playWhenReady && player.playbackState == Player.STATE_BUFFERING)) {
                player.pause()
                _isPlaying.value = false
            } else {
                // 第一次播放还没设置音频，加载第一章
                if (player.currentMediaItem == null) {
                    val chapter = _currentChapters.value.firstOrNull()
                    if (chapter != null) {
                        // This already runs on the main thread, so the runOnMain inside
                        // setCurrentChapter runs at once and the item is set before the check
                        // below.
                        setCurrentChapter(chapter.guid, chapter.audioUrl)
                    }
                }
                // ✅ 播放结束后重新播放：如果已到结尾，从头开始
                if (player.playbackState == Player.STATE_ENDED) {
                    // At STATE_ENDED, play() alone would not restart, so the position is moved
                    // back to the start of the current item.
                    player.seekTo(0)
                }
                player.play()
                // The flag is set ahead of the player when a media item is loaded. The listener's
                // onIsPlayingChanged later corrects it if playback does not start.
                _isPlaying.value = player.currentMediaItem != null
            }
            // Sends the final value of the flag to PlayInfoStore after either branch.
            PlayInfoStore.setIsPlaying(_isPlaying.value)
        }
    }

    /**
     * 仅同步 PlayerHub 内部的 [_isPlaying] 标志，不调用 PlayInfoStore.setIsPlaying。
     */
    fun setIsPlaying(playing: Boolean) {
        // Changes only the local flow; PlayInfoStore keeps its own value until another call
        // updates it.
        _isPlaying.value = playing
    }

    /**
     * 暂停音频。
     * 内封 runOnMain，调用方可在任意线程调用；pause 的异常由 runCatching 兜底。
     */
    fun pause() {
        runOnMain {
            runCatching {
                player.pause()
            }
            // The flag is cleared even if pause() throws.
            _isPlaying.value = false
            PlayInfoStore.setIsPlaying(false)
        }
    }

    /**
     * 直接播放传入的章节：有音频地址时加载并立即播放。
     */
    fun playChapter(chapter: ChapterEntry) {
        // Not saved to preferences here; seekToChapter saves it before calling.
        currentChapterGuid = chapter.guid
        // Unlike setCurrentChapter, this sets the item even when the URL is unchanged, so
        // replaying the same chapter starts from the beginning. With an empty URL only the guid
        // and visibility change.
        chapter.audioUrl.length.takeIf { it > 0 }?.let {
            runOnMain {
                player.setMediaItem(MediaItem.fromUri(chapter.audioUrl))
                player.prepare()
                player.play()
                _isPlaying.value = true
                PlayInfoStore.setIsPlaying(true)
            }
        }
        _isActive.value = true
    }

    /**
     * 切到课程内容（COURSE 模式）。
     */
    fun setCurrentCourse(guid: String, title: String, cover: String,
                         chapters: List<CourseChapterEntry>,
                         currentLessonGuid: String) {
        // Does not stop or clear the current media item and does not persist anything.
        _currentKind.value = ContentKind.COURSE
        currentBookGuid = guid
        currentBookTitle = title
        currentBookCover = cover
        _currentCourseChapters.value = chapters
        // With the book chapters cleared, togglePlay cannot auto-load a first chapter and
        // seekToChapter finds no chapter while a course is selected.
        _currentChapters.value = emptyList()
        currentChapterGuid = currentLessonGuid
        _isActive.value = true
        _miniPlayerDismissed.value = false
    }

    /** 播放课程课时视频 */
    fun playCourseLesson(lesson: CourseLessonEntry) {
        // With an empty video URL nothing changes, not even the current guid.
        if (lesson.videoUrl.isEmpty()) return
        currentChapterGuid = lesson.guid
        runOnMain {
            player.setMediaItem(MediaItem.fromUri(lesson.videoUrl))
            player.prepare()
            player.play()
            _isPlaying.value = true
            PlayInfoStore.setIsPlaying(true)
        }
        _isActive.value = true
    }

    /** 获取当前播放位置（秒），打开 VideoPlayer 时作为起始位置 */
    fun getCurrentSeconds(): Int {
        // Integer division truncates, so 65,999 ms gives 65 s; if the read throws, the result is
        // 0, and negative values are clamped to 0.
        return runCatching {
            (player.currentPosition / 1000).toInt()
        }.getOrDefault(0).coerceAtLeast(0)
    }

    /** 获取当前课程的完整 CourseLessonEntry */
    fun currentCourseLessonEntry(): CourseLessonEntry? {
        // Lessons from all chapters are flattened and the first guid match wins.
        return currentCourseChapters.value
            .flatMap { it.lessons }
            .find { it.guid == currentChapterGuid }
    }

    /** 打开当前内容的来源页：听读跳转文章阅读页，课程跳转 VideoPlayer 页或课程详情页 */
    fun openSourcePage() {
        when (_currentKind.value) {
            ContentKind.LISTEN_READ -> {
                // Navigation needs both guids; otherwise nothing is pushed.
                if (currentBookGuid.isNotEmpty() && currentChapterGuid.isNotEmpty()) {
                    Router.push(AppDestination.ArticleReading(currentBookGuid, currentChapterGuid))
                }
            }
            ContentKind.COURSE -> {
                val lesson = currentCourseLessonEntry()
                if (lesson != null) {
                    // progress is the shared player's current position in seconds, so the video
                    // page opens where playback has reached.
                    Router.push(
                        AppDestination.VideoPlayer(
                            lessonGuid = lesson.guid,
                            courseGuid = currentBookGuid,
                            videoUrl = lesson.videoUrl,
                            duration = lesson.durationSeconds,
                            progress = getCurrentSeconds(),
                            title = lesson.title,
                        )
                    )
                } else if (currentBookGuid.isNotEmpty()) {
                    // Reached when no lesson matches the current guid; if the course guid is also
                    // empty, nothing is pushed.
                    Router.push(AppDestination.CourseDetail(courseGuid = currentBookGuid))
                }
            }
        }
    }

    /** 停止并隐藏 mini player（彻底退出场景用）。 */
    fun stopAndDismiss() {
        runOnMain {
            runCatching {
                player.pause()
                player.clearMediaItems()
            }
        }
        // These flow updates run immediately, while the pause and clear above may still be waiting
        // on the main thread.
        _isPlaying.value = false
        _isActive.value = false
        // true marks a user dismissal; reset leaves this false.
        _miniPlayerDismissed.value = true
        PlayInfoStore.setIsPlaying(false)
    }

    /** 重置 PlayerHub 到初始状态。 */
    fun reset() {
        runOnMain {
            runCatching {
                player.pause()
                player.clearMediaItems()
            }
        }
        // Unlike stopAndDismiss, this clears all content state. Saved preferences are not removed,
        // so savedLastPlayedBook still returns the last book.
        currentBookGuid = ""
        currentBookTitle = ""
        currentBookCover = ""
        _currentChapters.value = emptyList()
        currentChapterGuid = ""
        _currentKind.value = ContentKind.LISTEN_READ
        _currentCourseChapters.value = emptyList()
        _isPlaying.value = false
        _isActive.value = false
        _miniPlayerDismissed.value = false
    }
}

/*
 * Builds the listening and reading page for one chapter. ArticleReadingScreen joins
 * ArticleReadingViewModel, the shared PlayerHub player and several stores into a header, tabs,
 * optional inline video, current-sentence actions and a bottom controller; sheets and dialogs are
 * switched on by local flags. The chapter on screen lives in a MutableState that prev and next
 * move through launchArticleAction and switchChapter, and only after a load succeeds. openBook
 * runs once on entry to register the book and choose a resume point. articleDisposableEffect
 * installs casting callbacks and hands the switch job and watch-time counters to the dispose step.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 文章阅读页（听读播放页）。
 *
 * 布局：顶栏（返回 + 标题）、Tab（原文 / 单词 / 笔记）、视频章节的播放器、当前句的收藏与笔记、
 * 底部控制栏 [BottomController]。弹层：阅读设置 [ReadingSettingsSheet]、查词 [DictPopupSheet]、
 * 笔记编辑、全屏视频 [FullScreenVideoOverlay]。
 *
 * 播放用进程内唯一的 PlayerHub.player（PlaybackService 发布的同一个），离开页面时只拆本页的
 * 监听与时钟，播放继续，由 mini player 接管。
 *
 * @param resumeSec 大于 0 时从该秒开始播放，否则用 PlayInfoStore 暂存的续播位置。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticleReadingScreen(bookGuid: String, articleGuid: String, resumeSec: Int = 0) {
    // Remembered without keys, so the same view model serves every chapter the page switches to
    // while it stays in composition.
    val vm = remember { ArticleReadingViewModel() }
    val scope = rememberCoroutineScope()
    // The chapter on screen: starts at the route's chapter and follows prev / next and auto-advance.
    val currentArticleGuid = remember { mutableStateOf(articleGuid) }
    // Holds the prev or next switch that is still running, so launchArticleAction can cancel it
    // before starting another.
    val chapterSwitchJob = remember { mutableStateOf<Job?>(null) }
    // The time of the last watch tick. It starts at entry, so the first tick measures from the
    // moment the page opened.
    val lastWatchTickAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Whole seconds watched that have not been reported yet. The dispose step reads it through
    // this holder when the page leaves.
    val watchAccumulated = remember { mutableIntStateOf(0) }

    val detail by vm.bookDetail.collectAsState()
    val lyrics by vm.lyricList.collectAsState()
    val currentIndex by vm.currentIndex.collectAsState()
    val playbackMode by vm.playbackMode.collectAsState()
    val hideVideo by ReadingSettingsStore.hideVideoPlayer.collectAsState()
    val notes by ArticleNoteStore.items.collectAsState()
    val collected by CollectSentenceStore.items.collectAsState()

    // The tab index matches the position in the label list below: 0 text, 1 words, anything else
    // notes.
    var tab by remember { mutableIntStateOf(0) }
    var controlHidden by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showDict by remember { mutableStateOf(false) }
    var fullScreen by remember { mutableStateOf(false) }
    var showCasting by remember { mutableStateOf(false) }
    val subtitleMode by vm.subtitleMode.collectAsState()
    val isCasting by CastingManager.isCasting.collectAsState()
    // A non-null sentence opens the note dialog for that sentence; setting it back to null closes
    // the dialog.
    var noteTarget by remember { mutableStateOf<LyricItem?>(null) }
    // One lookup object is shared: queryWord fills it and the dictionary sheet reads from it.
    val lookup = remember { WordLookupState() }

    // Entering marks the immersive page (the mini player hides); leaving reports watch time and
    // progress, saves the resume position and stops the page's observers.
    DisposableEffect(Unit) {
        // The states go in as holders, not values, so the dispose step reads the switch job, tick
        // time, seconds and chapter as they are at leave time.
        articleDisposableEffect(vm, bookGuid, currentArticleGuid, chapterSwitchJob, lastWatchTickAt, watchAccumulated, this)
    }

    // Keyed on Unit, so it runs once per entry. It uses the route's articleGuid, and chapter
    // switches never re-run it.
    LaunchedEffect(Unit) {
        ReadingSettingsStore.load()
        openBook(vm, bookGuid, articleGuid, resumeSec)
    }

    // 连播：VM 切到下一章后把页面的当前章跟上
    LaunchedEffect(vm) { vm.requestNextChapterGuid.collect(ArticleGuidCollector(vm, currentArticleGuid)) }
    // 定时关闭：到点时暂停
    LaunchedEffect(vm) { ReadingSettingsStore.sleepTimerFired.collect(PlaybackToggleCollector(vm)) }

    // 观看时长：播放中每 5 秒累积一次（单次最多 15 秒），离开页面时连同未满的部分一起上报。
    LaunchedEffect(vm) {
        while (true) {
            delay(5000)
            val now = System.currentTimeMillis()
            if (vm.isPlaying.value) {
                // Example: if a tick arrives 60 s after the last one, for instance after the
                // process was held up, 60 is capped to 15. A negative gap from a clock change is
                // raised to 0.
                watchAccumulated.intValue += ((now - lastWatchTickAt.longValue) / 1000).toInt().coerceIn(0, 15)
            }
            // The tick time moves on even while paused, so paused time is never added by a later
            // tick.
            lastWatchTickAt.longValue = now
        }
    }

    // 切到后台时按设置暂停
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a new observer, and the returned result
    // handles the old one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && ReadingSettingsStore.pauseOnBackground.value && vm.isPlaying.value) {
                vm.pausePlayback()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ArticleReadingObserverDisposeEffect(lifecycleOwner, observer)
    }

    // Both popup callbacks open the same dictionary sheet.
    val onWordDoubleTap: (String) -> Unit = { word ->
        queryWord(scope, vm, lookup, word, onShowPopup = { showDict = true }, onShowLearningPopup = { showDict = true })
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(28.dp).clickable { Router.pop() },
                tint = Theme.textPrimary,
            )
            Text(
                text = detail?.title ?: "",
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                color = Theme.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            listOf("原文", "单词", "笔记").forEachIndexed { i, label ->
                Text(
                    label,
                    modifier = Modifier.clickable { tab = i }.padding(vertical = 8.dp, horizontal = 16.dp),
                    color = if (tab == i) Theme.primary else Theme.textSecondary,
                    fontWeight = if (tab == i) FontWeight.SemiBold else FontWeight.Normal,
                    fontSize = 14.sp,
                )
            }
        }

        // The inline player is shown only in video mode, when the setting does not hide it, and
        // not while the full-screen overlay is up. That way only one of the two player views shows
        // at a time.
        if (playbackMode == ArticleReadingViewModel.PlaybackMode.Video && !hideVideo && !fullScreen) {
            CustomVideoPlayer(
                PlayerHub.player,
                vm,
                false,
                { fullScreen = true },
                { showCasting = true },
                Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            )
        }

        // weight(1f) gives the tab content all the height left between the header rows and the
        // sentence row plus bottom controller.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                0 -> SentenceList(vm, Modifier.fillMaxSize(), onWordDoubleTap)
                // The word tab gets each lyric as an English and Chinese pair, in lyric order.
                1 -> ArticleVocabTab(bookGuid, currentArticleGuid.value, lyrics.map { it.en to it.zh })
                else -> ArticleNotesTab(
                    notes.filter { it.articleGuid == currentArticleGuid.value },
                    collected.filter { it.articleGuid == currentArticleGuid.value },
                )
            }
        }

        // 当前句：收藏 / 笔记
        val sentence = lyrics.getOrNull(currentIndex)
        if (sentence != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
            ) {
                // A collected sentence is matched by chapter guid plus English text, which is the
                // same pair that remove is called with.
                val isCollected = collected.any { it.articleGuid == currentArticleGuid.value && it.textEn == sentence.en }
                Text(
                    if (isCollected) "已收藏" else "收藏句子",
                    color = Theme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        if (isCollected) {
                            CollectSentenceStore.remove(currentArticleGuid.value, sentence.en)
                        } else {
                            // A success toast is shown only when adding; removing gives no toast.
                            CollectSentenceStore.add(bookGuid, currentArticleGuid.value, sentence.en, sentence.zh, detail?.title ?: "")
                            ToastManager.success("已收藏句子")
                        }
                    },
                )
                Text("笔记", color = Theme.primary, fontSize = 12.sp, modifier = Modifier.clickable { noteTarget = sentence })
            }
        }

        // Both buttons go through launchArticleAction; only forward is flipped for the previous
        // chapter.
        BottomController(
            vm = vm,
            articleGuid = currentArticleGuid.value,
            bookGuid = bookGuid,
            hidden = controlHidden,
            onToggleControlHidden = { controlHidden = !controlHidden },
            onMore = { showSettings = true },
            onPrev = { launchArticleAction(scope, chapterSwitchJob, currentArticleGuid, vm, bookGuid, forward = false) },
            onNext = { launchArticleAction(scope, chapterSwitchJob, currentArticleGuid, vm, bookGuid) },
        )
    }

    if (showSettings) {
        ModalBottomSheet(onDismissRequest = { showSettings = false }) {
            // Copying detail into a local val lets the lambdas below smart-cast d after the
            // pdf_url null check.
            val d = detail
            ReadingSettingsSheet(
                hasAnalysis = d?.ai_analysis_status == 2,
                hasPdf = !d?.pdf_url.isNullOrEmpty(),
                onAnalysis = { Router.push(AppDestination.AiAnalysis(currentArticleGuid.value, null)) },
                onDownloadPdf = { d?.pdf_url?.let { Router.push(AppDestination.WebView(it, d.title ?: "")) } },
                onDictation = { openPractice(vm, currentArticleGuid.value, "dictation") },
                onWrite = { openPractice(vm, currentArticleGuid.value, "write") },
                onClose = { showSettings = false },
            )
        }
    }

    // 投屏中手机端静音跟播；停止投屏或离开页面时恢复音量。
    LaunchedEffect(isCasting) { if (isCasting) PlayerHub.player.volume = 0f }
    if (showCasting) {
        ModalBottomSheet(onDismissRequest = { showCasting = false }) {
            CastingPopupView(
                title = detail?.title ?: "",
                videoUrl = detail?.resolveVideoUrl(subtitleMode) ?: detail?.effectiveVideoUrl ?: "",
                fileName = null,
                isFallback = false,
                subtitleMode = subtitleMode,
                onSubtitleModeChange = vm::switchSubtitleMode,
                onClose = { showCasting = false },
            )
        }
    }

    if (showDict) {
        ModalBottomSheet(onDismissRequest = { showDict = false }) {
            DictPopupSheet(
                info = DictPopupInfo(lookup.word, lookup.phonetic, lookup.entries, lookup.source),
                isLoading = lookup.isLoading,
                showAddButton = lookup.detailId != null,
                onAddToVocab = {
                    val id = lookup.detailId
                    if (id != null) scope.launch {
                        if (collectWord(id)) ToastManager.success("已加入生词本") else ToastManager.error("加入失败，请稍后重试")
                    }
                },
                onPlayAudio = {
                    val youdao = "https://dict.youdao.com/dictvoice?type=2&audio=" + URLEncoder.encode(lookup.word, "UTF-8")
                    AudioPlayerManager.play(lookup.voiceUrl?.takeIf { it.isNotEmpty() } ?: youdao, youdao)
                },
            )
        }
    }

    noteTarget?.let { target ->
        val existing = ArticleNoteStore.noteForSentence(currentArticleGuid.value, target.en)
        // The draft is remembered per target, so opening the dialog for another sentence starts
        // from that sentence's saved note or an empty field.
        var text by remember(target) { mutableStateOf(existing?.noteContent ?: "") }
        AlertDialog(
            onDismissRequest = { noteTarget = null },
            title = { Text("笔记") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(target.en, fontSize = 13.sp, color = Theme.textSecondary)
                    OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (text.isNotBlank()) {
                        val now = System.currentTimeMillis()
                        ArticleNoteStore.upsert(
                            ArticleNote(
                                id = existing?.id ?: UUID.randomUUID().toString(),
                                bookGuid = bookGuid,
                                articleGuid = currentArticleGuid.value,
                                textEn = target.en,
                                textZh = target.zh,
                                articleTitle = detail?.title ?: "",
                                noteContent = text.trim(),
                                createdAt = existing?.createdAt ?: now,
                                updatedAt = now,
                            )
                        )
                    }
                    noteTarget = null
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { noteTarget = null }) { Text("取消") } },
        )
    }

    if (fullScreen) {
        FullScreenVideoOverlay(
            vm = vm,
            onTapCycleSubtitle = {
                vm.switchSubtitleMode(
                    if (vm.subtitleMode.value == VideoSubtitleMode.HardSub) VideoSubtitleMode.NoSub else VideoSubtitleMode.HardSub
                )
            },
            onExit = { fullScreen = false },
        )
    }
}

/** 笔记 Tab：本章的笔记与收藏的句子。 */
@Composable
private fun ArticleNotesTab(notes: List<ArticleNote>, sentences: List<CollectedSentence>) {
    // With nothing to show, the tab shows a centered placeholder instead of an empty list.
    if (notes.isEmpty() && sentences.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无笔记", color = Theme.textSecondary, fontSize = 14.sp)
        }
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Notes are listed newest edit first, then collected sentences newest first. Both lists
        // share one LazyColumn, so their ids must not clash, because keys must be unique across
        // the whole list.
        items(notes.sortedByDescending { it.updatedAt }, key = { it.id }) { note ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(note.textEn, fontSize = 13.sp, color = Theme.textSecondary)
                Text(note.noteContent, fontSize = 15.sp, color = Theme.textPrimary)
            }
        }
        items(sentences.sortedByDescending { it.createdAt }, key = { it.id }) { s ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text("★ ${s.textEn}", fontSize = 15.sp, color = Theme.textPrimary)
                Text(s.textZh, fontSize = 13.sp, color = Theme.textSecondary)
            }
        }
    }
}

/** 听写 / 默写：暂停、记下续播位置，再打开练习页。 */
private fun openPractice(vm: ArticleReadingViewModel, articleGuid: String, mode: String) {
    // togglePlay is called only when playing, because calling it on a paused player would start
    // playback instead.
    if (vm.isPlaying.value) vm.togglePlay(PlayInfoStore.speed.value)
    // openBook reads this saved position back through consumeResumePosition when the page opens
    // again without an explicit resumeSec.
    PlayInfoStore.saveResumePosition(articleGuid, vm.currentTime.value)
    // maxOf turns a negative current index, such as -1, into 0, so the practice page always gets a
    // valid start.
    Router.push(AppDestination.DictationWrite(articleGuid, mode, maxOf(0, vm.currentIndex.value)))
}

/**
 * 打开页面：登记书与章节列表（PlayerHub 给 mini player，PlayInfoStore 给上一章 / 下一章），再加载本章。
 * 本章已在共享播放器里时（从 mini player 回来）从当前位置接着放。
 */
private suspend fun openBook(vm: ArticleReadingViewModel, bookGuid: String, articleGuid: String, resumeSec: Int) {
    // A failed chapter request counts as no chapters. The stored chapter list is then left as it
    // was, and PlayerHub gets an empty list.
    val chapters = runCatching { BookDetailRepository.getBookChapters(bookGuid) }.getOrDefault(emptyList())
    // The cached title and cover are used only when PlayInfoStore already holds this same book;
    // otherwise they start empty.
    var title = PlayInfoStore.bookTitle.takeIf { PlayInfoStore.bookGuid == bookGuid }.orEmpty()
    var cover = PlayInfoStore.bookCover.takeIf { PlayInfoStore.bookGuid == bookGuid }.orEmpty()
    if (title.isEmpty()) {
        // The book detail is fetched only when no title is cached, and a failed fetch leaves the
        // title and cover empty.
        runCatching { BookDetailRepository.getBookDetail(bookGuid) }.getOrNull()?.let {
            title = it.title.orEmpty()
            cover = it.cover_url_filepath.orEmpty()
        }
    }
    if (chapters.isNotEmpty()) {
        PlayInfoStore.setChapterList(chapters.map { PlayChapterItem(it.guid ?: "", it.name ?: "") }, bookGuid, title, cover)
    }
    PlayerHub.setCurrentBook(
        bookGuid, title, cover,
        chapters.mapNotNull { c ->
            PlayerHub.ChapterEntry(c.guid ?: return@mapNotNull null, c.name ?: "", c.content_url_filepath.orEmpty(), c.video_url_filepath, c.learners)
        },
    )
    // Must be checked before setCurrentChapterGuid, because that call changes the guid this test
    // compares against.
    val alreadyLoaded = PlayerHub.currentChapterGuid == articleGuid && PlayerHub.player.currentMediaItem != null
    // Priority order is explicit resumeSec, then the live player position, then the stored
    // position. Example: resumeSec 0 with this chapter already playing at 83500 ms gives 83.5 s.
    // The stored position is consumed only in the last case.
    val resume: Double? = when {
        resumeSec > 0 -> resumeSec.toDouble()
        alreadyLoaded -> PlayerHub.player.currentPosition / 1000.0
        else -> PlayInfoStore.consumeResumePosition(articleGuid)
    }
    PlayerHub.setCurrentChapterGuid(articleGuid)
    // When loadArticle returns null the page stops here without seeking.
    vm.loadArticle(articleGuid, autoPlay = true) ?: return
    // A null or zero resume point starts from wherever loadArticle leaves the player.
    if (resume != null && resume > 0) vm.seekTo(resume)
}

/**
 * 页面的 DisposableEffect：进入时登记沉浸式播放页与投屏回调，离开时由 [ArticleReadingDisposeEffect] 收尾。
 * stateA / stateB / stateC：切章任务、上次计时时刻、累积观看秒数。
 */
@Suppress("UNCHECKED_CAST")
internal fun articleDisposableEffect(
    model: ArticleReadingViewModel,
    bookGuid: String,
    articleGuid: MutableState<String>,
    stateA: MutableState<*>,
    stateB: MutableState<*>,
    stateC: MutableState<*>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    PlayerHub.enterImmersivePlayerPage()
    // 投屏：远端播完连播下一章（无下一章时结束），停止或断开后回手机续播；离开时由 dispose 清掉。
    CastingManager.onVideoEnded = { model.requestNextFromCasting(PlayInfoStore.nextChapterGuid(articleGuid.value).orEmpty()) }
    CastingManager.onCastingStopped = model::resumeLocalAfterCastingStopped
    // The returned result does the leave-time work, with the untyped holders cast back to their
    // real types.
    return ArticleReadingDisposeEffect(
        model,
        bookGuid,
        stateA as MutableState<Job?>,
        stateB as MutableState<Long>,
        stateC as MutableState<Int>,
        articleGuid,
    )
}

/**
 * 上一章 / 下一章按钮：取消还没完成的切章，按循环模式取相邻章节（没有时提示），切过去。
 * stateA：切章任务；stateB：页面当前章。
 */
@Suppress("UNCHECKED_CAST")
internal fun launchArticleAction(
    scope: CoroutineScope,
    stateA: MutableState<*>,
    stateB: MutableState<*>,
    model: ArticleReadingViewModel,
    guid: String,
    forward: Boolean = true,
): Job? {
    val chapterSwitchJob = stateA as MutableState<Job?>
    val articleGuid = stateB as MutableState<String>
    // Neighbours are looked up from the page's current chapter in PlayInfoStore's list, using the
    // order of that list.
    val target = if (forward) PlayInfoStore.nextChapterGuid(articleGuid.value) else PlayInfoStore.previousChapterGuid(articleGuid.value)
    // With no neighbour, only a toast is shown; any switch already running is not cancelled.
    if (target == null) {
        ToastManager.show(if (forward) "已经是最后一章" else "已经是第一章")
        return null
    }
    // Cancelling first keeps at most one switch running, so quick repeated taps end on the last
    // target.
    chapterSwitchJob.value?.cancel()
    val job = scope.launch {
        // guid here is the book guid passed through to the switch helpers.
        if (forward) switchToNextChapter(model, guid, target, articleGuid)
        else switchToPrevChapter(model, guid, target, articleGuid)
    }
    chapterSwitchJob.value = job
    return job
}

/**
 * 手动切章：记下离开那章的进度，加载 [chapterGuid]（原来在播就接着播）；加载成功才登记为当前章并回调 [onSwitched]。
 */
internal suspend fun switchChapter(
    model: ArticleReadingViewModel,
    bookGuid: String,
    chapterGuid: String,
    onSwitched: () -> Unit,
) {
    // The leaving chapter is taken from PlayerHub before the load, which may change it.
    val leaving = PlayerHub.currentChapterGuid
    // Current time is cut to whole seconds, for example 83.9 becomes 83, before it is stored with
    // the effective duration.
    ChapterProgressStore.upsertProgressDetached(bookGuid, leaving, model.currentTime.value.toInt(), model.getEffectiveDurationSec())
    val wasPlaying = model.isPlaying.value
    // The token from beginManualChapterSwitch is passed back to endManualChapterSwitch together
    // with whether the load worked.
    val token = model.beginManualChapterSwitch()
    val loaded = model.loadArticle(chapterGuid, autoPlay = wasPlaying) != null
    // On failure the page and PlayerHub stay on the old chapter, and onSwitched is not called.
    if (loaded) {
        PlayerHub.setCurrentChapterGuid(chapterGuid)
        onSwitched()
    }
    model.endManualChapterSwitch(token, loaded)
}

/** 把单词（单元词详情 id）加入生词本；返回请求是否成功。 */
suspend fun collectWord(id: Int): Boolean =
    runCatching {
        // The response body is not used; any exception from the call makes the result false.
        ApiClient.post<Map<String, Any?>>(
            "/word_book_word/CollectWord",
            mapOf("fk_book_unit_word_detail__id" to id),
            object : TypeToken<Map<String, Any?>>() {}.type,
        )
        // Reached only when post returns without throwing.
        true
    }.getOrDefault(false)

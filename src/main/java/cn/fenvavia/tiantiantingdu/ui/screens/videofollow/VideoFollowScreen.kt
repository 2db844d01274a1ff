/*
 * Builds the video follow-along and dubbing screen: a top bar with mode labels, a 16:9 ExoPlayer
 * view, a status line, a lazy list of sentence rows and, in Dub mode, a preview row and a button
 * that leads to the work preview. Every helper below shares three values created here.
 * pauseWatchJob holds the single coroutine that pauses the video at a sentence end.
 * userClickLockUntil and programmaticPlayUntil hold wall-clock millisecond deadlines. The action
 * factories fall back to plain selection or a no-op when the player is null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import android.view.LayoutInflater
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.DictPopupInfo
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.DictPopupSheet
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.WordLookupState
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.queryWord
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 视频跟读 / 配音页：上方视频（video_follow_player 布局），下方逐句列表。
 * 点句播放该句原视频并在句尾暂停；录音后上传评分（单词分）；配音模式可试听配音并生成作品预览。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoFollowScreen(bookGuid: String, chapterGuid: String, bookName: String, videoUrl: String, sentenceIndex: Int = 0) {
    // The view model is created with remember, not viewModel(), so it lasts across recompositions
    // but is created again whenever this composable re-enters the composition.
    val vm = remember { VideoFollowViewModel() }
    // The State object is kept alongside its current value so that click lambdas and helpers can
    // read stateHolder.value when they run, instead of the snapshot captured in state.
    val stateHolder = vm.state.collectAsState()
    val state = stateHolder.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wordState = remember { WordLookupState() }
    // Holds at most one sentence-end watcher; each new playback cancels the previous one before
    // storing its own.
    val pauseWatchJob = remember { mutableStateOf<Job?>(null) }
    // Both are System.currentTimeMillis() deadlines; 0 lies in the past, so it means no lock.
    val userClickLockUntil = remember { mutableStateOf(0L) }
    val programmaticPlayUntil = remember { mutableStateOf(0L) }
    val showLearningPopup = remember { mutableStateOf(false) }
    val showWordPopup = remember { mutableStateOf(false) }
    val learningPopupGuid = remember { mutableStateOf<String?>(null) }
    val pendingDeleteIndex = remember { mutableStateOf<Int?>(null) }
    // One player per composition; this same instance is handed to the view, the listener and both
    // dispose effects.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // Only a denial gets a response (a toast); a grant does nothing here, so the user has to press
    // record again.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) ToastManager.show("需要录音权限才能跟读")
    }

    // Keyed on Unit, so it runs once on entry. The helper's return value becomes this effect's
    // onDispose result.
    DisposableEffect(Unit) {
        PlayerHub.enterImmersivePlayerPage()
        VideoFollowDisposeEffect(exoPlayer, vm, pauseWatchJob)
    }
    // Keyed on the player, so the listener is added once and removed through the returned dispose
    // result.
    DisposableEffect(exoPlayer) {
        val listener = PlayPauseListener(vm, scope, programmaticPlayUntil, exoPlayer, userClickLockUntil, pauseWatchJob)
        exoPlayer.addListener(listener)
        VideoFollowListenerDisposeEffect(exoPlayer, listener)
    }
    // Reloads when the chapter changes; sentenceIndex is the starting sentence passed to the load.
    LaunchedEffect(chapterGuid) { vm.loadParagraph(chapterGuid, sentenceIndex) }
    // 章节段落里的视频地址优先，没有时用路由带来的地址
    val mediaUrl = state.videoUrl.ifEmpty { videoUrl }
    // Runs again whenever the resolved URL changes, for example from the route URL to the
    // chapter's own URL once it has loaded. An empty URL is skipped, so the player is never given
    // an empty media item.
    LaunchedEffect(mediaUrl) {
        if (mediaUrl.isNotEmpty()) {
            exoPlayer.setMediaItem(MediaItem.fromUri(mediaUrl))
            exoPlayer.prepare()
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回",
                modifier = Modifier.size(28.dp).clickable { Router.pop() }, tint = Theme.textPrimary,
            )
            Text(bookName, Modifier.weight(1f).padding(horizontal = 8.dp), color = Theme.textPrimary, fontSize = 16.sp, maxLines = 1)
            // Draws one label per FollowMode entry; Follow is labelled 跟读 and every other entry
            // 配音, with the active mode highlighted.
            FollowMode.entries.forEach { mode ->
                Text(
                    if (mode == FollowMode.Follow) "跟读" else "配音",
                    Modifier.clickable { vm.setMode(mode) }.padding(horizontal = 8.dp),
                    color = if (state.mode == mode) Theme.primary else Theme.textSecondary,
                    fontWeight = if (state.mode == mode) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // The player is attached in factory, which runs once, so the PlayerView keeps this player
        // across recompositions. The layout is inflated without a parent.
        AndroidView(
            factory = { ctx ->
                val root = LayoutInflater.from(ctx).inflate(R.layout.video_follow_player, null)
                root.findViewById<PlayerView>(R.id.video_follow_player_view)?.player = exoPlayer
                root
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
        )
        if (state.statusText.isNotEmpty()) {
            Text(state.statusText, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Theme.primary, fontSize = 13.sp)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // VideoFollowSentenceItem returns a row renderer built once per list content pass,
            // which each item then calls with its own index.
            val row = VideoFollowSentenceItem(
                state.sentences, vm, exoPlayer, stateHolder, scope, wordState, context, permLauncher, pauseWatchJob,
                userClickLockUntil, programmaticPlayUntil, showLearningPopup, showWordPopup, learningPopupGuid, pendingDeleteIndex,
            )
            itemsIndexed(state.sentences) { index, _ -> row(this, index) }
            // The preview row and the 生成作品 button come after all sentences, and only in Dub mode.
            if (state.mode == FollowMode.Dub) {
                val preview = DubPreviewItem(vm, exoPlayer, stateHolder, pauseWatchJob, programmaticPlayUntil)
                item { preview(this) }
                item {
                    TextButton(onClick = {
                        if (stateHolder.value.audioUrlMap.isEmpty()) {
                            ToastManager.show("还没有配音录音")
                        } else {
                            vm.stopDubPreview()
                            exoPlayer.pause()
                            // Any running preview is stopped and the video paused before the
                            // preview is prepared. The duration is passed in seconds: 95000 ms
                            // becomes 95.0, and a duration of zero or less (for example an unknown
                            // one) becomes 0.0.
                            vm.prepareDubPreview(bookGuid, chapterGuid, bookName, videoUrl, exoPlayer.duration.takeIf { it > 0 }?.div(1000.0) ?: 0.0)
                            Router.push(AppDestination.WorkPreview)
                        }
                    }, Modifier.fillMaxWidth()) { Text("生成作品") }
                }
            }
        }
    }

    // Both popup flags open the same sheet, and dismissing it clears both flags.
    if (showWordPopup.value || showLearningPopup.value) {
        ModalBottomSheet(onDismissRequest = { showWordPopup.value = false; showLearningPopup.value = false }) {
            DictPopupSheet(
                info = DictPopupInfo(wordState.word, wordState.phonetic, wordState.entries, wordState.source),
                isLoading = wordState.isLoading,
                showAddButton = wordState.detailId != null,
                onAddToVocab = {
                    val id = wordState.detailId
                    if (id != null) scope.launch {
                        // Runs in the screen scope, so the success toast appears only after
                        // collectWordForSentence has returned.
                        collectWordForSentence(id)
                        ToastManager.success("已加入生词本")
                    }
                },
                onPlayAudio = { wordState.voiceUrl?.takeIf { it.isNotEmpty() }?.let { cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager.play(it, 1f) {} } },
            )
        }
    }

    // The dialog is shown while an index is pending. Confirming deletes that index, and both
    // buttons clear the pending index.
    pendingDeleteIndex.value?.let { index ->
        AlertDialog(
            onDismissRequest = { pendingDeleteIndex.value = null },
            title = { Text("删除录音？") },
            confirmButton = { TextButton(onClick = { vm.deleteRecording(index); pendingDeleteIndex.value = null }) { Text("删除", color = Theme.danger) } },
            dismissButton = { TextButton(onClick = { pendingDeleteIndex.value = null }) { Text("取消") } },
        )
    }
}

/** 一句：序号 + 英文（逐词可点，双击查词）+ 中文；当前句显示操作与分数。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SentenceRow(
    sentence: VideoFollowSentence,
    index: Int,
    state: VideoFollowState,
    onSegmentClick: () -> Unit,
    onWordClick: (String) -> Unit,
    onPlayClick: () -> Unit,
    onRecordClick: () -> Unit,
    onPlayMyRecording: () -> Unit,
    onDeleteRecording: () -> Unit,
) {
    // Only the current sentence gets the blue background and the action row.
    val current = index == state.currentIndex
    // rememberUpdatedState lets the gesture coroutine in pointerInput(word) call the latest
    // callbacks. That coroutine is keyed only on the word and is not restarted when the lambdas
    // change.
    val onWord = rememberUpdatedState(onWordClick)
    val onJump = rememberUpdatedState(onSegmentClick)
    Column(
        Modifier.fillMaxWidth().background(if (current) Color(0xFFEFF6FF) else Color.White)
            .clickable(onClick = onSegmentClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // English shows for All or HideZh, Chinese for All or HideEn; any other value hides that
        // line.
        val showEn = state.visibility == TextVisibility.All || state.visibility == TextVisibility.HideZh
        val showZh = state.visibility == TextVisibility.All || state.visibility == TextVisibility.HideEn
        if (showEn) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Words are split on single spaces and empty pieces are dropped, so "a  b" gives two
            // chips; punctuation stays attached to its word.
            sentence.en.split(" ").filter { it.isNotEmpty() }.forEach { word ->
                Text(word, Modifier.pointerInput(word) { detectSentenceTapGestures(word, onWord, onJump) }, color = Theme.textPrimary, fontSize = 15.sp)
            }
        }
        if (showZh) Text(sentence.zh, color = Theme.textSecondary, fontSize = 13.sp)
        // Word scores appear only once the sentence has an overall score. Each one is truncated
        // for display and coloured by its raw value: 59.9 shows as 59 in red, 60.0 as 60 in green.
        state.scoreMap[index]?.let { score ->
            Text("得分 $score", color = Theme.primary, fontSize = 13.sp)
            state.evaluationMap[index]?.words?.let { words ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    words.forEach { Text("${it.text} ${it.value.toInt()}", fontSize = 12.sp, color = if (it.value >= 60) Color(0xFF52C41A) else Theme.danger) }
                }
            }
        }
        if (current) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("原音", Modifier.clickable(onClick = onPlayClick), color = Theme.primary)
            // Recording takes priority: while a recording runs the label is always 停止录音, even on a
            // sentence that already has a recording.
            Text(if (state.isRecording) "停止录音" else if (state.recordingMap[index] != null) "重录" else "录音", Modifier.clickable(onClick = onRecordClick), color = Theme.primary)
            // Playback and delete appear only when this index has an entry in recordingMap.
            if (state.recordingMap[index] != null) {
                Text("我的录音", Modifier.clickable(onClick = onPlayMyRecording), color = Theme.primary)
                Text("删除录音", Modifier.clickable(onClick = onDeleteRecording), color = Theme.danger)
            }
        }
    }
}

/** 配音试听区：已配音数 + 试听开关。 */
@Composable
internal fun PreviewSection(isDubPreviewing: Boolean, dubRecordedCount: Int, sentencesSize: Int, onToggle: () -> Unit) {
    // The count is shown as recorded/total, e.g. "已配音 3/12"; the toggle text follows
    // isDubPreviewing.
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("已配音 $dubRecordedCount/$sentencesSize", color = Theme.textSecondary, fontSize = 13.sp)
        Text(if (isDubPreviewing) "停止试听" else "试听配音", Modifier.clickable(onClick = onToggle), color = Theme.primary)
    }
}

/**
 * With a player, the full select-and-play action is used; without one, the tap only makes the
 * sentence current.
 */
internal fun sentenceTapAction(
    vm: VideoFollowViewModel, index: Int, sentence: VideoFollowSentence, exoPlayer: ExoPlayer?, scope: CoroutineScope,
    pauseWatchJob: MutableState<Job?>, userClickLockUntil: MutableState<Long>, programmaticPlayUntil: MutableState<Long>,
    stateHolder: State<VideoFollowState>,
): () -> Unit = exoPlayer?.let {
    SelectAndPlaySentence(vm, index, sentence, it, scope, pauseWatchJob, userClickLockUntil, programmaticPlayUntil, stateHolder)
} ?: { vm.setCurrentIndex(index) }

/**
 * Without a player, the original-audio button does nothing.
 */
internal fun playSentenceAction(
    sentence: VideoFollowSentence, vm: VideoFollowViewModel, exoPlayer: ExoPlayer?, scope: CoroutineScope,
    pauseWatchJob: MutableState<Job?>, userClickLockUntil: MutableState<Long>, programmaticPlayUntil: MutableState<Long>,
    stateHolder: State<VideoFollowState>,
): () -> Unit = exoPlayer?.let {
    PlaySentenceAction(sentence, vm, it, scope, pauseWatchJob, userClickLockUntil, programmaticPlayUntil, stateHolder)
} ?: {}

/**
 * Without a player, word taps do nothing, so no lookup happens.
 */
internal fun wordTapAction(
    index: Int, sentence: VideoFollowSentence, vm: VideoFollowViewModel, exoPlayer: ExoPlayer?, scope: CoroutineScope,
    wordState: WordLookupState, pauseWatchJob: MutableState<Job?>, userClickLockUntil: MutableState<Long>,
    showLearningPopup: MutableState<Boolean>, showWordPopup: MutableState<Boolean>, learningPopupGuid: MutableState<String?>,
): (String) -> Unit = exoPlayer?.let {
    WordLookupAction(index, sentence, vm, it, scope, wordState, pauseWatchJob, userClickLockUntil, showLearningPopup, showWordPopup, learningPopupGuid)
} ?: {}

/** 从句首播放原视频，到句尾（或超时）暂停；录音或试听配音时不播。 */
internal fun playSentenceOnce(
    vm: VideoFollowViewModel, exoPlayer: ExoPlayer, scope: CoroutineScope, pauseWatchJob: MutableState<Job?>,
    userClickLockUntil: MutableState<Long>, programmaticPlayUntil: MutableState<Long>,
    playbackState: State<VideoFollowState>, sentence: VideoFollowSentence,
) {
    val st = playbackState.value
    // Returns while recording or previewing dub, so the original audio never overlaps the
    // microphone or the dubbed track.
    if (st.isRecording || st.isDubPreviewing) return
    // Cancelled first so an older watcher cannot pause this new clip partway through.
    pauseWatchJob.value?.cancel()
    // Seconds become truncated milliseconds: start 3.25 and end 6.75 give 3250 and 6750.
    val startMs = (sentence.start * 1000).toLong()
    val endMs = (sentence.end * 1000).toLong()
    val now = System.currentTimeMillis()
    // 主动 seek 起播：PlayPauseListener 在这段时间内不接管
    programmaticPlayUntil.value = now + 800
    // The click lock covers the clip plus 1500 ms: 6750 − 3250 + 1500 = 5000 ms. A negative length
    // counts as 0.
    userClickLockUntil.value = now + (endMs - startMs).coerceAtLeast(0L) + 1500
    // Volume is set back to full because dub preview mutes the player.
    exoPlayer.volume = 1f
    exoPlayer.setPlaybackSpeed(st.playbackRate.toFloat())
    exoPlayer.seekTo(startMs)
    exoPlayer.play()
    vm.setPlayingOriginal(true)
    pauseWatchJob.value = scope.launch {
        // The safety deadline is the clip length, at least 500 ms, divided by the rate, plus 2000
        // ms. For example, 3500 ms at rate 0.5 gives 7000 + 2000 = 9000 ms, and a 200 ms clip at
        // 1.0 gives 2500 ms.
        val deadline = System.currentTimeMillis() + ((endMs - startMs).coerceAtLeast(500L) / st.playbackRate.toFloat()).toLong() + 2000
        // Polls every 30 ms, so the pause can land up to about one poll after endMs. The deadline
        // ends the loop even if the position never reaches endMs.
        while (isActive && exoPlayer.currentPosition < endMs && System.currentTimeMillis() < deadline) delay(30)
        // A cancelled watcher skips the pause, because a newer playback now owns the player.
        if (isActive) {
            exoPlayer.pause()
            vm.setPlayingOriginal(false)
        }
    }
}

/** 双击单词查词：暂停视频，选中该句，查询结果弹出词典面板。 */
internal fun lookupWord(
    vm: VideoFollowViewModel, exoPlayer: ExoPlayer, scope: CoroutineScope, wordState: WordLookupState,
    pauseWatchJob: MutableState<Job?>, userClickLockUntil: MutableState<Long>,
    showLearningPopup: MutableState<Boolean>, showWordPopup: MutableState<Boolean>, learningPopupGuid: MutableState<String?>,
    index: Int, sentence: VideoFollowSentence, word: String,
) {
    // The sentence becomes current before the lookup starts. The lambda given to queryWord stops
    // playback by cancelling the watcher, clearing the click lock to 0 and pausing.
    vm.setCurrentIndex(index)
    queryWord(
        scope,
        {
            pauseWatchJob.value?.cancel()
            userClickLockUntil.value = 0L
            exoPlayer.pause()
            vm.setPlayingOriginal(false)
        },
        wordState, word,
        onShowPopup = { showWordPopup.value = true },
        onShowLearningPopup = { guid -> learningPopupGuid.value = guid; showLearningPopup.value = true },
    )
}

/** 停止录音并评分该句；关闭查词面板，恢复视频音量。 */
internal fun stopAndEvaluateCurrent(
    vm: VideoFollowViewModel, wordState: WordLookupState, exoPlayer: ExoPlayer?, stateHolder: State<VideoFollowState>,
    showWordPopup: MutableState<Boolean>, showLearningPopup: MutableState<Boolean>, index: Int, sentence: VideoFollowSentence,
) {
    // Does nothing unless a recording is in progress, so a second tap cannot evaluate twice.
    if (!stateHolder.value.isRecording) return
    showWordPopup.value = false
    showLearningPopup.value = false
    // The popups are closed and the in-flight word cleared before evaluation, and the volume is
    // restored in case preview muted it.
    wordState.inflightWord = ""
    exoPlayer?.volume = 1f
    // The completion callback is empty; results come back through the view model state.
    vm.stopAndEvaluate(index, sentence.en) {}
}

/** 试听配音：视频静音跟随，按句播放录音。 */
internal fun toggleDubPreview(
    vm: VideoFollowViewModel, pauseWatchJob: MutableState<Job?>, programmaticPlayUntil: MutableState<Long>, exoPlayer: ExoPlayer?,
) {
    // The sentence-end watcher is cancelled so it cannot pause the video during preview. Each seek
    // the view model asks for first sets programmaticPlayUntil 800 ms ahead, and the second value
    // is converted to milliseconds. Play mutes before starting, and pause restores full volume.
    pauseWatchJob.value?.cancel()
    vm.toggleDubPreview(
        seekVideo = { sec ->
            programmaticPlayUntil.value = System.currentTimeMillis() + 800
            exoPlayer?.seekTo((sec * 1000).toLong())
        },
        playMutedVideo = { exoPlayer?.volume = 0f; exoPlayer?.play() },
        pauseVideo = { exoPlayer?.pause(); exoPlayer?.volume = 1f },
    )
}

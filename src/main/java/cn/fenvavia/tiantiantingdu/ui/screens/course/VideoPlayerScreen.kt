/*
 * Shows a course lesson's video page around the shared ExoPlayer held by PlayerHub: on entry it
 * loads the given URL, seeks to the saved progress in seconds, applies the stored speed and starts
 * playback. A player listener turns idle and error states into a retry message. When a lesson
 * ends, the listener reports progress and then picks the next lesson from CoursePlaylist by its
 * loop mode through switchToCurrentLesson. A 500 ms polling loop copies position, duration and
 * playing state into Compose state, reports progress at most once every five seconds and once more
 * at 95 percent. reportProgress writes the record through CourseRepository and adds watch-time
 * increments, capped at 120 seconds, to ChapterProgressStore and LocalChapterWatchStore, using
 * lastWatchSeconds as the shared baseline.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayInfoStore
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.CourseRepository
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.CastingPopupView
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ChapterProgressStore
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.LocalChapterWatchStore
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.VideoSubtitleMode
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * progress is a start position in seconds, multiplied by 1000 for seekTo. videoUrl, lessonGuid and
 * title describe the lesson opened first. After a lesson switch the cur* states take over, but the
 * retry and error paths still fall back to videoUrl. Inside the body, duration names the seconds
 * state declared below, so the duration parameter is reachable only through curTotalDuration.
 */
@Composable
fun VideoPlayerScreen(
    lessonGuid: String,
    courseGuid: String,
    videoUrl: String,
    duration: Int,
    progress: Int,
    title: String
) {
    val ctx = LocalContext.current
    // Tied to the composition: the start record, the periodic reports and the ended-state report
    // run here, so they stop when the page leaves.
    val scope = rememberCoroutineScope()
    // The reports made on leaving outlive the page: [scope] is cancelled as the page leaves.
    val reportScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    // 使用 mutableStateOf 保证 Compose 能监听变化
    val headerTitle = remember { mutableStateOf(title) }
    // These states start from the parameters and are replaced by switchToCurrentLesson, so reports
    // and retries follow the lesson actually loaded, not the one the page opened with.
    val curLessonGuid = remember { mutableStateOf(lessonGuid) }
    val curVideoUrl = remember { mutableStateOf(videoUrl) }
    val curTotalDuration = remember { mutableStateOf(duration) }

    // Holds the display label, not the mode key. It is refreshed only when the mode pill on this
    // page is tapped.
    val loopMode = remember { mutableStateOf(loopLabel(PlayInfoStore.loopMode.value)) }
    // Holds the speed text without the trailing "x", for example "1.25". The pill appends the "x".
    val speedVal = remember { mutableStateOf(formatSpeed(PlayInfoStore.speed.value)) }

    // Guards the 95 percent report so it fires once per lesson. switchToCurrentLesson resets it
    // for the next lesson.
    val finishedReported = remember { mutableStateOf(false) }
    // Wall-clock milliseconds of the last periodic report. A value of 0 makes the next poll report
    // at once, because now minus 0 is always at least 5000.
    val lastReportAt = remember { mutableLongStateOf(0L) }
    // A value of -1 means there is no baseline yet. reportProgress then counts the position itself
    // as watched time, up to 120 seconds.
    val lastWatchSeconds = remember { mutableIntStateOf(-1) }

    // 播放器状态
    val isPlaying = remember { mutableStateOf(true) }
    // currentTime and duration are seconds as Double, converted from the player's milliseconds by
    // the poll loop.
    val currentTime = remember { mutableDoubleStateOf(0.0) }
    val duration = remember { mutableDoubleStateOf(0.0) }
    // A non-null value shows the retry message. The listener also uses it to tell that a READY
    // state follows a failure.
    val playbackErrorText = remember { mutableStateOf<String?>(null) }
    // Position in milliseconds captured when playback failed. It is restored on retry and on
    // recovery to READY.
    val pendingSeekMs = remember { mutableLongStateOf(0L) }
    val isSwitchingLesson = remember { mutableStateOf(false) }
    // While true, the poll loop does not overwrite currentTime. Both seek callbacks clear it
    // before seeking.
    val isDragging = remember { mutableStateOf(false) }
    // While true, the inline player is removed and the full-screen dialog is composed, so only one
    // CourseVideoPlayer renders the player at a time.
    val showFullScreen = remember { mutableStateOf(false) }
    val showCastingSheet = remember { mutableStateOf(false) }
    // Read only to tint the cast icon in the top bar.
    val isCasting by CastingManager.isCasting.collectAsState()

    // 唯一真相源播放器（由 PlayerHub 单例持有）
    val player = PlayerHub.player

    // A. 进入页面 → 准备并播放
    DisposableEffect(Unit) {
        // Keyed on Unit, so these steps run once while the page stays composed.
        // enterImmersivePlayerPage here is paired with exitImmersivePlayerPage in onDispose.
        PlayerHub.enterImmersivePlayerPage()
        val item = MediaItem.fromUri(videoUrl)
        player.setMediaItem(item)
        player.prepare()
        // progress is in seconds, so 90 seeks to 90000 ms. A value of 0 or less leaves playback at
        // the start.
        if (progress > 0) player.seekTo(progress * 1000L)
        player.setPlaybackParameters(PlaybackParameters(PlayInfoStore.speed.value.toFloat()))
        player.setPlayWhenReady(true)

        // 投屏：若已连接，继续投当前视频
        CastingManager.recastCurrent(videoUrl, title)

        // 启动时写入一条初始观看记录
        scope.launch {
            // The record is skipped when either guid is empty. The player duration is usually
            // unknown this early, so the total sent is often 0.
            val lesson = curLessonGuid.value.ifEmpty { lessonGuid }
            if (lesson.isNotEmpty() && courseGuid.isNotEmpty()) {
                // Sends the player duration in whole seconds. coerceAtLeast turns an unset,
                // negative duration into 0.
                CourseRepository.upsertRecord(
                    courseGuid,
                    lesson,
                    progress.coerceAtLeast(0),
                    (player.duration.coerceAtLeast(0L) / 1000).toInt()
                )
            }
        }

        // Runs through reportScope because scope is already cancelled when the page is disposed,
        // so the final position would otherwise not be written.
        onDispose {
            reportProgress(
                course = courseGuid,
                player = player,
                scope = reportScope,
                curLessonGuid = curLessonGuid,
                curTotalDuration = curTotalDuration,
                lastWatchSeconds = lastWatchSeconds,
                bookTitle = headerTitle,
                positionSec = (player.currentPosition / 1000).toInt()
            )
            PlayerHub.exitImmersivePlayerPage()
        }

    }

    // B. 监听（播放错误 / 结束）
    DisposableEffect(player) {
        // Registered on the shared player for as long as this page is composed. It writes only
        // into this page's states and CoursePlaylist.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // A READY state after an error clears the message and returns to the position
                // saved at failure. A saved value of 0 leaves the player where it loaded.
                if (state == Player.STATE_READY && playbackErrorText.value != null) {
                    playbackErrorText.value = null
                    // 中文注释：恢复出错前记录的播放进度
                    val seekMs = pendingSeekMs.longValue.coerceAtLeast(0L)
                    if (seekMs > 0) player.seekTo(seekMs)
                }

                // An IDLE state while a URL is set is treated as a failure. The position is kept
                // in milliseconds so a retry through togglePlay resumes there.
                if (state == Player.STATE_IDLE && curVideoUrl.value.isNotEmpty()) {
                    isSwitchingLesson.value = false
                    // currentPosition is already a Long in milliseconds. The conversion leaves the
                    // value unchanged.
                    pendingSeekMs.longValue =  (player.currentPosition.coerceAtLeast(0)).toLong()
                    playbackErrorText.value = "视频播放失败，请点击重试"
                }

                if (state == Player.STATE_ENDED) {
                    // Reports before any switch. reportProgress reads curLessonGuid synchronously,
                    // so the finished lesson's record is written before switchToCurrentLesson
                    // replaces it.
                    reportProgress(
                        course = courseGuid,
                        player = player,
                        scope = scope,
                        curLessonGuid = curLessonGuid,
                        curTotalDuration = curTotalDuration,
                        lastWatchSeconds = lastWatchSeconds,
                        bookTitle = headerTitle,
                        positionSec = (player.currentPosition / 1000).toInt()
                    )

                    val info = CoursePlaylist
                    // Returns from onPlaybackStateChanged. With no playlist, the player simply
                    // stays in the ended state.
                    if (info.list.isEmpty()) return

                    // Only "single" and "list" are matched. Any other value, including an unset
                    // mode, falls through to sequential play.
                    when (info.loopMode) {
                        "single" -> {
                            // single loop: replay current item
                            player.seekTo(0)
                            player.play()
                        }

                        "list" -> {
                            // list loop: jump to next and play, wrap around
                            val nextIndex = (info.currentIndex + 1) % info.list.size
                            // switchToCurrentLesson reads the lesson from
                            // CoursePlaylist.currentIndex, so the index has to be written first.
                            info.currentIndex = nextIndex
                            // With three lessons at index 2, nextIndex is (2 + 1) % 3 = 0, so
                            // playback restarts from the first lesson.
                            switchToCurrentLesson(
                                player = player,
                                curLessonGuid = curLessonGuid,
                                curVideoUrl = curVideoUrl,
                                curTotalDuration = curTotalDuration,
                                pageTitle = headerTitle,
                                currentTime = currentTime,
                                durationSec = duration,
                                finishedReported = finishedReported,
                                lastReportAt = lastReportAt,
                                lastWatchSeconds = lastWatchSeconds,
                                pendingSeekMs = pendingSeekMs,
                                isSwitchingLesson = isSwitchingLesson,
                                playbackErrorText = playbackErrorText
                            )
                        }

                        else -> {
                            // Sequential: jump to next; do nothing if last
                            if (info.currentIndex < info.list.size - 1) {
                                // At the last index, size minus 1, the branch is skipped and
                                // playback stops on the ended state.
                                info.currentIndex += 1
                                switchToCurrentLesson(
                                    player = player,
                                    curLessonGuid = curLessonGuid,
                                    curVideoUrl = curVideoUrl,
                                    curTotalDuration = curTotalDuration,
                                    pageTitle = headerTitle,
                                    currentTime = currentTime,
                                    durationSec = duration,
                                    finishedReported = finishedReported,
                                    lastReportAt = lastReportAt,
                                    lastWatchSeconds = lastWatchSeconds,
                                    pendingSeekMs = pendingSeekMs,
                                    isSwitchingLesson = isSwitchingLesson,
                                    playbackErrorText = playbackErrorText
                                )
                            }
                        }
                    }
                }
            }

            // Mirrors the player's playing state. Any real playback also clears a stale error
            // message.
            override fun onIsPlayingChanged(isPlayingValue: Boolean) {
                isPlaying.value = isPlayingValue
                if (isPlayingValue) playbackErrorText.value = null
            }

            // Keeps the failure position for a retry and shows the error text. It restores the URL
            // when curVideoUrl is empty, so togglePlay has something to reload.
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                isSwitchingLesson.value = false
                pendingSeekMs.longValue = (player.currentPosition.coerceAtLeast(0)).toLong()
                playbackErrorText.value = error.message ?: "播放器错误"
                if (curVideoUrl.value.isEmpty()) curVideoUrl.value = videoUrl
            }
        }
        // Removed in onDispose, so the listener does not outlive the page and keep writing into
        // its state.
        player.addListener(listener)
        onDispose {
            try {
                player.removeListener(listener)
            } catch (e: Exception) {
            }
            // Both effects report on dispose. The first report already sets lastWatchSeconds to
            // the same position, so the second gives a delta of 0 and only repeats the upsert.
            reportProgress(
                course = courseGuid,
                player = player,
                scope = reportScope,
                curLessonGuid = curLessonGuid,
                curTotalDuration = curTotalDuration,
                lastWatchSeconds = lastWatchSeconds,
                bookTitle = headerTitle,
                positionSec = (player.currentPosition / 1000).toInt(),
            )
        }
    }

    // C. 轮询器：更新进度与检查结束阈值
    // 每500ms更新一次UI进度
    // 如果当前不是拖动状态，持续更新实际的播放到哪里了
    LaunchedEffect(player) {
        // Cancelled with the LaunchedEffect when the page leaves or the player instance changes.
        while (true) {
            delay(500)
            // Skipped while dragging, so the slider keeps the user's position.
            if (!isDragging.value) {
                currentTime.doubleValue = (player.currentPosition / 1000.0)
            }
            val d = player.duration
            // Updated only once the player knows a positive duration. Until then the last value,
            // or 0, stays.
            if (d > 0) duration.doubleValue = d / 1000.0
            // Also read directly each tick, so isPlaying follows the player even without listener
            // callbacks.
            isPlaying.value = player.isPlaying

            // 增量上报
            val cur = (player.currentPosition / 1000).toInt()
            val nowMs = System.currentTimeMillis()
            // At most one periodic report per 5000 ms. After a lesson switch, lastReportAt is 0,
            // so the first tick reports.
            if (nowMs - lastReportAt.longValue >= 5000) {
                lastReportAt.longValue = nowMs
                reportProgress(
                    course = courseGuid,
                    player = player,
                    scope = scope,
                    curLessonGuid = curLessonGuid,
                    curTotalDuration = curTotalDuration,
                    lastWatchSeconds = lastWatchSeconds,
                    bookTitle = headerTitle,
                    positionSec = cur
                )
            }

            // 中文注释：达到95%阈值则兜底上报“已完成”
            val effectiveTotal = maxOf(curTotalDuration.value, duration.doubleValue.toInt())
            // Uses the larger of the catalog total and the player total. For 600 s the threshold
            // is 570 s. The report then passes the full total as the position, so the record reads
            // as complete. For example, from a baseline of 570, this counts another 30 seconds of
            // watch time.
            if (!finishedReported.value && effectiveTotal > 0 && cur >= (effectiveTotal * 0.95)) {
                finishedReported.value = true
                reportProgress(
                    course = courseGuid,
                    player = player,
                    scope = scope,
                    curLessonGuid = curLessonGuid,
                    curTotalDuration = curTotalDuration,
                    lastWatchSeconds = lastWatchSeconds,
                    bookTitle = headerTitle,
                    positionSec = effectiveTotal
                )
            }
        }
    }

    // 播放/暂停切换
    val togglePlay: () -> Unit = {
        if (player.isPlaying) {
            // While playing, a tap only pauses. Every reload path is in the else branch.
            player.pause()
        } else {
            // IDLE means there is no loaded media, as after a failure. The media item is rebuilt,
            // and the speed and saved position are applied again.
            if (player.playbackState == Player.STATE_IDLE) {
                // 中文注释：出错态需重试
                val url = curVideoUrl.value.ifEmpty { videoUrl }
                if (url.isEmpty()) {
                    ToastManager.error("视频地址为空，无法播放")
                } else {
                    // Read before the error text is cleared. The seek happens after prepare so it
                    // applies to the new item.
                    val seekMs = pendingSeekMs.longValue.coerceAtLeast(0L)
                    playbackErrorText.value = null
                    val item = MediaItem.fromUri(url)
                    player.setMediaItem(item)
                    player.prepare()
                    if (seekMs > 0) player.seekTo(seekMs)
                    player.setPlaybackParameters(PlaybackParameters(PlayInfoStore.speed.value.toFloat()))
                    player.setPlayWhenReady(true)
                }
            } else {
                // Covers paused and buffering states, where the media is still loaded.
                player.play()
            }
        }
    }
    // Converts seconds to milliseconds, so 12.5 becomes 12500. currentTime is set at once so the
    // slider does not jump back before the next poll.
    val onSeek: (Double) -> Unit = { seconds ->
        player.seekTo((seconds * 1000).toLong())
        currentTime.doubleValue = seconds
    }

    // The layout has three parts: the black top bar with back, title and cast controls, the black
    // player box, and the white info column with title and pills.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .statusBarsPadding()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // 左箭头
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp)
                    .size(28.dp)
                    .clickable { Router.pop() },
                tint = Color.White
            )
            // 标题
            Text(
                text = headerTitle.value,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 50.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // 投屏按钮
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 12.dp)
                    .size(30.dp)
                    .clickable { showCastingSheet.value = true },
                contentAlignment = Alignment.Center
            ) {
                // The icon is blue while CastingManager reports an active cast and white
                // otherwise.
                Icon(
                    imageVector = Icons.Filled.Cast,
                    contentDescription = "投屏",
                    modifier = Modifier.size(20.dp),
                    tint = if (isCasting) Color(0xFF50A0F9) else Color.White
                )
            }
        }


        // 视频区域
        val playerHeight = run {
            // 中文注释：根据系统提供的短边(本地)判断是否为平板（短边 >= 744）
            val smallest = min(
                LocalConfiguration.current.screenWidthDp,
                LocalConfiguration.current.screenHeightDp
            )
            // The page counts as a tablet when the shorter screen side is at least 744 dp. Then
            // the player takes 40 percent of the screen height, so 1024 dp gives 409.6 dp.
            // Otherwise the height is a fixed 225 dp.
            val isTablet = smallest >= 744
            if (isTablet) (LocalConfiguration.current.screenHeightDp * 0.4f).dp else 225.dp
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(playerHeight)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The box keeps its black area while full screen is shown, but the player itself moves
            // into the dialog.
            if (!showFullScreen.value) {
                CourseVideoPlayer(
                    player = player,
                    isPlaying = isPlaying.value,
                    currentTime = currentTime.doubleValue,
                    duration = duration.doubleValue,
                    isFullScreen = false,
                    onTogglePlay = togglePlay,
                    onSeek = { isDragging.value = false; onSeek(it) },
                    onToggleFullScreen = { showFullScreen.value = true },
                    onCastTap = null,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // 信息
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The same title as the top bar, allowed two lines here instead of one.
            Text(
                text = headerTitle.value,
                modifier = Modifier
                    .padding(bottom = 16.dp),
                color = Theme.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

            // Below the divider, the mode pill advances PlayInfoStore and re-reads it for the
            // label. The speed pill also applies the new speed to the player at once. The
            // ended-state handler takes its loop mode from CoursePlaylist.
            HorizontalDivider(
                modifier = Modifier
                    .padding(bottom = 16.dp),
                color = Theme.separator
            )

            // ----- 2个胶囊处理 ---
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
            ) {
                // 播放模式
                ControlPill(
                    label = "播放模式",
                    value = loopMode.value,
                    onClick = {
                        PlayInfoStore.nextLoopMode()
                        loopMode.value = loopLabel(PlayInfoStore.loopMode.value)
                    }
                )
                // 倍速
                ControlPill(
                    label = "倍速",
                    value = "${speedVal.value}x",
                    onClick = {
                        PlayInfoStore.nextSpeed()
                        speedVal.value = formatSpeed(PlayInfoStore.speed.value)
                        player.setPlaybackParameters(PlaybackParameters(PlayInfoStore.speed.value.toFloat()))
                    }
                )
            }
        }
    }

    //全屏
    if (showFullScreen.value) {
        // Shares togglePlay and the same state values as the inline player. Exit only flips
        // showFullScreen, which brings the inline player back.
        CourseFullScreenDialog(
            player = player,
            isPlaying = isPlaying.value,
            currentTime = currentTime.doubleValue,
            duration = duration.doubleValue,
            onTogglePlay = togglePlay,
            onSeek = { isDragging.value = false; onSeek(it) },
            onExitFullScreen = { showFullScreen.value = false }
        )
    }

    if (showCastingSheet.value) {
        // skipPartiallyExpanded opens the sheet fully in one step.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showCastingSheet.value = false },
            sheetState = sheetState
        ) {
            // Passes the current lesson's URL and title, so casting after a lesson switch targets
            // the new video.
            CastingPopupView(
                title = headerTitle.value,
                videoUrl = curVideoUrl.value,
                fileName = null,
                isFallback = false,
                subtitleMode = VideoSubtitleMode.NoSub,
                onSubtitleModeChange = {},
                onClose = { showCastingSheet.value = false }
            )
        }
    }
}

/**
 * 增量上报播放进度
 */
private fun reportProgress(
    course: String,
    player: ExoPlayer,
    scope: CoroutineScope,
    curLessonGuid: MutableState<String>,
    curTotalDuration: MutableState<Int>,
    lastWatchSeconds: MutableIntState,
    bookTitle: MutableState<String>,
    positionSec: Int
) {
    // Without both guids nothing is reported, and the watch baseline is not moved.
    if (curLessonGuid.value.isEmpty() || course.isEmpty()) return
    // Player duration in whole seconds. An unknown, negative duration becomes 0.
    val playerDur = (player.duration.coerceAtLeast(0L) / 1000).toInt()
    val effectiveTotal = if (playerDur > 0) playerDur else 0
    // The larger of the catalog total and the player total. When both are 0, the position is sent
    // without an upper bound.
    val total = maxOf(curTotalDuration.value, effectiveTotal)
    // With a total of 600, a position of 650 is sent as 600. With no total, only negative
    // positions are lifted to 0.
    val partSec = if (total > 0) positionSec.coerceIn(0, total) else positionSec.coerceAtLeast(0)
    // The lesson is read now: the end of a lesson switches to the next one before the coroutine runs.
    val lesson = curLessonGuid.value
    scope.launch {
        CourseRepository.upsertRecord(
            course,
            lesson,
            partSec,
            total
        )
    }
    // Examples: with no baseline and position 45, the increment is 45. From baseline 100 to 105 it
    // is 5. A backward seek to 50 gives 0. A jump from 100 to 400 is capped at 120.
    val increment = if (lastWatchSeconds.intValue < 0) {
        minOf(partSec.coerceAtLeast(0), 120)
    } else {
        val delta = partSec - lastWatchSeconds.intValue
        if (delta > 0) minOf(delta, 120) else 0
    }
    // Always moved, even when nothing is counted, so after a backward seek counting restarts from
    // the new position.
    lastWatchSeconds.intValue = partSec
    // 中文注释：增量大于 0 才上报
    if (increment > 0) {
        // Course name and cover come from PlayerHub at report time. The lesson name is the page
        // title state.
        val story = PlayerHub.currentBookTitle
        val poster = PlayerHub.currentBookCover
        val lessonTitle = bookTitle.value
        scope.launch {
            // The remote report runs in the given scope. LocalChapterWatchStore.add below is
            // called directly on the caller's thread.
            ChapterProgressStore.reportWatchDuration(
                bookGuid = course,
                chapterGuid = lesson,
                durationSeconds = increment,
                bookName = story,
                chapterName = lessonTitle,
                coverPic = poster,

                )
        }
        LocalChapterWatchStore.add(
            chapterGuid = lesson,
            seconds = increment,
            bookGuid = course,
            chapterName = lessonTitle,
            bookName = story,
            coverPic = poster,
            isCourse = true
        )
    }
}

//  全屏播放容器
@Composable
private fun CourseFullScreenDialog(
    player: ExoPlayer,
    isPlaying: Boolean,
    currentTime: Double,
    duration: Double,
    onTogglePlay: () -> Unit,
    onSeek: (Double) -> Unit,
    onExitFullScreen: () -> Unit
) {
    val ctx = LocalContext.current
    // Found by unwrapping the context. When it is null, the orientation, keep-screen-on and
    // system-bar steps are all skipped.
    val activity = remember(ctx) {
        ctx.findActivityForFullScreen()
    }
    // 中文注释：全屏时拦截返回，退出全屏而非退出播放页
    BackHandler(enabled = true) { onExitFullScreen() }
    // 中文注释：平板判定（最小宽度 >= 600dp）
    val smallestDp = LocalConfiguration.current.smallestScreenWidthDp
    // Uses a 600 dp smallest-width test, unlike the 744 dp shorter-side test on the page. It
    // decides only which orientation is restored on exit: portrait for tablets, the user's setting
    // otherwise.
    val isTablet = smallestDp >= 600
    // Keyed on Unit, so landscape and keep-screen-on are applied once per showing of the dialog
    // and undone when it leaves.
    DisposableEffect(Unit) {
        // 强制横屏，并常亮
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            if (isTablet) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        }
    }
    // 中文注释：隐藏状态栏，进入沉浸式全屏
    val configuration = LocalConfiguration.current
    // Keyed on orientation, so after the rotation to landscape the bars are hidden again for the
    // new configuration. Each dispose shows them before the next hide.
    DisposableEffect(configuration.orientation) {
        val window = activity?.window
        if (window != null) {
            // Swiping from the edge shows the bars temporarily while the dialog keeps them hidden.
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            // 中文注释：设置为沉浸式，并隐藏系统栏（状态栏+导航栏）
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        onDispose {
            if (window != null) {
                WindowInsetsControllerCompat(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // In this dialog, the player's full-screen toggle leaves full screen.
        CourseVideoPlayer(
            player = player,
            isPlaying = isPlaying,
            currentTime = currentTime,
            duration = duration,
            isFullScreen = true,
            onTogglePlay = onTogglePlay,
            onSeek = onSeek,
            onToggleFullScreen = onExitFullScreen,
            onCastTap = null,
            modifier = Modifier.fillMaxSize()
        )
        // 退出全屏按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 16.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable { onExitFullScreen() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = "退出全屏",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * Walks the baseContext chain of wrappers until it meets an Activity. It returns null once a
 * context is not a ContextWrapper.
 */
private fun Context.findActivityForFullScreen(): Activity? {
    var c = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/**
 * A rounded, lightly tinted capsule with a grey label and a blue value. The whole capsule is
 * clickable.
 */
@Composable
private fun ControlPill(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF50A0F9).copy(alpha = 0.1f))
            .border(
                width = .5.dp,
                color = Color(0xFF50A0F9),
                shape = RoundedCornerShape(20.dp)
            )
            .clickable { onClick() }
            .padding(vertical = 8.dp, horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 12.sp, color = Theme.textSecondary)
        Text(
            value,
            fontSize = 13.sp,
            color = Color(0xFF50A0F9),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * 切换到当前 Store 索引处的课程并更新 ExoPlayer
 */
private fun switchToCurrentLesson(
    player: ExoPlayer,
    curLessonGuid: MutableState<String>,
    curVideoUrl: MutableState<String>,
    curTotalDuration: MutableState<Int>,
    pageTitle: MutableState<String>,
    currentTime: MutableDoubleState,
    durationSec: MutableDoubleState,
    finishedReported: MutableState<Boolean>,
    lastReportAt: MutableLongState,
    lastWatchSeconds: MutableIntState,
    pendingSeekMs: MutableLongState,
    isSwitchingLesson: MutableState<Boolean>,
    playbackErrorText: MutableState<String?>
) {
    // Reads the lesson at CoursePlaylist.currentIndex, so callers must write the index first.
    val info = CoursePlaylist
    val list = info.list
    // An index past the end or an empty URL returns without changing any state, so the player
    // stays ended.
    if (info.currentIndex >= list.size) return
    val lesson = list[info.currentIndex]
    if (lesson.videoUrl.isEmpty()) return
    // 中文注释：切换课程时重置上报状态，避免误判“已完成”
    finishedReported.value = false
    lastReportAt.longValue = 0L
    lastWatchSeconds.intValue = -1
    isSwitchingLesson.value = false
    playbackErrorText.value = null
    // 中文注释：更新当前课程状态与页面标题
    pendingSeekMs.longValue = 0L
    curLessonGuid.value = lesson.guid
    curVideoUrl.value = lesson.videoUrl
    // The new lesson's catalog total becomes the floor for reported totals and the 95 percent
    // threshold.
    curTotalDuration.value = lesson.durationSeconds
    pageTitle.value = lesson.title
    // 重置时间
    currentTime.doubleValue = 0.0
    durationSec.doubleValue = 0.0

    // 设置当前章节GUID
    PlayerHub.setCurrentChapterGuid(lesson.guid)

    // 中文注释：更新唯一真相源播放器的媒体源并自动播放
    val item = MediaItem.fromUri(lesson.videoUrl)
    // No seek is made, so the next lesson always starts from the beginning, at the stored speed.
    player.setMediaItem(item)
    player.prepare()
    player.setPlaybackParameters(PlaybackParameters(PlayInfoStore.speed.value.toFloat()))
    player.setPlayWhenReady(true)

    // 投屏：如果已连接，切课后继续投新视频
    CastingManager.recastCurrent(lesson.videoUrl, lesson.title)
}

/** 根据播放模式返回标签 */
private fun loopLabel(mode: String): String {
    // Any mode other than "single" or "list" gets the sequential label.
    return when (mode) {
        "single" -> "单篇循环"
        "list" -> "列表循环"
        else -> "顺序播放"
    }
}

/** 速度显示，1 -> "1"，1.25 -> "1.25"，整数不带小数*/
private fun formatSpeed(v: Double): String {
    // A whole value prints without decimals, so 2.0 gives "2". Other values keep two decimals, so
    // 1.5 gives "1.50" and 1.25 gives "1.25".
    val isInt = v == floor(v)
    return if (isInt) String.format("%.0f", v) else String.format("%.2f", v)
}

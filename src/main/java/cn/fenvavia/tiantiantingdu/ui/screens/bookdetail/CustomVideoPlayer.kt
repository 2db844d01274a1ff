/*
 * Draws a video from a supplied ExoPlayer, with a subtitle overlay and a fading control layer
 * stacked on top. CustomVideoPlayer collects playback state from the view model and owns the
 * visibility and scrub state. It passes callbacks down to ControlsLayer, which in turn passes them
 * to ScrubBar, where a touch x position becomes a time in seconds. While a scrub runs, the shown
 * time comes from local scrubTime instead of the view model, and the begin, change and end
 * callbacks fire in that order. SubtitleOverlay styles the current lyric entry from
 * ReadingSettingsStore settings, and formatTime renders seconds for the time labels.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * 自定义视频播放器。
 *
 * - 通过 PlayerView 渲染传入的 ExoPlayer 画面。
 * - 控件层：播放/暂停、全屏、投屏（传入 [onCastTap] 时显示）、进度条、当前/总时长。
 * - 播放时控件自动隐藏（全屏 3s，非全屏 5s），暂停则常驻显示；点击画面切换显隐。
 * - 字幕层：渲染当前字幕条目的英文/中文，应用字号、加粗与位置设置。
 * - 全屏模式由父组件通过 [isFullScreen] 控制，这里仅渲染。
 */
@Composable
fun CustomVideoPlayer(
    player: ExoPlayer,
    vm: ArticleReadingViewModel,
    isFullScreen: Boolean,
    onToggleFullScreen: () -> Unit,
    onCastTap: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected as Compose state, so any change in play state, position, duration,
    // lyric index or lyric list recomposes this player.
    val isPlaying by vm.isPlaying.collectAsState()
    val currentTime by vm.currentTime.collectAsState()
    val duration by vm.duration.collectAsState()
    val currentIndex by vm.currentIndex.collectAsState()
    val lyricList by vm.lyricList.collectAsState()

    // 控件显隐
    var controlsVisible by remember { mutableStateOf(true) }
    // System.nanoTime() gives a new value on each action, so setting it always changes the key of
    // the auto-hide effect even when the controls are already visible.
    var hideToken by remember { mutableStateOf(0L) } // 每次操作更新，重新计时自动隐藏

    // 拖动进度条期间显示拖动位置
    var isScrubbing by remember { mutableStateOf(false) }
    // Holds the seconds under the finger; while isScrubbing is true, it is shown in place of the
    // view model's currentTime.
    var scrubTime by remember { mutableStateOf(0.0) }

    // 自动隐藏逻辑：播放中操作后自动隐藏（全屏 3s，非全屏 5s）
    val autoHideMs = if (isFullScreen) 3000L else 5000L
    // Keyed on hideToken, isPlaying and isScrubbing, so each new token, play-state change or scrub
    // change cancels the pending delay and restarts the countdown. controlsVisible is read only
    // when the effect starts. If the controls are already hidden, nothing is scheduled. While
    // paused or scrubbing, the controls never auto-hide.
    LaunchedEffect(hideToken, isPlaying, isScrubbing) {
        if (isPlaying && controlsVisible && !isScrubbing) {
            // autoHideMs is read when the effect starts, and isFullScreen is not a key, so
            // switching full screen alone does not restart a pending countdown.
            delay(autoHideMs)
            controlsVisible = false
        }
    }
    // This shares the isPlaying key with the effect above. On pause it forces the controls
    // visible, and on resume the other effect restarts with controlsVisible true and schedules the
    // hide.
    LaunchedEffect(isPlaying) {
        if (!isPlaying) {
            controlsVisible = true // 暂停常驻显示
        }
    }

    // getOrNull yields null for an index outside the list, such as -1 or any index into an empty
    // list, and SubtitleOverlay then draws nothing.
    val lyricItem = lyricList.getOrNull(currentIndex)

    // Children are stacked in declaration order, so the subtitles draw over the video and the
    // controls draw over both.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // ExoPlayer 渲染层
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // Turns off PlayerView's built-in controller so that only ControlsLayer is
                    // shown.
                    useController = false // 自定义控件
                    // this.player is the view's property; the right side is the composable's
                    // player parameter.
                    this.player = player
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    // Keeps the screen awake while this view is attached.
                    keepScreenOn = true
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A tap flips visibility. A new token is set only when showing, which starts a
                    // fresh countdown; hiding sets no token, so nothing is rescheduled.
                    detectTapGestures { _ ->
                        controlsVisible = !controlsVisible
                        if (controlsVisible) hideToken = System.nanoTime()
                    }
                },
            update = { pv -> pv.player = player },
            onRelease = { pv -> pv.player = null },
        )

        // 字幕层（放在 PlayerView 之上）
        SubtitleOverlay(
            lyricItem = lyricItem,
            isFullScreen = isFullScreen,
        )

        // 控件层（自动隐藏）
        AnimatedVisibility(
            visible = controlsVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Scrub callbacks update local state and the view model together. onScrubBegin seeds
            // scrubTime from currentTime so the label does not jump before the first drag move.
            // onScrubEnd clears isScrubbing and sets a new token, so the auto-hide countdown
            // restarts after the scrub.
            ControlsLayer(
                isPlaying = isPlaying,
                isFullScreen = isFullScreen,
                currentTime = if (isScrubbing) scrubTime else currentTime,
                duration = duration,
                onTogglePlay = {
                    vm.togglePlay(PlayInfoStore.speed.value.toDouble())
                    hideToken = System.nanoTime()
                },
                onScrubBegin = {
                    isScrubbing = true
                    scrubTime = currentTime
                    vm.handleSliderEditing(true)
                },
                onScrubChange = { sec ->
                    scrubTime = sec
                    vm.setCurrentTimeDuringScrub(sec)
                },
                onScrubEnd = {
                    isScrubbing = false
                    vm.handleSliderEditing(false)
                    hideToken = System.nanoTime()
                },
                onToggleFullScreen = onToggleFullScreen,
                onCastTap = onCastTap,
            )
        }
    }
}

// ── 字幕层 ──

@Composable
private fun SubtitleOverlay(
    lyricItem: LyricItem?,
    isFullScreen: Boolean,
) {
    // Subtitle style settings are observed as state, so any change in the store restyles the
    // overlay at once.
    val subtitleMode by ReadingSettingsStore.subtitleMode.collectAsState()
    val subtitleSize by ReadingSettingsStore.subtitleSize.collectAsState()
    val subtitleBold by ReadingSettingsStore.subtitleBold.collectAsState()
    val subtitlePosition by ReadingSettingsStore.subtitlePosition.collectAsState()

    // With mode None, or with no lyric entry, the composable returns early and emits no layout.
    if (subtitleMode == ReadingSettingsStore.SubtitleMode.None) return
    if (lyricItem == null) return

    val showEn = subtitleMode.showEn
    val showZh = subtitleMode.showZh

    // With bold on, English is Bold and Chinese is SemiBold; with bold off, they are Medium and
    // Normal.
    val enWeight = if (subtitleBold) FontWeight.Bold else FontWeight.Medium
    val zhWeight = if (subtitleBold) FontWeight.SemiBold else FontWeight.Normal

    // Full screen ignores subtitleSize and subtitlePosition: it uses a fixed size and always sits
    // at the bottom.
    if (isFullScreen) {
        // 全屏：固定字号 22，行高 1.3×，底部居中浮动
        val baseFont = 22.sp
        // 22 × 1.3 gives a 28.6 sp line height.
        val baseLine = (22f * 1.3f).sp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The inner column wraps its content, so the translucent backing is only as wide as
            // the longest subtitle line.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Empty strings are skipped so that no blank line is added to the box.
                if (showEn && lyricItem.en.isNotEmpty()) {
                    Text(
                        text = lyricItem.en,
                        color = Color.White,
                        fontSize = baseFont,
                        lineHeight = baseLine,
                        fontWeight = enWeight,
                        textAlign = TextAlign.Center,
                        maxLines = 6,
                    )
                }
                if (showZh && lyricItem.zh.isNotEmpty()) {
                    Text(
                        text = lyricItem.zh,
                        color = Color.White,
                        fontSize = baseFont,
                        lineHeight = baseLine,
                        fontWeight = zhWeight,
                        textAlign = TextAlign.Center,
                        maxLines = 4,
                    )
                }
            }
        }
    } else {
        // 非全屏：按位置浮动（顶部/中部/底部），不占满一行白条
        val enFont = maxOf(subtitleSize.enFontSize - 2f, 12f)
        // Example: enFontSize 16 gives 14 sp with an 18.2 sp line; enFontSize 13 gives 11, which
        // is raised to the 12 sp floor with a 15.6 sp line.
        val enLine = enFont * 1.3f

        // Picks the vertical placement of the subtitle box inside the full-size column.
        val align = when (subtitlePosition) {
            ReadingSettingsStore.SubtitlePosition.Top -> Arrangement.Top
            ReadingSettingsStore.SubtitlePosition.Middle -> Arrangement.Center
            ReadingSettingsStore.SubtitlePosition.Bottom -> Arrangement.Bottom
        }
        // The 8 dp gap is added only on the edge the box sits against; Middle gets no vertical
        // padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp)
                .padding(
                    top = if (subtitlePosition == ReadingSettingsStore.SubtitlePosition.Top) 8.dp else 0.dp,
                    bottom = if (subtitlePosition == ReadingSettingsStore.SubtitlePosition.Bottom) 8.dp else 0.dp,
                ),
            verticalArrangement = align,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (showEn && lyricItem.en.isNotEmpty()) {
                    Text(
                        text = lyricItem.en,
                        color = Color.White,
                        fontSize = enFont.sp,
                        lineHeight = enLine.sp,
                        fontWeight = enWeight,
                        textAlign = TextAlign.Center,
                        maxLines = 3,
                    )
                }
                // The Chinese line is capped at 2 lines, while English allows 3.
                if (showZh && lyricItem.zh.isNotEmpty()) {
                    // 中文与英文使用同一字号
                    Text(
                        text = lyricItem.zh,
                        color = Color.White,
                        fontSize = enFont.sp,
                        lineHeight = enLine.sp,
                        fontWeight = zhWeight,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

// ── 控件层 ──

@Composable
private fun ControlsLayer(
    isPlaying: Boolean,
    isFullScreen: Boolean,
    currentTime: Double,
    duration: Double,
    onTogglePlay: () -> Unit,
    onScrubBegin: () -> Unit,
    onScrubChange: (Double) -> Unit,
    onScrubEnd: () -> Unit,
    onToggleFullScreen: () -> Unit,
    onCastTap: (() -> Unit)?,
) {
    // The gradient darkens the top and bottom and leaves the middle clear, giving contrast behind
    // the top bar and the bottom bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.55f),
                        Color.Transparent,
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.55f),
                    )
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部栏：投屏按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (isFullScreen) 24.dp else 8.dp,
                    vertical = if (isFullScreen) 24.dp else 8.dp,
                ),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The cast button appears only when a callback is supplied; otherwise the top row
            // stays empty but still takes its padding.
            if (onCastTap != null) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .clickable { onCastTap() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Cast,
                        contentDescription = "投屏",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }

        // weight(1f) gives this box all the height left between the top and bottom rows, so the
        // play button sits in the middle of the video.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // 中央播放/暂停按钮
            Box(
                modifier = Modifier
                    .size(if (isFullScreen) 80.dp else 60.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { onTogglePlay() },
                contentAlignment = Alignment.Center,
            ) {
                // Icon and description follow isPlaying, so the button shows the action a tap will
                // take.
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    tint = Color.White,
                    modifier = Modifier.size(if (isFullScreen) 38.dp else 28.dp),
                )
            }
        }

        // 底部：进度条 + 时间 + 全屏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (isFullScreen) 24.dp else 10.dp,
                    vertical = if (isFullScreen) 24.dp else 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The fixed 48 dp width keeps the bar from shifting as the digit count of the time
            // changes.
            Text(
                text = formatTime(currentTime),
                modifier = Modifier.width(48.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )

            // 可拖动进度条
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // max is raised to at least 1.0, so a zero or unknown duration never divides by
                // zero in ScrubBar; with duration 0, any value of 1 s or more fills the bar.
                ScrubBar(
                    value = currentTime,
                    max = duration.coerceAtLeast(1.0),
                    onScrubBegin = onScrubBegin,
                    onScrubChange = onScrubChange,
                    onScrubEnd = onScrubEnd,
                )
            }

            Text(
                text = formatTime(duration),
                modifier = Modifier.width(48.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
            )

            // Full-screen state belongs to the parent; this button only calls onToggleFullScreen
            // and shows the matching icon.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { onToggleFullScreen() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isFullScreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    contentDescription = "全屏",
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

/**
 * Draws a thin track with a filled part in proportion to value/max, and turns drags and taps into
 * times in seconds. A drag reports begin, then one change per move, then end on finish or cancel.
 * A tap reports all three at once at the tapped point.
 */
@Composable
private fun ScrubBar(
    value: Double,
    max: Double,
    onScrubBegin: () -> Unit,
    onScrubChange: (Double) -> Unit,
    onScrubEnd: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(22.dp)) {
        // Width is floored at 1 px so the position divisions below never divide by zero.
        val widthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // The fill is clamped to 0..1, so a value past max, such as 250 s of 200 s, shows a full
        // bar rather than overflowing.
        val displayFraction = (value / max).coerceIn(0.0, 1.0).toFloat()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .pointerInput(max, widthPx) {
                    // Keyed on max and widthPx, so the detector restarts when the duration or the
                    // width changes and onDrag scales by the current values. Example: x = 150 px
                    // on a 300 px bar with max 200 s gives 100 s. Drags past either end are
                    // clamped to 0 or max.
                    detectDragGestures(
                        onDragStart = { onScrubBegin() },
                        onDragEnd = { onScrubEnd() },
                        onDragCancel = { onScrubEnd() },
                        onDrag = { change, _ ->
                            val f = (change.position.x / widthPx).coerceIn(0f, 1f)
                            onScrubChange(f * max)
                        },
                    )
                }
                .pointerInput(max, widthPx) {
                    // Shares the drag detector's keys, so the tap position is also scaled by the
                    // current width and max.
                    detectTapGestures { off ->
                        val f = (off.x / widthPx).coerceIn(0f, 1f)
                        // The full begin, change, end sequence lets the host set and then clear
                        // its scrub state for a single tap. Example: a tap at 75 px on a 300 px
                        // bar with max 200 s reports 50 s.
                        onScrubBegin()
                        onScrubChange(f * max)
                        onScrubEnd()
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // 轨道
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.3f)),
            )
            // 已播放
            Box(
                modifier = Modifier
                    .fillMaxWidth(displayFraction)
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}

private fun formatTime(seconds: Double): String {
    // Infinite, NaN or negative input (such as a duration not yet known) shows "00:00".
    if (seconds.isInfinite() || seconds.isNaN() || seconds < 0) return "00:00"
    // toInt truncates, so 59.9 s shows as 00:59.
    val total = seconds.toInt()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours appear only when nonzero. Example: 3725 s gives 1:02:05, and 125 s gives 02:05.
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}

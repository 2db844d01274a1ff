/*
 * Renders the article-reading screen: a list of timed sentences, a bottom playback controller and
 * a full-screen video overlay, all driven by an ArticleReadingViewModel plus the shared
 * ReadingSettingsStore and PlayInfoStore state. SentenceList collects the lyric list and current
 * index, scrolls to the current sentence and draws one SentenceRow per item. Taps on a row, its
 * sequence bar, its Chinese line or a single English word call seekTo with that sentence's
 * timestamp and index, while a double tap on a word goes to the caller. BottomController maps its
 * buttons to view-model toggles, store updates or Router pushes and hands scrubbing to
 * ProgressBarLine. FullScreenVideoOverlay forces landscape, keeps the screen on and hides the
 * system bars while composed, and undoes each of these in onDispose.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * Scrollable list of sentences, with the playing sentence highlighted; the caller supplies only
 * the lookup action for a double-tapped English word, and every seek goes straight to the view
 * model.
 */
@Composable
fun SentenceList(
    vm: ArticleReadingViewModel,
    modifier: Modifier = Modifier,
    onWordDoubleTap: (String) -> Unit,
) {
    val sentences by vm.lyricList.collectAsState()
    val currentIndex by vm.currentIndex.collectAsState()
    // The list state is remembered here and not hoisted, so the scroll position belongs to this
    // composable and resets if it leaves the composition.
    val listState = rememberLazyListState()

    // 自动滚动到当前句
    LaunchedEffect(currentIndex) {
        // The effect restarts on each index change, and a new change cancels a scroll still
        // animating. The range check skips indices such as -1, or any index at or past the list
        // size (for example before the lyrics load), which animateScrollToItem would otherwise be
        // asked to reach.
        if (currentIndex in sentences.indices) {
            listState.animateScrollToItem(currentIndex)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        // The item index is passed down so each row can compare it with currentIndex and look up
        // the next sentence's timestamp for its progress bar.
        itemsIndexed(sentences) { index, sentence ->
            SentenceRow(
                model = vm,
                sentence = sentence,
                index = index,
                isCurrent = index == currentIndex,
                onWordDoubleTap = onWordDoubleTap,
            )
        }
    }
}

/**
 * Draws one sentence: an optional progress bar on the left, English words and or a Chinese line
 * chosen by the subtitle mode, and an analysis link on the current row. Every display setting is
 * collected from ReadingSettingsStore inside each row, so a settings change recomposes all visible
 * rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SentenceRow(
    model: ArticleReadingViewModel,
    sentence: LyricItem,
    index: Int,
    isCurrent: Boolean,
    onWordDoubleTap: (String) -> Unit,
) {
    val subtitleMode by ReadingSettingsStore.subtitleMode.collectAsState()
    val subtitleSize by ReadingSettingsStore.subtitleSize.collectAsState()
    val subtitleBold by ReadingSettingsStore.subtitleBold.collectAsState()
    val subtitleColor by ReadingSettingsStore.subtitleColor.collectAsState()
    val chineseColor by ReadingSettingsStore.chineseColor.collectAsState()
    val hideSeq by ReadingSettingsStore.hideSubtitleSequenceTime.collectAsState()
    val hideAnalysis by ReadingSettingsStore.hideAnalysis.collectAsState()
    // currentTime and the full lyricList are collected here only to work out the fill of the
    // current row's sequence bar.
    val currentTime by model.currentTime.collectAsState()
    val lyricList by model.lyricList.collectAsState()

    val showEn = subtitleMode.showEn
    val showZh = subtitleMode.showZh
    val bookDetail by model.bookDetail.collectAsState()
    // The analysis link needs the book's ai_analysis_status to equal 2; a null bookDetail counts
    // as not available.
    val hasAiAnalysis = bookDetail?.ai_analysis_status == 2

    // Tapping anywhere in the row seeks to the start of this sentence. Child elements that also
    // seek, or that detect their own taps, handle the tap before the row does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { model.seekTo(sentence.timestamp, index) }
            .background(
                if (isCurrent) Color(0xFF1E64FF).copy(alpha = 0.06f) else Color.Transparent,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (!hideSeq) {
            // 左侧序列条（进度指示：未播放灰，已播放蓝）
            val itemHeightDp = 40.dp
            // The next sentence's timestamp marks where this sentence ends; getOrNull returns null
            // for the last sentence, which has no known end.
            val nextTs = lyricList.getOrNull(index + 1)?.timestamp
            // Fill fraction of the bar. Example: sentence at 10.0 s, next at 14.0 s, currentTime
            // 11.0 s gives 1.0 / 4.0 = 0.25. A zero or negative gap gives 0. The current last
            // sentence gets a fixed 0.5, and rows that are not current get 0, though they draw no
            // fill anyway.
            val percent = if (isCurrent && nextTs != null) {
                val duration = nextTs - sentence.timestamp
                if (duration > 0) ((currentTime - sentence.timestamp) / duration).coerceIn(0.0, 1.0) else 0.0
            } else if (isCurrent) 0.5 else 0.0
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(itemHeightDp)
                    .clickable { model.seekTo(sentence.timestamp, index) },
                contentAlignment = Alignment.TopCenter,
            ) {
                // Grey track filling the whole 40dp column; the coloured fill below is drawn over
                // it from the top because of TopCenter alignment.
                Box(modifier = Modifier.width(3.dp).fillMaxSize().background(Color(0xFFE5E6EB)))
                if (isCurrent) {
                    // Fill height is 40dp times the fraction, with 8dp as the minimum. In the
                    // example above, 0.25 gives 10dp, while a fraction of 0.125 (5dp) is raised to
                    // 8dp so the marker stays visible.
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height((itemHeightDp * percent.toFloat()).coerceAtLeast(8.dp))
                            .background(Color(0xFF1E64FF)),
                    )
                }
            }
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // EN：逐词显示（FlowRow 整词自动换行）
            if (showEn && sentence.en.isNotEmpty()) {
                // Splitting on single spaces leaves empty strings where spaces repeat; the filter
                // drops them so no blank Text items take up space in the FlowRow.
                val words = sentence.en.split(" ").filter { it.isNotEmpty() }
                FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                    for (word in words) {
                        // The boolean passed to color() is just isCurrent, so the same choice
                        // could be written as subtitleColor.color(isCurrent), as the Chinese line
                        // does.
                        val color = if (isCurrent) subtitleColor.color(true) else subtitleColor.color(false)
                        val fontSize = subtitleSize.enFontSize
                        // 非当前行遵循粗体设置（w600 vs w700），当前行始终粗体
                        val weight = if (isCurrent) FontWeight.W700
                                     else if (subtitleBold) FontWeight.W700 else FontWeight.W600
                        Text(
                            text = word,
                            fontSize = fontSize.sp,
                            fontWeight = weight,
                            color = color,
                    modifier = Modifier.pointerInput(word, index) {
                        // Keys word and index restart the gesture detector when this slot shows a
                        // different word or sentence, so the lambdas never act on the old word's
                        // text or timestamp.
                        detectTapWithDouble(
                            onSingle = { model.seekTo(sentence.timestamp, index) },
                            onDouble = { onWordDoubleTap(word) },
                        )
                    },
                )
                    }
                }
            }
            // ZH
            if (showZh && sentence.zh.isNotEmpty()) {
                // Chinese text is one Text with no word splitting, so it supports only single-tap
                // seek and no word lookup.
                val zhColor = chineseColor.color(isCurrent)
                // Same rule as the English weight, one step lighter: the current row is always
                // W500, and other rows use W500 when bold is on and W400 otherwise.
                val zhWeight = if (isCurrent) FontWeight.W500
                               else if (subtitleBold) FontWeight.W500 else FontWeight.W400
                Text(
                    text = sentence.zh,
                    fontSize = subtitleSize.zhFontSize.sp,
                    fontWeight = zhWeight,
                    color = zhColor,
                    modifier = Modifier.clickable { model.seekTo(sentence.timestamp, index) },
                )
            }
        }

        // 解析按钮（hasAiAnalysis && current && !hideAnalysis）
        if (isCurrent && !hideAnalysis && hasAiAnalysis) {
            Text(
                text = "解析",
                fontSize = 11.sp,
                color = Theme.primary,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .clickable {
                        // The guid is read from the view model at click time, not from the
                        // collected bookDetail. A null or empty guid makes the tap do nothing;
                        // otherwise the route carries the guid and this sentence's list index.
                        model.bookDetail.value?.guid.let { guid ->
                            if (!guid.isNullOrEmpty()) {
                                Router.push(AppDestination.AiAnalysis(guid, index))
                            }
                        }
                    },
            )
        }
    }
}

// ============================================================
// 单词点击：单击 seek + 双击查词（pointerInput 手势检测）
// ============================================================
internal suspend fun PointerInputScope.detectTapWithDouble(
    onSingle: () -> Unit,
    onDouble: () -> Unit,
) {
    // With onDoubleTap set, detectTapGestures waits out the double-tap timeout before calling
    // onTap. A single tap on a word therefore seeks a moment later than a tap on the row or the
    // Chinese text, and a double tap calls only onDouble and never onSingle.
    detectTapGestures(
        onDoubleTap = { onDouble() },
        onTap = { onSingle() },
    )
}

// ============================================================
// 底部控制栏
// ============================================================
@Composable
fun BottomController(
    vm: ArticleReadingViewModel,
    articleGuid: String,
    bookGuid: String,
    hidden: Boolean,
    onToggleControlHidden: () -> Unit,
    onMore: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // The bottom panel collects all playback state and settings it shows. The feature row of
    // speed, point-read, repeat, dictation, writing and follow-reading disappears when hidden is
    // true, while the progress bar, chapter line and transport row always stay.
    val isPlaying by vm.isPlaying.collectAsState()
    val currentTime by vm.currentTime.collectAsState()
    val duration by vm.duration.collectAsState()
    val currentIndex by vm.currentIndex.collectAsState()
    val pointMode by vm.pointReadMode.collectAsState()
    val repeatMode by vm.repeatMode.collectAsState()
    val speed by PlayInfoStore.speed.collectAsState()
    val loopMode by PlayInfoStore.loopMode.collectAsState()
    val subtitleMode by ReadingSettingsStore.subtitleMode.collectAsState()
    val repeatTimes by ReadingSettingsStore.repeatTimes.collectAsState()

    val bottomBg = Color.White

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bottomBg)
            .navigationBarsPadding()
            .padding(top = 8.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 功能栏（隐藏时不显示）
        if (!hidden) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // nextSpeed advances the stored speed first, and the new value is then read back
                // from the store. It is pushed to the player only while playing; otherwise it is
                // just stored.
                FuncButton(
                    icon = Icons.Default.Speed,
                    label = "%.1f倍".format(speed),
                    isSelected = false,
                    modifier = Modifier.weight(1f),
                ) {
                    PlayInfoStore.nextSpeed()
                    if (vm.isPlaying.value) vm.setSpeed(PlayInfoStore.speed.value)
                }
                FuncButton(
                    icon = Icons.Default.TouchApp,
                    label = "点读",
                    isSelected = pointMode,
                    modifier = Modifier.weight(1f),
                ) {
                    // The toast reads pointReadMode.value right after the toggle, so it reports
                    // the new state and not the collected pointMode, which still holds the old
                    // state during this click.
                    vm.togglePointRead()
                    ToastManager.show(if (vm.pointReadMode.value) "已开启点读" else "已关闭点读")
                }
                // The badge shows the repeat-count label only while single-sentence repeat is on;
                // a null badge hides it.
                FuncButtonBadge(
                    icon = Icons.Default.RepeatOne,
                    label = "复读",
                    isSelected = repeatMode,
                    modifier = Modifier.weight(1f),
                    badge = if (repeatMode) repeatTimes.label else null,
                ) {
                    vm.toggleRepeat()
                    ToastManager.show(if (vm.repeatMode.value) "已开启单句复读" else "已关闭复读")
                }
                FuncButton(
                    icon = Icons.Default.Hearing,
                    label = "听写",
                    isSelected = false,
                    modifier = Modifier.weight(1f),
                ) {
                    // togglePlay is a toggle, so it is called only while playing to pause; calling
                    // it while paused would start playback. The position is saved before
                    // navigating so the reading page can resume there. maxOf turns a current index
                    // of -1 into 0 for the route.
                    if (vm.isPlaying.value) vm.togglePlay(PlayInfoStore.speed.value)
                    PlayInfoStore.saveResumePosition(articleGuid, vm.currentTime.value)
                    Router.push(
                        AppDestination.DictationWrite(articleGuid, "dictation", maxOf(0, currentIndex)),
                    )
                }
                FuncButton(
                    icon = Icons.Default.Edit,
                    label = "默写",
                    isSelected = false,
                    modifier = Modifier.weight(1f),
                ) {
                    // Same pause, save and navigate steps as dictation; only the mode string
                    // "write" passed to DictationWrite differs.
                    if (vm.isPlaying.value) vm.togglePlay(PlayInfoStore.speed.value)
                    PlayInfoStore.saveResumePosition(articleGuid, vm.currentTime.value)
                    Router.push(
                        AppDestination.DictationWrite(articleGuid, "write", maxOf(0, currentIndex)),
                    )
                }
                FuncButton(
                    icon = Icons.Default.Mic,
                    label = "跟读",
                    isSelected = false,
                    modifier = Modifier.weight(1f),
                ) {
                    // 跟读页面（暂停播放 → 记忆进度 → 推入 VideoFollow 路由）
                    if (vm.isPlaying.value) vm.togglePlay(PlayInfoStore.speed.value)
                    PlayInfoStore.saveResumePosition(articleGuid, vm.currentTime.value)
                    // 取视频 URL（按当前 subtitleMode 解析，空时退回 effectiveVideoUrl）
                    val detail = vm.bookDetail.value
                    // The follow-reading URL first tries the URL resolved for the view model's
                    // subtitle mode. An empty or null result falls back to effectiveVideoUrl, and
                    // a null detail gives an empty string, so the route always gets a non-null URL
                    // and title.
                    val videoUrl = detail?.resolveVideoUrl(vm.subtitleMode.value)
                        ?.takeIf { it.isNotEmpty() }
                        ?: detail?.effectiveVideoUrl
                        ?: ""
                    val articleName = detail?.title ?: ""
                    Router.push(
                        AppDestination.VideoFollow(
                            bookGuid,
                            articleGuid,
                            articleName,
                            videoUrl,
                            maxOf(0, currentIndex),
                        ),
                    )
                }
            }
        }

        // 进度条（点击 / 拖动 seek）
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // currentTime and duration are passed in already collected, so the bar redraws with
            // the controller; seeking goes straight to the view model.
            ProgressBarLine(
                model = vm,
                currentTime = currentTime,
                duration = duration,
            )
        }

        // 章节名 + 时间显示
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 章节名（点击 popToRoot + push 书籍详情）
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // Popping to the root before pushing leaves the book detail page directly
                        // above the root, not stacked over this reading page and whatever preceded
                        // it.
                        Router.popToRoot()
                        Router.push(AppDestination.BookDetail(bookGuid))
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "章节·",
                    fontSize = 11.sp,
                    color = Theme.primary,
                    maxLines = 1,
                )
                // The chapter name prefers the PlayInfoStore chapter whose guid matches this
                // article, then the book detail title, then an empty string, which shows as just
                // ".mp3".
                val chapterName = PlayInfoStore.chapterList.value.find { it.guid == articleGuid }?.name
                    ?: vm.bookDetail.value?.title ?: ""
                Text(
                    text = "${chapterName}.mp3",
                    fontSize = 11.sp,
                    color = Theme.primary,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "${formatTime(currentTime)}/${formatTime(duration)}",
                fontSize = 11.sp,
                color = Theme.textSecondary,
                maxLines = 1,
            )
        }

        // 播放控制行：⋯ / 循环 / 上一章 / 播放(大) / 下一章 / 字幕 / 箭头
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FuncButton(
                icon = Icons.Default.MoreHoriz,
                label = "",
                isSelected = false,
                modifier = Modifier.weight(1f),
            ) { onMore() }

            // Icon and label come from loopMode. The button is highlighted whenever the mode is
            // not "none", which includes the sequential fallback both helpers use for unknown
            // modes.
            FuncButton(
                icon = loopIcon(loopMode),
                label = loopName(loopMode),
                isSelected = loopMode != "none",
                modifier = Modifier.weight(1f),
            ) {
                PlayInfoStore.nextLoopMode()
                // The toast reads the store value after nextLoopMode, so it names the mode just
                // switched to.
                ToastManager.show("${loopName(PlayInfoStore.loopMode.value)}模式")
            }

            FuncButton(
                icon = Icons.Default.SkipPrevious,
                label = "",
                isSelected = false,
                modifier = Modifier.weight(1f),
            ) { onPrev() }

            // 大播放按钮（居中）
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // The large button passes the stored speed on each toggle, so playback that
                // resumes here uses the current speed setting.
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayCircleFilled,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    tint = Theme.textPrimary,
                    modifier = Modifier
                        .size(36.dp)
                        .clickable { vm.togglePlay(PlayInfoStore.speed.value) },
                )
            }

            FuncButton(
                icon = Icons.Default.SkipNext,
                label = "",
                isSelected = false,
                modifier = Modifier.weight(1f),
            ) { onNext() }

            // The label and highlight follow ReadingSettingsStore's subtitle mode, which the
            // SentenceRows also read, so cycling here changes which lines every row shows.
            FuncButton(
                icon = Icons.Default.Subtitles,
                label = subtitleMode.label,
                isSelected = subtitleMode != ReadingSettingsStore.SubtitleMode.None,
                modifier = Modifier.weight(1f),
            ) { ReadingSettingsStore.cycleSubtitleMode() }

            FuncButton(
                icon = if (hidden) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                label = "",
                isSelected = false,
                modifier = Modifier.weight(1f),
            ) { onToggleControlHidden() }
        }
    }
}

/**
 * An 18dp touch strip with a 3dp track and fill. The fill fraction p is currentTime over duration,
 * clamped to 0..1. Taps and drags map the touch x position to a time and seek to it.
 */
@Composable
private fun ProgressBarLine(
    model: ArticleReadingViewModel,
    currentTime: Double,
    duration: Double,
) {
    // 底部进度条（3dp 线）
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(18.dp)) {
        // Width is in pixels, matching the pointer offsets. It is kept at least 1 so the ratio
        // below never divides by zero.
        val totalWidth = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // A duration of 0 or less (for example before media loads) is treated as 1 s; p then
        // becomes 0 or 1, and taps seek to at most 1 s.
        val safeDur = duration.coerceAtLeast(1.0)
        // Example: currentTime 50 s, duration 200 s gives p = 0.25, so the fill spans a quarter of
        // the width. On the input side, a tap at x = 150 px on a 300 px bar calls seekTo(0.5 *
        // 200) = 100 s.
        val p = (currentTime / safeDur).coerceIn(0.0, 1.0).toFloat()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
                .pointerInput(safeDur, totalWidth) {
                    // 单击跳转
                    detectTapGestures { offset ->
                        val ratio = (offset.x / totalWidth).coerceIn(0f, 1f).toDouble()
                        // Both detectors are keyed on safeDur and totalWidth so they restart with
                        // fresh values when the media length or width changes; unkeyed, the
                        // lambdas would keep the first values captured. The drag handler consumes
                        // each change and seeks on every move, so scrubbing updates live and not
                        // only on release.
                        model.seekTo(ratio * safeDur)
                    }
                }
                .pointerInput(safeDur, totalWidth) {
                    // 拖动中实时 seek
                    detectDragGestures(
                        onDrag = { change, _ ->
                            change.consume()
                            val ratio = (change.position.x / totalWidth).coerceIn(0f, 1f).toDouble()
                            model.seekTo(ratio * safeDur)
                        },
                    )
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Track and fill are drawn in order within the same box, so the fill paints over the
            // grey track from the left edge.
            Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Color(0xFFE5E6EB)))
            Box(modifier = Modifier.fillMaxWidth(p).height(3.dp).background(Theme.primary))
        }
    }
}

/**
 * Icon button with an optional caption. An empty label hides the caption but is still used as the
 * icon's contentDescription, so the transport buttons that pass "" have no spoken description.
 */
@Composable
private fun FuncButton(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // One tint serves both icon and caption, so the selected state colours them together.
        val tint = if (isSelected) Theme.primary else Theme.textPrimary
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = tint,
            modifier = Modifier.size(20.dp),
        )
        if (label.isNotEmpty()) {
            Text(
                label,
                fontSize = 10.sp,
                color = tint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Variant of FuncButton with a small text badge over the icon. Its caption always shows, even when
 * empty, and may wrap because it has no maxLines limit.
 */
@Composable
private fun FuncButtonBadge(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    badge: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        val tint = if (isSelected) Theme.primary else Theme.textPrimary
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = tint,
                modifier = Modifier.size(20.dp),
            )
            // The badge is aligned to the box's top end and pushed right by a 16dp start padding,
            // so it sits at the icon's upper right without moving the icon.
            if (badge != null) {
                Text(
                    text = badge,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFFFF3B30),
                    modifier = Modifier.align(Alignment.TopEnd).padding(start = 16.dp),
                )
            }
        }
        Text(label, fontSize = 10.sp, color = tint)
    }
}

// ============================================================
// 辅助
// ============================================================
private fun loopIcon(mode: String): ImageVector = when (mode) {
    "single" -> Icons.Default.RepeatOne
    "list" -> Icons.Default.Repeat
    else -> Icons.Default.FormatListNumbered
}

/**
 * loopName and loopIcon treat only "single" and "list" as special; any other string, including
 * "none", falls into the sequential-play branch.
 */
private fun loopName(mode: String): String = when (mode) {
    "single" -> "单篇循环"
    "list" -> "列表循环"
    else -> "顺序播放"
}

/**
 * Formats seconds as minutes:seconds with no hour field, truncating fractions. Example: 125.7
 * becomes 125, giving "02:05". 3725 gives "62:05". NaN, infinite or negative input gives "00:00".
 */
private fun formatTime(seconds: Double): String {
    if (!seconds.isFinite() || seconds < 0) return "00:00"
    val total = seconds.toInt()
    return "%02d:%02d".format(total / 60, total % 60)
}

// ============================================================
// 全屏视频叠加层：横屏 + 沉浸 + 常亮屏 + 退出按钮
// ============================================================
@Composable
fun FullScreenVideoOverlay(
    vm: ArticleReadingViewModel,
    onTapCycleSubtitle: (() -> Unit)?,
    onExit: () -> Unit,
) {
    // Full-screen video layer. Composing it changes the activity's orientation, window flags and
    // system bars, and leaving the composition restores them, so the caller controls full screen
    // just by including or removing it.
    val context = LocalContext.current
    // The activity lookup is remembered per context, and a null result turns every activity and
    // window call below into a no-op.
    val activity = remember(context) { context.findActivityForFullScreen() }
    // 拦截返回键 → 退出全屏
    BackHandler(enabled = true) { onExit() }

    // 平板判定（最小宽度 >= 600dp），退出时据此恢复方向
    val wideTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600

    // 进入时横屏（随传感器）+ 常亮屏；退出时恢复方向并取消常亮屏
    DisposableEffect(Unit) {
        // Setup runs once on entry because the key is Unit. onDispose captures the wideTablet
        // value from that first composition; this holds across rotation because
        // smallestScreenWidthDp does not depend on orientation.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // On exit, wide devices get an unspecified orientation and others are locked back to
            // portrait.
            activity?.requestedOrientation = if (wideTablet) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // 方向变化后重新隐藏系统栏（沉浸式）
    val orientation = LocalConfiguration.current.orientation
    // Keyed on orientation: after a rotation, the old onDispose shows the bars and the new effect
    // hides them again, so the screen stays immersive in the new configuration. With transient
    // behaviour, a swipe shows the bars briefly without ending immersive mode.
    DisposableEffect(orientation) {
        activity?.window?.let {
            WindowInsetsControllerCompat(it, it.decorView).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        // Leaving full screen shows the bars again.
        onDispose {
            activity?.window?.let {
                WindowInsetsControllerCompat(it, it.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Children draw in order, so the exit button is painted above the full-screen player, and both
    // it and the back handler call onExit.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // 视频主体：铺满整屏
        CustomVideoPlayer(
            PlayerHub.player,
            vm,
            true,
            onExit,
            onTapCycleSubtitle,
            Modifier.fillMaxSize(),
        )

        // 退出全屏按钮（左上角）
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .size(36.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                .clickable { onExit() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "退出全屏",
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

// 沿 ContextWrapper 链查找所属 Activity
private fun Context.findActivityForFullScreen(): Activity? {
    // Walks through ContextWrapper layers via baseContext until it finds an Activity. It returns
    // null if the chain ends at a context that is neither a wrapper nor an activity.
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

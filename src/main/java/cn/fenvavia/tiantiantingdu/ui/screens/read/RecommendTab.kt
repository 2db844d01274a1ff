/*
 * Renders the home recommend tab: a daily word video card, a daily sentence card and an action bar
 * for following along, opening the follow square and sharing. State comes from
 * RecommendTabViewModel through collectAsState, and daily content is fetched once on entry and
 * again whenever the errored video card is tapped. Three local booleans decide whether the follow
 * sheet, the follow square sheet or the share poster is shown. A fourth, isPlaying, tracks the
 * demo audio that toggleQuote starts and stops through SimpleAudioPlayer. Leaving the composition
 * stops any playback.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer
import cn.fenvavia.tiantiantingdu.ui.components.DailyWordVideoPlayer
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 首页：每日一词视频 + 每日一句卡片 + 跟读按钮 + 跟读广场
 */
@Composable
fun RecommendTab(model: RecommendTabViewModel = viewModel()) {
    // Each new value emitted by the view model's state flow recomposes the whole tab, so every
    // child below reads the latest quote and video fields.
    val state by model.state.collectAsState()
    // These flags are held with remember only, so they survive recomposition but reset to false
    // whenever RecommendTab leaves and re-enters the composition.
    var showFollowSheet by remember { mutableStateOf(false) }
    var showFollowSquareSheet by remember { mutableStateOf(false) }
    var showSharePoster by remember { mutableStateOf(false) }

    // With skipPartiallyExpanded set to true, each sheet opens straight to full height instead of
    // stopping at a half-expanded state first.
    val followSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val squareSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This flag is not read back from the player. toggleQuote sets it to true just before play,
    // and it returns to false only through stopQuote or the player's completion callback.
    var isPlaying by remember { mutableStateOf(false) }

    // 页面消失时停止播放
    DisposableEffect(Unit) {
        // onDispose runs when this composable leaves the composition, so audio started from the
        // sentence card does not keep playing after the tab is gone.
        onDispose { SimpleAudioPlayer.stop() }
    }

    // 初始化加载每日内容
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once per entry into the composition rather than on every
        // recomposition. Later reloads come only from the error-state tap on the video card.
        model.fetchDailyContent()
    }

    // verticalScroll comes before the padding modifiers, so the padding belongs to the scrolled
    // content and moves with it rather than staying fixed at the viewport edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ═══ 每日一词（视频） ═══
        Box(modifier = Modifier.clickable(enabled = state.videoState == VideoState.Error) { model.fetchDailyContent() }) {
            // The wrapping Box is clickable only while videoState is Error, which is what makes
            // the "点击重试" placeholder retry the fetch. In the other states, taps reach the card and
            // the player normally.
            WordVideoCard(state)
        }

        // ═══ 每日一句 ═══
        DailyQuoteHeader(state)
        // onPlayClick passes the current isPlaying value plus a setter lambda, so toggleQuote can
        // change this composable's state from plain non-composable code, including from the
        // player's completion callback.
        DailySentenceCard(
            state = state,
            isPlaying = isPlaying,
            onPlayClick = { toggleQuote(isPlaying, state) { isPlaying = it } },
            onCardClick = {
                if (state.quoteState == QuoteState.Ready && state.quoteEn.isNotEmpty()) {
                    // Navigation to the recent sentences list needs both a Ready state and
                    // non-empty English text. Anything else, such as Ready with an empty quoteEn,
                    // only shows the loading toast.
                    Router.push(AppDestination.RecentDailySentences)
                } else {
                    ToastManager.show("正在加载...")
                }
            }
        )
        // The three actions are gated differently. Follow uses the same Ready-plus-text check as
        // the card, the follow square opens unconditionally, and share checks only that quoteEn is
        // non-empty, whatever quoteState is.
        DailySentenceActionBar(
            state = state,
            onFollowClick = {
                if (state.quoteState == QuoteState.Ready && state.quoteEn.isNotEmpty()) {
                    showFollowSheet = true
                } else {
                    ToastManager.show("正在加载，请稍候")
                }
            },
            onSquareClick = { showFollowSquareSheet = true },
            onShareClick = {
                if (state.quoteEn.isEmpty()) {
                    ToastManager.show("暂无可分享内容")
                } else {
                    showSharePoster = true
                }
            }
        )
    }

    // ── 跟读底部弹窗 ──
    if (showFollowSheet) {
        (ModalBottomSheet(
            onDismissRequest = { showFollowSheet = false },
            sheetState = followSheetState,
            containerColor = Color.White
        ) {
            // The sheet reads the quote fields at each recomposition. A finished score and a
            // successful publish are both forwarded to the view model, while dismissal only clears
            // the local flag.
            DailySentenceFollowSheet(
                enText = state.quoteEn,
                cnText = state.quoteCn,
                audioUrl = state.quoteAudioUrl,
                sentenceGuid = state.quoteGuid,
                learnerCount = state.quoteFollowCount,
                recommendDate = state.quoteRecommendDate,
                onDismiss = { showFollowSheet = false },
                onScoreComplete = { model.handleFollowScoreComplete(it) },
                onPublished = { model.handleFollowPublished() }
            )
        })
    }

    // ── 跟读广场 ──
    if (showFollowSquareSheet) {
        (ModalBottomSheet(
            onDismissRequest = { showFollowSquareSheet = false },
            sheetState = squareSheetState,
            containerColor = Color.White
        ) {
            // onFollowed swaps the square sheet for the follow sheet in one step. The follow sheet
            // opened this way skips the readiness check that onFollowClick applies.
            FollowSquareView(
                sentenceGuid = state.quoteGuid,
                recommendDate = state.quoteRecommendDate,
                onDismiss = { showFollowSquareSheet = false },
                onFollowed = {
                    showFollowSquareSheet = false
                    showFollowSheet = true
                }
            )
        })
    }

    // ── 分享海报 ──
    if (showSharePoster) {
        // The poster takes its day and month from the state fields quoteDay and quoteMonth, unlike
        // the sentence card, which formats the device's current date. quotePublish is always
        // passed as 0 here.
        DailySentenceSharePoster(
            quoteEn = state.quoteEn,
            quoteCn = state.quoteCn,
            quoteTag = state.quoteTag,
            quoteBgUrl = state.quoteBgUrl,
            quoteDay = state.quoteDay,
            quoteMonth = state.quoteMonth,
            quotePublish = 0,
            onDismiss = { showSharePoster = false }
        )
    }
}

// ── 辅助函数 ──

private fun stopQuote(onDone: (Boolean) -> Unit) {
    // Stops the shared player and reports false through the callback, so the caller's isPlaying
    // flag matches the stopped player.
    SimpleAudioPlayer.stop()
    onDone(false)
}

/**
 * Three outcomes are possible. If isPlaying is true, playback stops and the flag clears. If
 * quoteAudioUrl is empty, a toast appears and the flag stays false. Otherwise playback starts and
 * the flag becomes true. A tap while playing therefore acts as stop, never as a restart.
 */
private fun toggleQuote(isPlaying: Boolean, state: RecommendUiState, onSet: (Boolean) -> Unit) {
    if (isPlaying) {
        stopQuote(onSet)
        return
    }
    val url = state.quoteAudioUrl
    if (url.isEmpty()) {
        ToastManager.show("暂无示范音频")
        return
    }
    // Calling stop before play resets the shared player from any earlier clip before this URL
    // starts.
    SimpleAudioPlayer.stop()
    onSet(true)
    // The completion lambda sets the flag back to false once the player reports that playback has
    // ended, returning the speaker button to its idle meaning.
    SimpleAudioPlayer.play(url) { onSet(false) }
}

// ── 每日一词 ──

@Composable
private fun WordVideoCard(state: RecommendUiState) {
    // Shows a fixed "每日一词" header, then a body chosen by videoState. Loading shows a spinner box,
    // Empty and Error show placeholders with different text, and Ready shows the video player.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = "每日一词",
                color = Theme.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // 根据状态渲染
        when (state.videoState) {
            // The loading box uses the same 180dp height and 16dp rounded corners as
            // VideoPlaceholder, so switching from loading to a placeholder keeps the card's size.
            VideoState.Loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFFEFF1F4)),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
            }
            VideoState.Empty -> {
                VideoPlaceholder("今日视频正在快马加鞭赶来...", "内容每日更新，敬请期待")
            }
            VideoState.Error -> {
                // The "点击重试" hint does nothing inside this function. The retry comes from the
                // clickable Box that RecommendTab wraps around this card only in the Error state.
                VideoPlaceholder("视频加载失败", "点击重试")
            }
            // Unlike the other three branches, Ready sets no fixed height, so the card takes
            // whatever height DailyWordVideoPlayer measures to.
            VideoState.Ready -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    DailyWordVideoPlayer(
                        videoUrl = state.videoUrl,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                    )
                }
            }
        }
    }
}

/**
 * A centered icon, title and subtitle inside a fixed 180dp rounded box, used for both the empty
 * and the error video states.
 */
@Composable
private fun VideoPlaceholder(title: String, subtitle: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF8F9FB)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Filled.PlayCircle,
            null,
            modifier = Modifier.size(36.dp),
            tint = Color.Gray.copy(alpha = 0.4f)
        )
        Spacer(Modifier.height(6.dp))
        Text(title, color = Theme.textSecondary, fontSize = 13.sp)
        Text(subtitle, color = Color.Gray, fontSize = 11.sp)
    }
}

// ── 每日一句 ──

@Composable
private fun DailyQuoteHeader(state: RecommendUiState) {
    // Lays out the title, a subtitle and a trailing "›" in one row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "每日一句",
            color = Theme.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.width(8.dp))
        // When the quote is Ready, the subtitle shows quoteCn, and it is blank if that field is
        // empty. Otherwise it falls back to today's date line from todaySubtitle.
        val sub = if (state.quoteState == QuoteState.Ready) {
            state.quoteCn
        } else {
            todaySubtitle()
        }
        // weight(1f) gives the subtitle all the width left after the title and spacer, so a long
        // quoteCn is cut to one line with an ellipsis and the "›" stays at the right edge.
        Text(
            sub,
            modifier = Modifier.weight(1f),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text("›", color = Theme.textTertiary, fontSize = 14.sp)
    }
}

/**
 * The M and d patterns are not zero-padded, so day 5 of month 3 formats as "3月5日 今日精选". A new
 * SimpleDateFormat is built on each call because instances of that class are not thread-safe to
 * share.
 */
private fun todaySubtitle(): String {
    val fmt = SimpleDateFormat("M月d日", Locale.CHINA)
    return "${fmt.format(Date())} 今日精选"
}

/**
 * The card is a stack of layers drawn in order: the background image or a blue gradient, then a
 * transparent-to-dark vertical overlay, the local date at top right, and, only when the quote is
 * ready, the text at bottom left and the play button at bottom right.
 */
@Composable
private fun DailySentenceCard(
    state: RecommendUiState,
    isPlaying: Boolean,
    onPlayClick: () -> Unit,
    onCardClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable { onCardClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // 背景图
        if (state.quoteBgUrl.isNotEmpty()) {
            // Coil loads quoteBgUrl asynchronously and crops it to fill the 200dp card. The
            // gradient branch is used only when the URL string is empty.
            AsyncImage(
                model = state.quoteBgUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // 渐变占位
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF8FBEFF),
                                Color(0xFF4A8FE8),
                                Color(0xFF2E7BFF)
                            )
                        )
                    )
            )
        }
        // 渐变遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(
                    listOf(Color(0), Color(0x40000000))
                ))
        )
        // 日期（右上）
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // The date shown here comes from the device clock through currentDay and
            // currentMonthYear, not from the quote's own date fields.
            Text(
                text = currentDay(),
                color = Color.White,
                fontSize = 38.sp,
                fontWeight = FontWeight.Light
            )
            Text(
                text = currentMonthYear(),
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Light
            )
        }
        // 英文（左下）
        if (state.quoteState == QuoteState.Ready && state.quoteEn.isNotEmpty()) {
            // The English text and the play button share this condition, so the card shows only
            // the background and date while the quote is loading or missing.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The English text is cut to three lines and the Chinese text below it to two,
                // with ellipses, so both fit within the card's fixed 200dp height.
                Text(
                    state.quoteEn,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                if (state.quoteCn.isNotEmpty()) {
                    Text(
                        state.quoteCn,
                        color = Color.White.copy(alpha = 0.95f),
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // 播放按钮（右下）
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable { onPlayClick() },
                contentAlignment = Alignment.Center
            ) {
                // The play button's own clickable sits inside the card's clickable, and Compose
                // lets the innermost one take the tap. Pressing it toggles audio instead of
                // opening the sentence list.
                Icon(
                    Icons.Filled.VolumeUp,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Places the gradient follow pill at the start and the square and share actions at the end of one
 * row.
 */
@Composable
private fun DailySentenceActionBar(
    state: RecommendUiState,
    onFollowClick: () -> Unit,
    onSquareClick: () -> Unit,
    onShareClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 跟读按钮
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Brush.linearGradient(Theme.headerWarm))
                .clickable { onFollowClick() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Icon(Icons.Filled.Mic, null, modifier = Modifier.size(12.dp), tint = Color.White)
            // The follow count is shown as-is from state, for example "跟读·12人". softWrap set to
            // false with maxLines of 1 keeps the pill on a single line.
            Text(
                "跟读·${state.quoteFollowCount}人",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1
            )
        }

        // The weighted spacer takes all remaining width, pushing the follow square and share
        // actions to the right edge.
        Spacer(modifier = Modifier.weight(1f))

        // 跟读广场
        ActionItem(Icons.Filled.Group, "跟读广场", onSquareClick)
        Spacer(modifier = Modifier.width(12.dp))
        // 分享
        ActionItem(Icons.Filled.Share, "分享", onShareClick)
    }
}

/**
 * An icon plus label row where the whole row is the tap target for onClick.
 */
@Composable
private fun ActionItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(icon, null, modifier = Modifier.size(13.dp), tint = Theme.textPrimary)
        Text(label, color = Theme.textPrimary, fontSize = 12.sp)
    }
}

// ── 日期辅助 ──

private fun currentDay(): String {
    // "dd" is zero-padded, so the 5th of a month renders as "05".
    val fmt = SimpleDateFormat("dd", Locale.US)
    return fmt.format(Date())
}

private fun currentMonthYear(): String {
    // With Locale.US, MMM gives the English short month name, so March renders as "Mar." followed
    // by the four-digit year.
    val fmt = SimpleDateFormat("MMM.yyyy", Locale.US)
    return fmt.format(Date())
}

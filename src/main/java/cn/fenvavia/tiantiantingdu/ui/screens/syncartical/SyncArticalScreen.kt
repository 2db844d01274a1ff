/*
 * Shows one article as a list of sentences and plays each sentence's audio in turn, looping back
 * to the first after the last. On first composition it loads the article list for the given tag
 * and picks the entry whose Chinese name equals nameCn. Playback is a chain: playNext plays the
 * sentence at currentIndex, and its completion callback advances the index and calls playNext
 * again through a one-slot holder. The bottom bar's skip, play/pause and rate controls all work on
 * the same state holders, and the sentence rows receive those holders too. Leaving the screen
 * stops and releases the shared player.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.syncartical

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.SyncArticalRepository
import cn.fenvavia.tiantiantingdu.data.model.SyncSentence
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * Choices for the speed picker, listed from fastest to slowest; a choice shows as selected only
 * when it equals rate exactly, which holds because rate is only ever set from this list or the 1.0
 * default.
 */
private val syncRates = listOf(2.0, 1.5, 1.25, 1.0, 0.8, 0.5)

@Composable
fun SyncArticalScreen(tag: String, nameCn: String) {
    val sentences = remember { mutableStateOf(emptyList<SyncSentence>()) }
    val themeTitle = remember { mutableStateOf("") }
    val articleNameCn = remember { mutableStateOf("") }
    val articleNameEn = remember { mutableStateOf("") }
    val currentIndex = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val visibilityClicks = remember { mutableIntStateOf(0) }
    val showRates = remember { mutableStateOf(false) }
    val rate = remember { mutableStateOf(1.0) }

    // One-element holder for the current playNext lambda, so the completion callback inside
    // playNext can call playNext again even though the lambda cannot name itself while it is being
    // defined.
    val playNextRef = remember { arrayOfNulls<() -> Unit>(1) }
    // Created once, because its key is the stable holder; it reads sentences, currentIndex and
    // rate through .value on each call, so it always uses current state. If the current sentence
    // has no audio URL, nothing is played and the chain stops there.
    val playNext: () -> Unit = remember(playNextRef) { {
        val s = sentences.value.getOrNull(currentIndex.intValue)
        val url = s?.audio_url.orEmpty()
        if (url.isNotEmpty()) {
            AudioPlayerManager.play(url, rate.value.toFloat()) {
                // Advances after each finished clip and wraps to 0 after the last one. For
                // example, with 3 sentences an index of 2 becomes 0, so playback loops
                // indefinitely.
                currentIndex.intValue = if (currentIndex.intValue < sentences.value.size - 1) currentIndex.intValue + 1 else 0
                isPlaying.value = true
                playNextRef[0]?.invoke()
            }
        }
    } }
    // Re-stored on every recomposition, and it is the same lambda each time, so the callback
    // always finds it.
    playNextRef[0] = playNext

    LaunchedEffect(Unit) {
        // Load failures are swallowed, and so is the case where no entry matches nameCn; both
        // leave sentences empty, so the empty-state text is shown.
        runCatching {
            val items = SyncArticalRepository.getList(tag)
            val item = items.find { it.Artical?.name_cn == nameCn }
            if (item != null) {
                themeTitle.value = item.Artical?.e_theme_str.orEmpty()
                articleNameCn.value = item.Artical?.name_cn.orEmpty()
                articleNameEn.value = item.Artical?.name_en.orEmpty()
                sentences.value = item.Sentences.orEmpty()
            }
        }
        // Runs after the load whether or not it succeeded, so the spinner never stays up after a
        // failure.
        isLoading.value = false
    }

    // Stops audio when the screen leaves composition; otherwise a pending completion callback
    // could keep the chain running after navigation.
    DisposableEffect(Unit) { onDispose { AudioPlayerManager.stopAndRelease() } }

    Column(Modifier.fillMaxSize().background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 顶部栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFBED0FF))
                .statusBarsPadding()
                .height(44.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow pops the router; audio is then stopped by the dispose effect above.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(28.dp).clickable { Router.pop() },
                tint = Theme.textPrimary
            )
            Text(
                themeTitle.value,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = Theme.textPrimary,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Same width as the back arrow, so the weighted title stays centred in the bar.
            Spacer(Modifier.size(28.dp))
        }
        // Three states in order: loading, loaded but empty, and content. The controls exist only
        // in the content branch, so playNext never runs against an empty list from here.
        if (isLoading.value) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.primary)
            }
        } else if (sentences.value.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("暂无数据", fontSize = 14.sp, color = Theme.textSecondary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                // The header is the first list item, so sentence rows start at list position 1,
                // while itemsIndexed still hands them their 0-based sentence index.
                item { ArticalHeader(articleNameCn, articleNameEn) }
                // Each row gets the shared state holders and the playNext holder rather than plain
                // values, the same objects the bottom controls use.
                itemsIndexed(sentences.value) { index, item ->
                    SentenceRow(index, item, sentences.value, playNextRef, currentIndex, isPlaying, visibilityClicks)
                }
            }
            // 底部固定：速率选择器 + Divider + 控制条
            Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The speed picker only appears after the settings icon toggles showRates.
                if (showRates.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        syncRates.forEach { r ->
                            val selected = rate.value == r
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) Color(0xFF0A7CFF).copy(alpha = 0.1f) else Color.Transparent)
                                    .clickable {
                                        rate.value = r
                                        // Applies the speed to the player right away; later clips
                                        // also pick it up because playNext passes rate on every
                                        // play call.
                                        AudioPlayerManager.setRate(r.toFloat())
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(
                                    formatSyncRate(r),
                                    fontSize = 13.sp,
                                    color = if (selected) Color(0xFF0A7CFF) else Theme.textPrimary,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
                HorizontalDivider(color = Theme.separator)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggles the speed picker and tints itself blue while the picker is open.
                    Icon(
                        Icons.Filled.Settings,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp).clickable { showRates.value = !showRates.value },
                        tint = if (showRates.value) Color(0xFF0A7CFF) else Theme.textPrimary
                    )
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Filled.SkipPrevious,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp).clickable {
                            // At index 0 the index stays put, so "previous" replays the first
                            // sentence instead of wrapping to the last.
                            if (currentIndex.intValue > 0) currentIndex.intValue--
                            isPlaying.value = true
                            // Marks playback as on and starts the chain from the new index, even
                            // if it was paused.
                            playNext()
                        },
                        tint = Theme.textPrimary
                    )
                    Spacer(Modifier.weight(1f))
                    Box(
                        modifier = Modifier.size(50.dp).clip(CircleShape).background(Color(0xFFF2F2F7)).clickable {
                            // Resuming calls playNext, which issues a new play call for the
                            // current sentence's URL; pausing only pauses the player and leaves
                            // currentIndex unchanged.
                            isPlaying.value = !isPlaying.value
                            if (isPlaying.value) playNext() else AudioPlayerManager.pause()
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Theme.textPrimary
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Filled.SkipNext,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp).clickable {
                            // Uses the same wrap rule as the completion callback: from the last
                            // sentence it goes to 0.
                            currentIndex.intValue = if (currentIndex.intValue < sentences.value.size - 1) currentIndex.intValue + 1 else 0
                            isPlaying.value = true
                            playNext()
                        },
                        tint = Theme.textPrimary
                    )
                    Spacer(Modifier.weight(1f))
                    // Each tap only increments a counter that is shared with every SentenceRow;
                    // nothing on this screen reads or resets it.
                    Icon(
                        Icons.Filled.Visibility,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp).clickable { visibilityClicks.intValue++ },
                        tint = Theme.textPrimary
                    )
                }
            }
        }
    }
}

private fun formatSyncRate(r: Double): String {
    // Whole numbers drop the decimals and everything else keeps up to two decimal places without
    // trailing zeros. For example, 2.0 gives "2x", 0.5 gives "0.5x" and 1.25 gives "1.25x".
    val s = if (r == kotlin.math.floor(r)) "%.0f".format(r) else "%.2f".format(r).trimEnd('0')
    // Appends the multiplier suffix shown on each speed chip.
    return "${s}x"
}

/*
 * Shows the sentences of one textbook unit for listen-and-follow practice: it loads the unit's
 * chapters from SentenceFollowRepository once, drops chapters without sentences, and renders
 * chapter tabs, a sentence list and playback controls. A chapter index and a sentence index into
 * that filtered list pick the sentence whose voice_us_url_filepath is handed to
 * AudioPlayerManager. When a clip ends, its callback moves the indexes forward and calls the
 * newest play action through a remembered holder, so playback runs on by itself. Rate, blur mode
 * and the play/pause state are local remembered state, and leaving the screen clears the holder
 * before stopping the player.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.SentenceFollowRepository
import cn.fenvavia.tiantiantingdu.data.model.FollowSubChapter
import cn.fenvavia.tiantiantingdu.data.model.FollowSubSentence
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * Listed from fastest to slowest, which is also the order the rate chips appear in; formatRate
 * turns each value into its label.
 */
private val rateOptions = listOf(2.0, 1.5, 1.25, 1.0, 0.8, 0.5)

@Composable
fun FollowSubScreen(unitId: Int, unitName: String, bookId: Int) {
    // Raw repository result; it may include chapters whose sentence list is null or empty, which
    // are filtered out below.
    var chapters by remember { mutableStateOf<List<FollowSubChapter>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Both indexes point into the filtered chapter list and that chapter's sentences, not into the
    // raw chapters list.
    var selectedChapterIndex by remember { mutableIntStateOf(0) }
    var selectedSentenceIndex by remember { mutableIntStateOf(0) }

    // Read each time a clip starts, so a new rate affects every later play as well as the live one
    // set through setRate.
    var playbackRate by remember { mutableStateOf(1.0) }
    var isPlaying by remember { mutableStateOf(false) }
    // Only ever incremented; SentenceRow takes it modulo 3, so 0 shows both lines, 1 blurs
    // English, 2 blurs Chinese, and 3 is clear again.
    var blurMode by remember { mutableIntStateOf(0) }
    var showPlayRate by remember { mutableStateOf(false) }

    // Recomputed on every recomposition, so the tabs, the empty check and the navigation buttons
    // all use the same filtered list that play rebuilds.
    val currentChapters = chapters.filter { (it.textbook_uint_page_sentences?.size ?: 0) > 0 }
    val currentSentences = currentChapters.getOrNull(selectedChapterIndex)
        ?.textbook_uint_page_sentences ?: emptyList()

    // Holds the latest play action so the completion callback can chain to the next sentence
    val playWrapper = remember {
        // A plain object that survives recomposition, so a callback created earlier can still
        // reach the play lambda from the latest composition.
        object {
            var play: (() -> Unit)? = null
        }
    }

    // Rebuilds the filtered list and reads both indexes when invoked, not when created, so callers
    // can change the indexes and then call it. If the chosen sentence has no URL, nothing is
    // started.
    val play: () -> Unit = {
        val chapterList = chapters.filter { (it.textbook_uint_page_sentences?.size ?: 0) > 0 }
        val sentence = chapterList.getOrNull(selectedChapterIndex)
            ?.textbook_uint_page_sentences?.getOrNull(selectedSentenceIndex)
        val url = sentence?.voice_us_url_filepath
        if (!url.isNullOrEmpty()) {
            // The end callback advances to the next sentence, then to the first sentence of the
            // next chapter, and after the last sentence of the last chapter wraps to the start.
            // Example: two chapters of three sentences each, at chapter 1 sentence 2, it goes to
            // chapter 0 sentence 0. It checks bounds against the chapter list captured when this
            // clip started.
            AudioPlayerManager.play(url, rate = playbackRate.toFloat(), onEnded = {
                val sentences = chapterList.getOrNull(selectedChapterIndex)?.textbook_uint_page_sentences ?: emptyList()
                if (selectedSentenceIndex < sentences.size - 1) {
                    // State writes here cause a recomposition, which stores a fresh play lambda in
                    // the holder before the chained call reads the indexes.
                    selectedSentenceIndex++
                } else if (selectedChapterIndex < chapterList.size - 1) {
                    selectedChapterIndex++
                    selectedSentenceIndex = 0
                } else {
                    // Wrapping to the start keeps playback looping through the unit instead of
                    // stopping.
                    selectedChapterIndex = 0
                    selectedSentenceIndex = 0
                }
                isPlaying = true
                playWrapper.play?.invoke()
            })
        }
    }
    // Reassigned on every composition so the holder always points at the current closure.
    playWrapper.play = play

    // Keyed on Unit, so the fetch runs once per entry into the screen, not on recomposition.
    LaunchedEffect(Unit) {
        // A failed fetch is swallowed here; chapters stays empty, so the empty-state message is
        // shown instead of an error.
        runCatching {
            chapters = SentenceFollowRepository.getUnitPages(bookId, unitId)
        }
        // Cleared after success or failure, so the spinner never stays up.
        loading = false
    }

    DisposableEffect(Unit) {
        onDispose {
            // Cleared before stopping so that an end callback arriving late finds null and does
            // not start another clip.
            playWrapper.play = null
            AudioPlayerManager.stop()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7))
    ) {
        // Top Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .height(44.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The only way back in the shown code; it pops the app's Router.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier
                    .size(28.dp)
                    .clickable { Router.pop() },
                tint = Theme.textPrimary
            )
            Text(
                text = unitName,
                color = Theme.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // Matches the 28dp back icon so the weighted title stays visually centred.
            Spacer(Modifier.size(28.dp))
        }

        // Three layouts share the space under the top bar: spinner while loading, an empty message
        // when no chapter has sentences, otherwise the player.
        if (loading) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.primary)
            }
        } else if (currentChapters.isEmpty()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(Icons.Default.Search, null, Modifier.size(40.dp), Theme.textSecondary)
                Spacer(Modifier.height(12.dp))
                // Also shown after a failed load, because both end with an empty filtered list.
                Text("当前单元无数据", color = Theme.textSecondary, fontSize = 14.sp)
            }
        } else {
            // Chapter Tabs
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top
            ) {
                currentChapters.forEachIndexed { index, chapter ->
                    val isSelected = selectedChapterIndex == index
                    // Choosing a tab jumps to its first sentence and starts playing it at once.
                    Column(
                        modifier = Modifier.clickable {
                            selectedChapterIndex = index
                            selectedSentenceIndex = 0
                            isPlaying = true
                            play()
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = chapter.name ?: "",
                            color = if (isSelected) Color(0xFF0A7CFF) else Theme.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                        )
                        // Underline for the selected tab; unselected tabs keep a transparent bar
                        // of the same size, so the tab height does not change.
                        Box(
                            modifier = Modifier
                                .width(40.dp)
                                .height(2.dp)
                                .background(if (isSelected) Color(0xFF0A7CFF) else Color.Transparent)
                        )
                    }
                }
            }

            // Sentence List
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 13.dp)
                    .padding(top = 10.dp)
            ) {
                // All sentences are emitted inside one item, so the whole chapter is composed at
                // once rather than row by row.
                item {
                    currentSentences.forEachIndexed { index, sentence ->
                        SentenceRow(
                            sentence = sentence,
                            isCurrent = selectedSentenceIndex == index,
                            blurMode = blurMode,
                            onClick = {
                                selectedSentenceIndex = index
                                isPlaying = true
                                play()
                            }
                        )
                    }
                }
            }

            // Bottom Controls
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding()
            ) {
                // Rate selector
                if (showPlayRate) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Highlight is chosen by exact Double equality with playbackRate, which
                        // works because both values come from this same list or the 1.0 default.
                        rateOptions.forEach { rate ->
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (playbackRate == rate) Theme.primary.copy(alpha = 0.1f) else Color.Transparent)
                                    .clickable {
                                        playbackRate = rate
                                        // Changes the speed of the clip already playing, without
                                        // waiting for the next sentence.
                                        AudioPlayerManager.setRate(rate.toFloat())
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(
                                    text = formatRate(rate),
                                    color = if (playbackRate == rate) Theme.primary else Theme.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = if (playbackRate == rate) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }

                HorizontalDivider(color = Theme.separator)

                // Controls row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only shows or hides the rate row; it does not change the rate.
                    Icon(
                        Icons.Default.Settings, null,
                        Modifier.size(22.dp).clickable { showPlayRate = !showPlayRate },
                        tint = if (showPlayRate) Color(0xFF0A7CFF) else Theme.textPrimary
                    )
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Default.SkipPrevious, null,
                        Modifier.size(28.dp).clickable {
                            // Steps back inside the chapter, or from a chapter's first sentence to
                            // the previous chapter's last sentence. Example: at chapter 1 sentence
                            // 0, with chapter 0 holding 4 sentences, it goes to chapter 0 sentence
                            // 3. At the very first sentence, nothing moves and that sentence plays
                            // again.
                            if (selectedSentenceIndex > 0) selectedSentenceIndex--
                            else if (selectedChapterIndex > 0) {
                                selectedChapterIndex--
                                val ch = currentChapters[selectedChapterIndex]
                                // The filtered list contains no null sentence lists, so this is
                                // always size minus one.
                                selectedSentenceIndex = (ch.textbook_uint_page_sentences?.size ?: 1) - 1
                            }
                            isPlaying = true
                            play()
                        },
                        tint = Theme.textPrimary
                    )
                    Spacer(Modifier.weight(1f))
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFF2F2F7))
                            .clickable {
                                // Resuming calls play() for the current sentence rather than a
                                // separate resume call on the player.
                                isPlaying = !isPlaying
                                if (isPlaying) play() else AudioPlayerManager.pause()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Theme.textPrimary
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Default.SkipNext, null,
                        Modifier.size(28.dp).clickable {
                            // Same order as the end-of-clip callback, including the wrap from the
                            // last sentence back to chapter 0 sentence 0.
                            if (selectedSentenceIndex < currentSentences.size - 1) selectedSentenceIndex++
                            else if (selectedChapterIndex < currentChapters.size - 1) {
                                selectedChapterIndex++
                                selectedSentenceIndex = 0
                            } else {
                                selectedChapterIndex = 0
                                selectedSentenceIndex = 0
                            }
                            // Skipping always leaves the screen in the playing state, even if it
                            // was paused.
                            isPlaying = true
                            play()
                        },
                        tint = Theme.textPrimary
                    )
                    Spacer(Modifier.weight(1f))
                    // Each tap moves to the next of the three blur states.
                    Icon(
                        Icons.Default.Visibility, null,
                        Modifier.size(20.dp).clickable { blurMode++ },
                        tint = Theme.textPrimary
                    )
                }
            }
        }
    }
}

/**
 * Draws one tappable sentence: the English text is highlighted when isCurrent is true, the Chinese
 * text is drawn beneath it, and the blur mode decides which of the two lines is blurred so the
 * learner can test recall.
 */
@Composable
internal fun SentenceRow(
    sentence: FollowSubSentence,
    isCurrent: Boolean,
    blurMode: Int,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 1 blurs the English line, 2 blurs the Chinese line
        val blurType = blurMode % 3
        // English
        Text(
            text = sentence.name_en ?: "",
            color = if (isCurrent) Color(0xFF0A7CFF) else Theme.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = if (blurType == 1) Modifier.blur(6.dp) else Modifier
        )
        // Chinese
        val cn = sentence.name_cn
        // The Chinese line is left out when it is missing or empty, so in mode 2 such a row shows
        // nothing blurred.
        if (!cn.isNullOrEmpty()) {
            Text(
                text = cn,
                color = Theme.textSecondary,
                fontSize = 14.sp,
                modifier = if (blurType == 2) Modifier.blur(6.dp) else Modifier
            )
        }
        // Divider
        HorizontalDivider(color = Theme.separator)
    }
}

/**
 * Turns a rate into a label such as "2x" or "0.5x". Whole numbers get no decimals (2.0 gives "2"),
 * 1.25 is written out by hand because one decimal place cannot show its second digit, and other
 * rates get one decimal (0.8 gives "0.8").
 */
private fun formatRate(rate: Double): String {
    val v = if (rate == kotlin.math.floor(rate)) {
        String.format("%.0f", rate)
    } else if (rate == 1.25) {
        "1.25"
    } else {
        String.format("%.1f", rate)
    }
    // The "x" suffix is added after the number in every case.
    return "${v}x"
}

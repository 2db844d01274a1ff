/*
 * Shows the daily sentences recommended over the last seven days as a scrolling list of picture
 * cards, each with a day and month-year badge and a button that plays the sentence's demo audio.
 * RecentDailySentencesScreen loads the data once through DailyRecommendRepository and turns the
 * raw records into RecentSentenceItem values. It keeps all UI state itself (the loading flag, the
 * index of the playing card, and the items that drive the sheets), while SentenceCard only draws a
 * card and reports taps through onPlay. Playback goes through the shared SimpleAudioPlayer, which
 * is stopped before a new clip starts and when the screen goes away. dateParts splits a
 * dash-separated date string into the two badge labels.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.DailyRecommendRepository

import coil.compose.AsyncImage

// 最近一周每日一句列表
@Composable
fun RecentDailySentencesScreen() {
    // Holds only records that have a non-empty English text; if loading fails it stays empty.
    var items by remember { mutableStateOf<List<RecentSentenceItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Position in items of the card whose audio is playing, or -1 when none is.
    var playingIndex by remember { mutableStateOf(-1) }

    // Each of these three, when non-null, shows its sheet or poster at the end of this function;
    // setting it back to null closes it.
    var followItem by remember { mutableStateOf<RecentSentenceItem?>(null) }
    var squareItem by remember { mutableStateOf<RecentSentenceItem?>(null) }
    var shareItem by remember { mutableStateOf<RecentSentenceItem?>(null) }
    // skipPartiallyExpanded makes the sheets open straight to full height.
    val followSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val squareSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Stops the shared player when the screen leaves composition, so audio does not keep playing
    // after the user navigates away.
    DisposableEffect(Unit) { onDispose { cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer.stop() } }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        isLoading = true
        // runCatching turns any thrown error into a failed Result, so a network or parse failure
        // leaves items empty and the empty state shows.
        val res = runCatching {
            DailyRecommendRepository.getRecentSentences(7)
        }
        if (res.isSuccess) {
            // Records with no sentence, no English text or an empty English text are dropped;
            // other missing fields fall back to "" or 0, so an item with no audio gets audioUrl
            // "".
            items = res.getOrThrow().mapNotNull { r ->
                val s = r.sentence ?: return@mapNotNull null
                val en = s.enText ?: return@mapNotNull null
                if (en.isEmpty()) return@mapNotNull null
                val dateParts = dateParts(r.recommendDate)
                RecentSentenceItem(
                    s.guid ?: "",
                    r.recommendDate ?: "",
                    dateParts.first,
                    dateParts.second,
                    en,
                    s.cnText ?: "",
                    s.tag ?: "",
                    s.bgUrl ?: "",
                    s.audioUrl ?: "",
                    s.followCount ?: 0
                )
            }
        }
        // Runs after both success and failure, so the spinner always gives way to the list or the
        // empty state.
        isLoading = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6FA)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(44.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(28.dp).clickable {
                    // Stops audio and clears the playing mark before popping, because the dispose
                    // hook only runs once the screen actually leaves.
                    cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer.stop()
                    playingIndex = -1
                    Router.pop()
                },
                tint = Color(0xFF333333)
            )
            Text(
                text = "每日一句",
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // Same width as the back icon, so the weighted title sits in the true centre of the
            // bar.
            Spacer(Modifier.size(28.dp))
        }

        when {
            // Loading is checked first, so the empty message only appears once a load has finished
            // with no usable records.
            isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFBBBBBB))
            }
            items.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "📭", fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(text = "最近暂无每日一句", color = Color(0xFF999999), fontSize = 14.sp)
                }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Tapping the card that is already playing stops it. Tapping any other card first
                // stops whatever is playing and then either starts this card's clip or shows a
                // toast when it has no audio URL.
                itemsIndexed(items) { index, it ->
                    SentenceCard(item = it, isPlaying = playingIndex == index, onPlay = {
                        if (playingIndex == index) {
                            // Inside this lambda, it is the Int passed by stopPlayback, so
                            // playingIndex becomes -1.
                            stopPlayback(setPlaying = { playingIndex = it })
                        } else {
                            cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer.stop()
                            if (it.audioUrl.isEmpty()) {
                                cn.fenvavia.tiantiantingdu.ui.components.ToastManager.show("暂无示范音频")
                            } else {
                                playingIndex = index
                                // playingIndex is set before play, and onComplete sets it back to
                                // -1 when the clip ends on its own.
                                cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer.play(it.audioUrl, onComplete = {
                                    playingIndex = -1
                                })
                            }
                        }
                    })
                }
            }
        }
    }

    // The score and publish callbacks are empty, so finishing a recording only closes the sheet
    // when onDismiss fires.
    followItem?.let { f ->
        ModalBottomSheet(
            onDismissRequest = { followItem = null },
            sheetState = followSheetState,
            containerColor = Color.White
        ) {
            DailySentenceFollowSheet(
                enText = f.en, cnText = f.cn, audioUrl = f.audioUrl, sentenceGuid = f.guid, learnerCount = f.followCount,
                recommendDate = f.recommendDate,
                onDismiss = { followItem = null },
                onScoreComplete = { }, onPublished = { }
            )
        }
    }

    squareItem?.let { s ->
        ModalBottomSheet(
            onDismissRequest = { squareItem = null },
            sheetState = squareSheetState,
            containerColor = Color.White
        ) {
            // onFollowed closes this sheet and opens the follow sheet for the same item in one
            // step, so only one sheet is shown at a time.
            FollowSquareView(
                sentenceGuid = s.guid,
                recommendDate = s.recommendDate,
                onDismiss = { squareItem = null },
                onFollowed = { squareItem = null; followItem = s }
            )
        }
    }

    // Drawn as a plain overlay rather than inside a ModalBottomSheet; its date labels come from
    // the same dateParts output as the card badge.
    shareItem?.let { sh ->
        DailySentenceSharePoster(
            quoteEn = sh.en, quoteCn = sh.cn, quoteTag = sh.tag, quoteBgUrl = sh.bgUrl,
            quoteDay = sh.day, quoteMonth = sh.monthYear, quotePublish = 0,
            onDismiss = { shareItem = null }
        )
    }
}

@Composable
private fun SentenceCard(item: RecentSentenceItem, isPlaying: Boolean, onPlay: () -> Unit) {
    // The card height is fixed, so the English text is clamped to three lines and the Chinese text
    // to two, with an ellipsis when they run over.
    val cardHeight = 180.dp
    Box(
        modifier = Modifier.fillMaxWidth().height(cardHeight)
            .clip(RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // 背景
        if (item.bgUrl.isNotEmpty()) {
            // Coil loads the image from the URL, and Crop fills the whole card without
            // letterboxing.
            AsyncImage(model = item.bgUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Without a background URL, a blue gradient takes the image's place.
            Box(modifier = Modifier.fillMaxSize().background(
                Brush.linearGradient(listOf(Color(0xFF8FBEFF), Color(0xFF4A8FE8), Color(0xFF2E7BFF)))
            ))
        }
        // A dark overlay over either background darkens the lower part so the white text stays
        // readable.
        Box(modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.3f)))
        ))

        // 日期
        Column(
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
            horizontalAlignment = Alignment.End
        ) {
            Text(text = item.day, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Light)
            Text(text = item.monthYear, color = Color.White.copy(alpha = 0.95f), fontSize = 14.sp, fontWeight = FontWeight.Light)
        }

        // 内容
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.en,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 3,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
            )
            // The Chinese line is left out when cnText was missing and defaulted to "".
            if (item.cn.isNotEmpty()) {
                Text(
                    text = item.cn,
                    color = Color.White.copy(alpha = 0.95f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
            }
        }

        // 喇叭
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(14.dp).size(40.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable { onPlay() },
            contentAlignment = Alignment.Center
        ) {
            Icon(imageVector = androidx.compose.material.icons.Icons.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        }
    }
}

/**
 * Stops the shared player and passes -1 to the caller so its state marks no card as playing.
 */
private fun stopPlayback(setPlaying: (Int) -> Unit) {
    cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer.stop()
    setPlaying(-1)
}

/**
 * Returns the day part and a "Month Year" label for a date shaped like Y-M-D. For example, with M
 * = 03 the result is (D, "Mar. Y").
 */
private fun dateParts(s: String?): Pair<String, String> {
    // A null or empty date gives "--" as the day and an empty label.
    if (s.isNullOrEmpty()) return "--" to ""
    val parts = s.split("-")
    // Anything other than exactly three dash-separated parts falls back the same way.
    if (parts.size != 3) return "--" to ""
    // A month that is not a number still keeps the day part as the first value but gives an empty
    // label.
    val month = parts[1].toIntOrNull() ?: return parts.getOrElse(2) { "--" } to ""
    // Index 0 is a blank entry, so month numbers 1 to 12 index the list directly.
    val months = listOf("", "Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec.")
    // An out-of-range month gives an empty name, so the label becomes a space followed by the
    // year.
    val name = if (month in 1..12) months[month] else ""
    return parts[2] to "$name ${parts[0]}"
}

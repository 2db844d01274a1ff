/*
 * Shows one unit's sentences one at a time so the user can listen, record their own reading and
 * get a score. On first composition it loads the unit's pages and keeps only those that have
 * sentences. `currentPageIndex` and `currentSentenceIndex` point into that filtered list, and
 * every page or sentence change first calls `resetState`, which stops recording and playback and
 * clears the previous result. The mic button alternates between `startRecording` (which may ask
 * for the microphone permission) and `stopAndEvaluate`. `stopAndEvaluate` uploads the recording in
 * a coroutine and applies the result only if the same sentence is still shown.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.audio.WavRecorder
import cn.fenvavia.tiantiantingdu.data.FollowReadRepository
import cn.fenvavia.tiantiantingdu.data.SentenceFollowRepository
import cn.fenvavia.tiantiantingdu.data.model.FollowSubChapter
import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import java.io.File
import kotlinx.coroutines.launch

/**
 * 单元跟读页：按 page 切换句子，显示英文 / 中文，
 * 录音后上传评分，结果以 `VoiceEvaluation` 展示。
 */
@Composable
fun FollowReadScreen(
    unitId: Int,
    unitName: String,
    bookId: Int,
    initialPageGuid: String,
    initialSentenceIndex: Int,
) {
    // This scope runs the upload in `stopAndEvaluate`. Because it is tied to this composition,
    // leaving the screen cancels an upload that is still pending.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The recorder is remembered so that `start` and `stop` always reach the same instance across
    // recompositions.
    val recorder = remember { WavRecorder() }

    // ── 数据 ──
    var pages by remember { mutableStateOf<List<FollowSubChapter>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Indexes `pagesWithSentences`, not the raw `pages` list, so page tabs and the initial jump
    // must use the filtered list.
    var currentPageIndex by remember { mutableIntStateOf(0) }
    var currentSentenceIndex by remember { mutableIntStateOf(0) }

    // ── 录音 ──
    var isRecording by remember { mutableStateOf(false) }
    var isEvaluating by remember { mutableStateOf(false) }
    // A value of 0 means "no score": the rating area appears only when `score > 0`, and the
    // evaluating spinner appears only while it is 0.
    var score by remember { mutableIntStateOf(0) }
    var evaluation by remember { mutableStateOf<VoiceEvaluation?>(null) }
    // Set on every stop and cleared by `resetState`. It enables the "我的录音" replay button.
    var lastRecordedFile by remember { mutableStateOf<File?>(null) }

    // 中英文显隐
    var enShown by remember { mutableStateOf(true) }
    var zhShown by remember { mutableStateOf(true) }

    // 只显示有句子的 page
    val pagesWithSentences = remember(pages) {
        // Recomputed only when `pages` is replaced, which happens once after loading.
        pages.filter { !it.textbook_uint_page_sentences.isNullOrEmpty() }
    }
    // `getOrNull` makes an out-of-range index give null, so the sentence texts fall back to empty
    // strings instead of throwing.
    val currentPage = pagesWithSentences.getOrNull(currentPageIndex)
    val sentences = currentPage?.textbook_uint_page_sentences ?: emptyList()
    val sentence = sentences.getOrNull(currentSentenceIndex)

    // ── 拉数据 ──
    LaunchedEffect(Unit) {
        // Any failure in the repository call becomes an empty list, which ends in the "当前单元无数据"
        // message rather than a crash.
        val list = runCatching { SentenceFollowRepository.getUnitPages(bookId, unitId) }
            .getOrElse { emptyList() }
        pages = list
        // Repeats the same filter as `pagesWithSentences`, because the remembered value is not
        // recomputed inside this coroutine. The initial indices must refer to this filtered order.
        val cnt = list.filter { !it.textbook_uint_page_sentences.isNullOrEmpty() }
        // 跳到 initialPageGuid 对应的 page（如果指定）
        if (initialPageGuid.isNotEmpty()) {
            // If no page has this guid, the page index stays 0.
            val idx = cnt.indexOfFirst { it.guid == initialPageGuid }
            if (idx >= 0) currentPageIndex = idx
        }
        val size = cnt.getOrNull(currentPageIndex)?.textbook_uint_page_sentences?.size ?: 0
        if (size > 0) {
            // Clamps the requested index to this page. For example, 7 on a page of 5 sentences
            // becomes 4, and -1 becomes 0. With no sentences, the index stays 0.
            currentSentenceIndex = initialSentenceIndex.coerceIn(0, size - 1)
        }
        // Cleared only after both indices are set, so the first non-loading frame already shows
        // the requested sentence.
        loading = false
    }

    // 进入沉浸播放器页并暂停全局播放
    DisposableEffect(Unit) {
        // Registers the screen as an immersive player page and pauses global playback, so book
        // audio does not play over the sentence audio or the recording.
        PlayerHub.enterImmersivePlayerPage()
        PlayerHub.pause()
        // `isRecording` is read when the effect is disposed, so a recording still running when the
        // screen leaves is stopped. Any error from `stop` is swallowed.
        onDispose {
            // 退出时停录音
            if (isRecording) {
                runCatching { recorder.stop() }
            }
        }
    }

    // ── 录音权限 ──
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            score = 0
            evaluation = null
            recorder.start()
            isRecording = true
        } else {
            ToastManager.error("请前往系统设置允许麦克风权限")
        }
    }

    // Called before every page or sentence change. A recording in progress is stopped without
    // being evaluated, and the file reference is dropped so the replay button is disabled. It does
    // not touch `isEvaluating`; a pending upload is discarded by the index check in
    // `stopAndEvaluate`.
    fun resetState() {
        if (isRecording) {
            recorder.stop()
            isRecording = false
        }
        AudioPlayerManager.stop()
        score = 0
        evaluation = null
        lastRecordedFile = null
    }

    // Stops any playback and clears the old score before recording. If the permission is not yet
    // granted, recording starts later from the `permLauncher` callback instead.
    fun startRecording(ctx: Context) {
        AudioPlayerManager.stop()
        score = 0; evaluation = null
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            recorder.start()
            isRecording = true
        } else {
            permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // `recorder.stop()` may return null. In that case, or when the current sentence has no English
    // text, nothing is uploaded and `isEvaluating` stays false, so only the replay state changes.
    fun stopAndEvaluate(scope: kotlinx.coroutines.CoroutineScope) {
        val file = recorder.stop()
        isRecording = false
        lastRecordedFile = file
        val sentenceText = sentence?.name_en ?: ""
        if (file != null && sentenceText.isNotEmpty()) {
            isEvaluating = true
            // Captures the indices at stop time so the later check can tell whether the user moved
            // to another sentence or page during the upload.
            val pageAtStop = currentPageIndex
            val sentenceAtStop = currentSentenceIndex
            scope.launch {
                val result = FollowReadRepository.uploadAndEvaluate(file, sentenceText)
                // Cleared before the staleness check, so the spinner and the disabled record
                // button are released even when the result is discarded.
                isEvaluating = false
                // The result belongs to the sentence shown when recording stopped; it is dropped
                // if another sentence or page is shown by now.
                if (pageAtStop != currentPageIndex || sentenceAtStop != currentSentenceIndex) return@launch
                if (result != null) {
                    evaluation = result.eval
                    // `toInt` truncates, so an overall value of 87.9 shows as 87 and fills 5 stars
                    // (87 / 20.0 = 4.35).
                    score = result.eval.overallV.toInt()
                } else {
                    ToastManager.error("评分失败,请重试")
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // ── Toolbar ──
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(44.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow pops the router. The 28dp spacer after the title matches the icon
            // width so the title stays centered.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                tint = Theme.textPrimary,
                modifier = Modifier.size(28.dp).clickable { Router.pop() },
            )
            Text("单元跟读", color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis,
                maxLines = 1)
            Spacer(Modifier.size(28.dp))
        }

        // Shows one of three body states: a spinner while loading, a message when no page has
        // sentences, and otherwise the reader.
        if (loading) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.primary)
            }
        } else if (pagesWithSentences.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("当前单元无数据", color = Theme.textSecondary, fontSize = 14.sp)
            }
        } else {
            // ── page 切换（多 page 时显示）──
            if (pagesWithSentences.size > 1) {
                Row(Modifier.fillMaxWidth().height(40.dp)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    pagesWithSentences.forEachIndexed { i, p ->
                        val selected = currentPageIndex == i
                        Column(modifier = Modifier.clickable {
                            // Resets the recording state before switching page, and the new page
                            // always starts at its first sentence.
                            resetState()
                            currentPageIndex = i
                            currentSentenceIndex = 0
                        }, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(text = p.name ?: "",
                                color = if (selected) Color(0xFF1592FF) else Color(0xFF333333),
                                fontSize = 16.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 1)
                            Spacer(Modifier.height(4.dp))
                            Box(Modifier.width(18.dp).height(2.dp).background(
                                if (selected) Color(0xFF1592FF) else Color.Transparent))
                        }
                    }
                }
            }

            // 主内容：句子区
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {

                // 句序 + 上一句 / 下一句切换按钮
                Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Disabled at the first sentence, so the index never goes below 0.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "上一句",
                        tint = if (currentSentenceIndex > 0) Theme.primary else Color(0xFFD0D0D0),
                        modifier = Modifier.size(30.dp).clickable(enabled = currentSentenceIndex > 0) {
                            resetState(); currentSentenceIndex -= 1
                        })
                    Spacer(Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("${currentSentenceIndex + 1}", color = Theme.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("/${sentences.size}", color = Theme.textSecondary, fontSize = 14.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "下一句",
                        tint = if (currentSentenceIndex < sentences.size - 1) Theme.primary else Color(0xFFD0D0D0),
                        modifier = Modifier.size(30.dp).clickable(enabled = currentSentenceIndex < sentences.size - 1) {
                            resetState(); currentSentenceIndex += 1
                        })
                    Spacer(Modifier.size(8.dp))
                    Icon(Icons.Filled.Visibility, contentDescription = null,
                        tint = Theme.textSecondary,
                        modifier = Modifier.size(18.dp).clickable {
                            // Moves to the next visibility step: both shown goes to Chinese only,
                            // Chinese only goes to English only, and English only goes back to
                            // both.
                            if (enShown && zhShown) enShown = false
                            else if (!enShown && zhShown) { zhShown = false; enShown = true }
                            else { enShown = true; zhShown = true }
                        })
                }

                // 进度条
                LinearProgressIndicator(
                    progress = { (currentSentenceIndex + 1).toFloat() / maxOf(1, sentences.size) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                    color = Theme.primary,
                )

                Spacer(Modifier.height(20.dp))

                // 英文句子
                if (enShown) {
                    Text(text = sentence?.name_en ?: "",
                        color = Theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center, lineHeight = 28.sp,
                        modifier = Modifier.padding(horizontal = 24.dp))
                }
                // 中文
                if (zhShown) {
                    Spacer(Modifier.height(12.dp))
                    Text(text = sentence?.name_cn ?: "",
                        color = Theme.textSecondary, fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 24.dp))
                }

                Spacer(Modifier.height(20.dp))

                // 评分 / 标签区
                if (score > 0) {
                    // 5 颗星，每 20 分一颗
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top) {
                            // Star i is filled while i is less than score/20. A score of 50 gives
                            // 2.5, filling stars 0 to 2 (three stars). A score of 20 gives exactly
                            // one star, and 100 gives all five.
                            val count = (score / 20.0)
                            for (i in 0 until 5) {
                                Icon(
                                    if (i < count) Icons.Filled.Star else Icons.Filled.StarBorder,
                                    contentDescription = null,
                                    tint = scoreColor(score),
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                        Text("${score}分", color = scoreColor(score),
                            fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }

                    // 维度 tags（仅当有 eval 数据时）
                    evaluation?.let { ev ->
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            TagChip("发音", ev.pronunciationV)
                            TagChip("流利", ev.fluencyV)
                            TagChip("完整", ev.integrityV)
                            TagChip("韵律", ev.rhythmV)
                            // The speed tag is added only when its value is positive. The other
                            // four tags are always shown.
                            if (ev.speedV > 0) TagChip("语速", ev.speedV)
                        }
                    }
                } else if (isEvaluating) {
                    // Reached only while `score` is still 0, so the spinner disappears as soon as
                    // a score is set.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text("评分中...", color = Theme.textSecondary, fontSize = 13.sp)
                    }
                }
            }

            // ── 底部按钮 ──
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 标准发音
                Column(
                    modifier = Modifier.weight(1f)
                        .clickable(enabled = !isRecording && !isEvaluating) {
                            // Plays the sentence's reference audio from `voice_us_url_filepath`.
                            // This button is disabled while recording or evaluating.
                            val url = sentence?.voice_us_url_filepath
                            if (!url.isNullOrEmpty()) {
                                AudioPlayerManager.play(url, 1f, null)
                            } else {
                                ToastManager.warning("暂无音频")
                            }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null,
                        tint = Theme.primary, modifier = Modifier.size(22.dp))
                    Text("标准发音", color = Theme.textSecondary, fontSize = 11.sp)
                }

                // 录音 / 停止按钮（中央）
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier.size(64.dp)
                            .clip(CircleShape)
                            .background(if (isRecording) Color.Red else Theme.primary)
                            .clickable(enabled = !isEvaluating) {
                                // Disabled while evaluating, so a new recording and upload cannot
                                // start before the previous result arrives.
                                if (isRecording) stopAndEvaluate(scope) else startRecording(ctx)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                            contentDescription = null, tint = Color.White,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }

                // 我的录音
                Column(
                    modifier = Modifier.weight(1f)
                        .clickable(enabled = lastRecordedFile != null && !isRecording && !isEvaluating) {
                            // Replays the local recording by its absolute path. The button is
                            // disabled until a recording exists and while recording or evaluating.
                            lastRecordedFile?.let { AudioPlayerManager.play(it.absolutePath, 1f, null) }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(Icons.Filled.GraphicEq, contentDescription = null,
                        tint = if (lastRecordedFile != null) Theme.primary else Theme.textSecondary,
                        modifier = Modifier.size(22.dp))
                    Text("我的录音", color = Theme.textSecondary, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Maps a score to three color bands: 80 and above, 60 to 79, and below 60. This color is used for
 * both the stars and the score text.
 */
private fun scoreColor(score: Int): Color = when {
    score >= 80 -> Color(0xFF2DD06B)
    score >= 60 -> Color(0xFF26C0C0)
    else -> Color.Red
}

/**
 * Draws one small rounded label for an evaluation dimension. The value is truncated to an integer,
 * so 72.6 shows as "发音 72".
 */
@Composable
private fun TagChip(label: String, value: Double) {
    Box(
        modifier = Modifier.clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFF2F3F5))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text("$label ${value.toInt()}", color = Theme.textSecondary, fontSize = 11.sp)
    }
}

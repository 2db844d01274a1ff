/*
 * Shows a preview of a composed dubbing work: it asks the view model to compose the work when the
 * screen opens, then plays the resulting video with a subtitle overlay, a score band and
 * save/publish actions. Data flows one way: model.state drives which overlay is shown and whether
 * the buttons react, and a non-empty previewUrl creates an ExoPlayer. A polling loop copies that
 * player's position into currentSec, and WorkSubtitleOverlay reads it together with the parsed
 * subtitles. Screen-level effects keep the shared PlayerHub in immersive mode and paused while the
 * screen is shown, and undo the immersive mode when it leaves.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Preview screen for a composed dubbing work:
 *  - Triggers viewModel.synthesize() right after entry
 *  - Shows a spinner overlay while composing, or an error view with retry if it fails
 *  - Plays the composed video with a subtitle overlay once it arrives
 *  - Toolbar: back at far left, title centered, placeholder on the right
 *  - Bottom buttons: back to modify / save my work / publish
 */
@Composable
fun WorkPreviewScreen(model: WorkPreviewViewModel = remember { WorkPreviewViewModel() }) {
    // collectAsState turns model.state into Compose state, so every emission recomposes the screen
    // and re-reads isSynthesizing, error, previewUrl, canSubmit, isSubmitting and submitMaskText.
    val state by model.state.collectAsState()
    // The composition's context is captured here because ExoPlayer.Builder below needs one.
    val context = LocalContext.current

    // Trigger composition as soon as the page opens
    LaunchedEffect(Unit) { model.synthesize() }

    // Enter immersive mode and pause background playback while this page is shown
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into the composition; the immersive mode
        // entered here is paired with the exit in onDispose when the screen leaves.
        PlayerHub.enterImmersivePlayerPage()
        PlayerHub.pause()
        onDispose { PlayerHub.exitImmersivePlayerPage() }
    }

    // Play as soon as the composed video URL arrives
    val player = remember(state.previewUrl) {
        // remember is keyed on previewUrl, so each distinct URL builds a fresh player and an
        // unchanged URL reuses the existing one across recompositions.
        val url = state.previewUrl
        // A null or empty URL yields no player, and the video box then shows whichever of the
        // spinner or error branches applies, or stays black.
        if (url.isNullOrEmpty()) null
        else ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
            // Playback failures are forwarded to model.onMediaError(), which is how the model
            // learns that the composed media could not be played.
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) { model.onMediaError() }
            })
        }
    }
    // Keyed on the player instance, so when previewUrl changes the previous player is released as
    // its effect is disposed, and the last one is released when the screen leaves; a null player
    // is skipped by the safe call.
    DisposableEffect(player) { onDispose { player?.release() } }

    // Subtitles, synced to the playback position
    val subtitles = remember(model.workData?.subtitleData, model.workData?.timelineVersion) {
        // When workData is missing, parsing gets a 0.0 duration and timeline version 1; the result
        // is recomputed only when subtitleData or timelineVersion change.
        parseWorkSubtitles(
            model.workData?.subtitleData,
            model.workData?.durationSec ?: 0.0,
            model.workData?.timelineVersion ?: 1,
        )
    }
    // Playback position in seconds, fed to the subtitle overlay.
    var currentSec by remember { mutableStateOf(0.0) }
    // Restarts whenever the player instance changes and is cancelled when the screen leaves, which
    // makes isActive false and ends the loop.
    LaunchedEffect(player) {
        // With no player the effect returns at once, so currentSec keeps its last value.
        val p = player ?: return@LaunchedEffect
        // The position is polled every 120 ms and converted from milliseconds, e.g. 4560 ms
        // becomes 4.56 s.
        while (isActive) { currentSec = p.currentPosition / 1000.0; delay(120) }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFF5F7FA))) {
        Column(Modifier.fillMaxSize()) {
            // Toolbar (back / title centered / placeholder)
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .statusBarsPadding()
                    .height(44.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back pauses the preview before popping, so audio stops immediately; the player
                // itself is released later by the disposal effect.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    null,
                    Modifier.size(28.dp).clickable { player?.pause(); Router.pop() },
                    tint = Color(0xFF1890FF),
                )
                Text(
                    "预览配音作品",
                    Modifier.weight(1f),
                    color = Color(0xFF333333),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // A spacer as wide as the back icon balances the row, so the weighted title is
                // centred on the screen rather than in the leftover space.
                Spacer(Modifier.size(28.dp))
            }

            // weight(1f) gives this column all height left between the toolbar and the bottom
            // buttons, and the video box inside uses a non-filling weight so it can shrink while
            // keeping its 16:9 ratio.
            Column(Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(12.dp))
                // Composed video + subtitle overlay
                Box(
                    Modifier.weight(1f, fill = false).aspectRatio(16f / 9f).fillMaxWidth().background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // Branch order matters: synthesizing wins even if an error is set, the error
                    // view comes next, and the player shows only when neither applies.
                    when {
                        // Overlay before the video arrives: spinner + composing text
                        state.isSynthesizing -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            CircularProgressIndicator(
                                Modifier.size(36.dp),
                                color = Color.White,
                                strokeWidth = 3.dp,
                            )
                            Text("正在合成视频中...", color = Color.White, fontSize = 14.sp)
                            Text("合成需要几秒钟,请耐心等待", color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
                        }
                        // Failure view with retry button
                        !state.error.isNullOrEmpty() -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The error text is known to be non-empty here; the fallback only
                            // satisfies the nullable type.
                            Text(
                                state.error ?: "",
                                color = Color(0xFFE74C3C),
                                fontSize = 14.sp,
                            )
                            // Retry simply calls synthesize() again, and the screen follows
                            // whatever state the model emits next.
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFF1890FF))
                                    .clickable { model.synthesize() }
                                    .padding(horizontal = 24.dp, vertical = 8.dp),
                            ) { Text("重试", color = Color.White, fontSize = 13.sp) }
                        }
                        player != null -> {
                            // The player is attached in the factory, which creates the PlayerView
                            // with the built-in controller enabled.
                            AndroidView(
                                factory = { ctx ->
                                    PlayerView(ctx).apply {
                                        this.player = player
                                        useController = true
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                            // Subtitle overlay synced to the playback position
                            WorkSubtitleOverlay(subtitles, currentSec)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Score band
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .clip(RoundedCornerShape(Theme.radiusLarge))
                        .background(Color.White)
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each score falls back to 0.0 when workData is absent and is truncated by
                    // toInt, e.g. 87.9 shows as 87; the equal weights split the row into four
                    // columns.
                    ScoreItem((model.workData?.totalScore ?: 0.0).toInt(), "平均分", Modifier.weight(1f))
                    ScoreItem((model.workData?.pronunciation ?: 0.0).toInt(), "准确度", Modifier.weight(1f))
                    ScoreItem((model.workData?.fluency ?: 0.0).toInt(), "流利度", Modifier.weight(1f))
                    ScoreItem((model.workData?.integrity ?: 0.0).toInt(), "完整度", Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
            }

            // Bottom buttons (back to modify / save my work / publish)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 8.dp)
                    .navigationBarsPadding(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same action as the toolbar back arrow: pause the preview, then pop.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White)
                        .border(1.dp, Color(0xFFDDDDDD), RoundedCornerShape(22.dp))
                        .clickable { player?.pause(); Router.pop() },
                    contentAlignment = Alignment.Center,
                ) { Text("返回修改", color = Color(0xFF8A8A8E), fontSize = 13.sp) }
                // The click handler is attached only while canSubmit is true, so a tap otherwise
                // does nothing; the lowered text alpha is the only visual cue.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xFFEEF7FF))
                        .border(1.dp, Color(0xFFB7DCFF), RoundedCornerShape(22.dp))
                        // Disabled until the work can be submitted
                        .then(if (state.canSubmit) Modifier.clickable { model.save() } else Modifier)
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // While disabled, a translucent white layer sits behind the label inside the
                    // button.
                    Box(
                        if (state.canSubmit) Modifier
                        else Modifier.background(Color.White.copy(alpha = 0.5f)),
                    ) {
                        Text(
                            "保存我的作品",
                            color = Color(0xFF1890FF).copy(alpha = if (state.canSubmit) 1f else 0.5f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Publish uses the same canSubmit gating as save, with the label dimmed to half
                // opacity while disabled.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFF1890FF), Color(0xFF40A9FF))))
                        // Same disabling
                        .then(if (state.canSubmit) Modifier.clickable { model.publish() } else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "发布到配音广场",
                        color = Color.White.copy(alpha = if (state.canSubmit) 1f else 0.5f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Saving/submitting mask (spinner + mask text)
        if (state.isSubmitting) {
            // Declared last in the outer Box, so the dimmed mask is drawn above the toolbar, video
            // and buttons while a save or publish runs.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier
                        .clip(RoundedCornerShape(Theme.radiusLarge))
                        .background(Color.White)
                        .padding(horizontal = 32.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(
                        Modifier.size(32.dp),
                        color = Theme.primary,
                        strokeWidth = 3.dp,
                    )
                    // The mask text comes from state, so the model chooses the message for the
                    // current operation.
                    Text(state.submitMaskText, color = Color(0xFF333333), fontSize = 14.sp)
                    Text("请稍候,不要重复点击", color = Color.Gray, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Shows one integer score above its label; the caller passes the weighted modifier that sets its
 * share of the row's width.
 */
@Composable
private fun ScoreItem(score: Int, label: String, modifier: Modifier) {
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            score.toString(),
            color = Color(0xFF1890FF),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(label, color = Color.Gray, fontSize = 11.sp)
    }
}

/*
 * Draws a course video as an ExoPlayer-backed PlayerView with a Compose overlay of cast,
 * play/pause, scrub bar, time labels and fullscreen controls. CourseVideoPlayer owns the overlay's
 * visibility and scrub state, while CourseControlsLayer only lays out the controls and forwards
 * their events. CourseScrubBar turns a touch's x position into seconds and reports it through a
 * begin, change, end sequence, and the seek is issued once, at the end. A timestamp token restarts
 * the auto-hide timer after each interaction, and formatCourseTime renders every time label.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.course

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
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
 * Custom course player controls. The [PlayerView] is shown WITHOUT its built-in
 * controller, so we own every element of the overlay: a top-right cast button,
 * a centered play/pause, and a bottom bar with elapsed time on the left, the scrub bar,
 * total duration on the right, plus a fullscreen toggle.
 *
 * While the user is scrubbing we show the local scrub position and seek to that exact
 * time only on release.
 */
@Composable
fun CourseVideoPlayer(
    player: ExoPlayer,
    isPlaying: Boolean,
    currentTime: Double,
    duration: Double,
    isFullScreen: Boolean,
    onTogglePlay: () -> Unit,
    onSeek: (Double) -> Unit,
    onToggleFullScreen: () -> Unit,
    onCastTap: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Pausing forces this back to true, and the auto-hide effect sets it to false.
    var controlsVisible by remember { mutableStateOf(true) }
    // The value itself is never read; writing a fresh System.nanoTime() changes the effect key,
    // which cancels any running 5s countdown and starts a new one.
    var hideToken by remember { mutableStateOf(0L) }
    // While true, the auto-hide effect does nothing, and the shown time comes from scrubTime
    // instead of the player's currentTime.
    var isScrubbing by remember { mutableStateOf(false) }
    var scrubTime by remember { mutableStateOf(0.0) }

    // Auto-hide the overlay 5s after the last interaction while playing.
    LaunchedEffect(hideToken, isPlaying, isScrubbing) {
        // controlsVisible is not an effect key, so a tap that shows the controls also bumps
        // hideToken to start the countdown. While paused the effect exits at once, and the
        // isPlaying key restarts it when playback resumes.
        if (isPlaying && controlsVisible && !isScrubbing) {
            delay(5_000L)
            controlsVisible = false
        }
    }
    // Paused playback keeps the controls on screen so the play button stays reachable.
    LaunchedEffect(isPlaying) {
        if (!isPlaying) controlsVisible = true
    }

    Box(modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The built-in controller is off, so it cannot draw over or compete with the
                    // Compose overlay for taps.
                    useController = false
                    this.player = player
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    keepScreenOn = true
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Only showing the controls refreshes the token, so a tap while playing shows
                    // them and they hide 5s later. A tap that hides them needs no timer.
                    detectTapGestures(onTap = {
                        controlsVisible = !controlsVisible
                        if (controlsVisible) hideToken = System.nanoTime()
                    })
                },
            update = { view -> view.player = player }
        )

        // Once the fade-out ends the overlay leaves composition, so the next tap reaches the
        // PlayerView tap detector underneath.
        AnimatedVisibility(
            visible = controlsVisible,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Substituting scrubTime while scrubbing makes the elapsed label and the filled
            // segment follow the finger rather than playback.
            CourseControlsLayer(
                isPlaying = isPlaying,
                isFullScreen = isFullScreen,
                currentTime = if (isScrubbing) scrubTime else currentTime,
                duration = duration,
                onTogglePlay = {
                    onTogglePlay()
                    hideToken = System.nanoTime()
                },
                onScrubBegin = {
                    isScrubbing = true
                    scrubTime = currentTime
                },
                onScrubChange = { scrubTime = it },
                onScrubEnd = {
                    isScrubbing = false
                    onSeek(scrubTime)
                    hideToken = System.nanoTime()
                },
                onToggleFullScreen = onToggleFullScreen,
                onCastTap = onCastTap
            )
        }
    }
}

@Composable
private fun CourseControlsLayer(
    isPlaying: Boolean,
    isFullScreen: Boolean,
    currentTime: Double,
    duration: Double,
    onTogglePlay: () -> Unit,
    onScrubBegin: () -> Unit,
    onScrubChange: (Double) -> Unit,
    onScrubEnd: () -> Unit,
    onToggleFullScreen: () -> Unit,
    onCastTap: (() -> Unit)?
) {
    // The top and bottom stops darken the areas behind the white controls, and the two transparent
    // middle stops leave the video clear.
    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.55f),
                        Color.Transparent,
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.55f)
                    )
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top-right: cast button (renders only when a cast callback is wired).
        val topInset = if (isFullScreen) 24.dp else 8.dp
        // The row is emitted even with no cast callback, so its padding still takes space above
        // the center area.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = topInset, vertical = topInset),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The cast button appears only when a callback is supplied.
            if (onCastTap != null) {
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .clickable { onCastTap() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Cast,
                        contentDescription = "投屏",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }

        // Center play/pause.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The button grows from 60dp to 80dp in fullscreen, and its icon grows with it.
            Box(
                Modifier
                    .size(if (isFullScreen) 80.dp else 60.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { onTogglePlay() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    tint = Color.White,
                    modifier = Modifier.size(if (isFullScreen) 38.dp else 28.dp)
                )
            }
        }

        // Bottom bar: elapsed · scrub bar · total · fullscreen.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (isFullScreen) 24.dp else 10.dp,
                    vertical = if (isFullScreen) 24.dp else 8.dp
                ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 48dp width keeps the scrub bar's width steady as the digit count of the
            // label changes.
            Text(
                text = formatCourseTime(currentTime),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.width(48.dp)
            )
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Coercing to at least 1.0 keeps the bar's value/max division finite before a
                // duration is known. With duration 0, max becomes 1, and any positive time fills
                // the bar.
                CourseScrubBar(
                    value = currentTime,
                    max = duration.coerceAtLeast(1.0),
                    onScrubBegin = onScrubBegin,
                    onScrubChange = onScrubChange,
                    onScrubEnd = onScrubEnd
                )
            }
            // The raw duration is shown here, so an unknown or negative duration reads as "00:00"
            // through formatCourseTime.
            Text(
                text = formatCourseTime(duration),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.width(48.dp)
            )
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { onToggleFullScreen() },
                contentAlignment = Alignment.Center
            ) {
                // The icon shows the action the tap will take: exit in fullscreen, enter
                // otherwise.
                Icon(
                    imageVector = if (isFullScreen) {
                        Icons.Filled.FullscreenExit
                    } else {
                        Icons.Filled.Fullscreen
                    },
                    contentDescription = "全屏",
                    tint = Color.White,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * Custom scrub bar: a thin translucent white track with a white filled segment, inside
 * a 22dp strip that accepts both horizontal drags and taps.
 */
@Composable
private fun CourseScrubBar(
    value: Double,
    max: Double,
    onScrubBegin: () -> Unit,
    onScrubChange: (Double) -> Unit,
    onScrubEnd: () -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxWidth().height(22.dp)) {
        // Before measurement maxWidth can be 0, so the floor of 1px keeps the x/width divisions
        // below finite.
        val widthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // For value 30 and max 120 the ratio is 0.25, so the white segment spans a quarter of the
        // track. Values past max are clamped to a full bar.
        val ratio = (value / max).coerceIn(0.0, 1.0).toFloat()

        Box(
            Modifier
                .fillMaxWidth()
                .height(22.dp)
                .pointerInput(max, widthPx) {
                    // Keying on max and widthPx restarts the detector so its lambdas use the
                    // current width and duration. Drag start reports the touch point right away.
                    // For x=150 on a 600px bar with max 240 the result is 0.25·240 = 60s. A cancel
                    // also calls onScrubEnd, so scrubbing never stays stuck on.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            onScrubBegin()
                            onScrubChange((offset.x / widthPx).coerceIn(0f, 1f).toDouble() * max)
                        },
                        onDragEnd = { onScrubEnd() },
                        onDragCancel = { onScrubEnd() },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            onScrubChange((change.position.x / widthPx).coerceIn(0f, 1f).toDouble() * max)
                        }
                    )
                }
                .pointerInput(max, widthPx) {
                    // A tap runs begin, change and end back to back, so it seeks straight to the
                    // tapped point. Begin seeds scrubTime, change replaces it, and end seeks to
                    // that value.
                    detectTapGestures(onTap = { offset ->
                        onScrubBegin()
                        onScrubChange((offset.x / widthPx).coerceIn(0f, 1f).toDouble() * max)
                        onScrubEnd()
                    })
                },
            contentAlignment = Alignment.CenterStart
        ) {
            // The track.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.3f))
            )
            // The filled segment.
            Box(
                Modifier
                    .fillMaxWidth(ratio)
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(Color.White)
            )
        }
    }
}

/**
 * Fractions of a second are truncated by toInt. For example, 3725.9 becomes 3725, then h=1, m=2,
 * s=5.
 */
private fun formatCourseTime(seconds: Double): String {
    // Infinite, NaN or negative input shows "00:00".
    if (seconds.isInfinite() || seconds.isNaN() || seconds < 0) return "00:00"
    val total = seconds.toInt()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours are left unpadded and minutes get two digits only when hours are present, so 3725.9
    // gives "1:02:05" and 65 gives "01:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

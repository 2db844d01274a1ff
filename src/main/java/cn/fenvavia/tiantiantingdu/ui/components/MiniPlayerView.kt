/*
 * Shows a floating, pill-shaped mini player for the book that PlayerHub is playing. It appears
 * only while the user is logged in, the player is active, a book GUID is set, the player is not
 * dismissed and the article reading page is not showing. All state comes from SessionManager and
 * PlayerHub flows, and every tap is sent back to PlayerHub. The cover spins while audio plays. A
 * long upward drag stops and dismisses the player, and a shorter drag springs back. A button opens
 * a chapter sheet, whose picks go to seekToChapter or openChapter in a coroutine.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.responsive.responsive
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.SubcomposeAsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The modifier goes on the AnimatedVisibility wrapper, so the caller places the whole pill, enter
 * and exit animations included.
 */
@Composable
fun MiniPlayerView(modifier: Modifier = Modifier) {
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val isActive by PlayerHub.isActiveFlow.collectAsState()
    val currentBookGuid by PlayerHub.currentBookGuidFlow.collectAsState()
    val miniPlayerDismissed by PlayerHub.miniPlayerDismissed.collectAsState()
    val onArticleReadingPage by PlayerHub.isOnArticleReadingPageFlow.collectAsState()
    val isPlaying by PlayerHub.isPlaying.collectAsState()
    val currentBookCover by PlayerHub.currentBookCoverFlow.collectAsState()

    // This flag drives the sheet at the bottom, which sits outside AnimatedVisibility, so the
    // sheet is composed whether or not the pill is visible.
    var showChapterList by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Each size is picked by responsive from a pair of values. The first cover value, 38.dp,
    // matches CoverPlaceholder's default size.
    val coverSize: Dp = responsive(38.dp, 46.dp)
    val btnSize: Dp = responsive(28.dp, 34.dp)
    val btnIconSize: Dp = responsive(16.dp, 20.dp)
    val closeSize: Dp = responsive(20.dp, 24.dp)
    val closeIcon: Dp = responsive(12.dp, 15.dp)

    // All five conditions must hold. A dismissed player stays hidden even while it plays, until
    // the effect below clears the flag.
    val visible = isLoggedIn && isActive && currentBookGuid.isNotEmpty() && !miniPlayerDismissed && !onArticleReadingPage
    // Starts as null, so the first run only records the GUID and leaves the dismissal as it is.
    // For example, null to "A" changes nothing, but "A" to "B" calls
    // setMiniPlayerDismissed(false).
    var prevBookGuid by remember { mutableStateOf<String?>(null) }
    // A different book brings a dismissed mini player back
    LaunchedEffect(currentBookGuid) {
        if (prevBookGuid != null && prevBookGuid != currentBookGuid) {
            PlayerHub.setMiniPlayerDismissed(false)
        }
        prevBookGuid = currentBookGuid
    }
    // The Animatable is remembered, so its angle survives pause and resume: pausing freezes the
    // cover and resuming continues from the same angle.
    val rotation = remember { Animatable(0f) }
    // The effect is keyed on isPlaying. A change cancels the earlier effect coroutine, and with it
    // any animateTo that is running.
    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            // Each cycle runs linearly from the current value to 360° more over 4000 ms. Restart
            // then jumps back to the start angle, which looks the same. For example, pausing at
            // 90° and resuming animates 90 to 450, then repeats from 90.
            rotation.animateTo(
                rotation.value + 360f,
                infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart)
            )
        } else {
            // stop() halts the animation at its current value without snapping back to 0.
            rotation.stop()
        }
    }

    // Vertical drag state
    val density = LocalDensity.current
    // A negative value means upward. The drag is clamped to between 240.dp up and 100.dp down,
    // turned into pixels with the current density.
    val dragDismissDp = (-240).dp
    val dragMaxDp = 100.dp
    val dragMinPx = with(density) { dragDismissDp.toPx() }
    val dragMaxPx = with(density) { dragMaxDp.toPx() }
    // dragOffsetY follows the finger, and dragTranslationY carries the spring-back. The pill is
    // drawn at their sum, so moving a value from one to the other causes no visible jump.
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    var dragTranslationY by remember { mutableFloatStateOf(0f) }

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInHorizontally(animationSpec = spring(dampingRatio = 0.85f, stiffness = 322f, visibilityThreshold = IntOffset.VisibilityThreshold), initialOffsetX = { it }) +
                fadeIn(animationSpec = spring(dampingRatio = 0.85f, stiffness = 322f)),
        exit = slideOutHorizontally(animationSpec = spring(dampingRatio = 0.85f, stiffness = 322f, visibilityThreshold = IntOffset.VisibilityThreshold), targetOffsetX = { it }) +
                fadeOut(animationSpec = spring(dampingRatio = 0.85f, stiffness = 322f))
    ) {
        // The offset lambda reads state during layout, so each drag frame moves the pill without
        // recomposing the Row.
        Row(
            modifier = Modifier
                .offset { IntOffset(0, (dragOffsetY + dragTranslationY).roundToInt()) }
                .pointerInput(Unit) {
                    // Provides launch for the spring jobs. They run as children of the
                    // pointerInput coroutine, so they end when it ends.
                    kotlinx.coroutines.coroutineScope {
                        // Holds only the latest spring-back, so a new release can cancel the
                        // previous one.
                        var springJob: Job? = null
                        detectVerticalDragGestures(
                            onVerticalDrag = { change, dragAmount ->
                                dragOffsetY = (dragOffsetY + dragAmount).coerceIn(dragMinPx, dragMaxPx)
                                change.consume()
                            },
                            onDragEnd = {
                                if (dragOffsetY < dragMinPx * 0.85f) {
                                    PlayerHub.stopAndDismiss()
                                    // The drag offset is reset here, so the pill is back at its
                                    // rest position if it is shown again.
                                    dragOffsetY = 0f
                                } else {
                                    // Cancelling leaves dragTranslationY at whatever value the old
                                    // spring reached, and that value is folded into the target
                                    // below.
                                    springJob?.cancel()
                                    // The finger offset moves into the translation before it is
                                    // zeroed, so the pill does not jump. For example, an offset of
                                    // 60 plus a translation of 10 gives a target of 70, which then
                                    // springs from 70 to 0.
                                    val target = dragOffsetY + dragTranslationY
                                    dragTranslationY = target
                                    dragOffsetY = 0f
                                    springJob = launch {
                                        animate(
                                            target, 0f,
                                            animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
                                            block = { value, _ -> dragTranslationY = value }
                                        )
                                    }
                                }
                            },
                            onDragCancel = {
                                springJob?.cancel()
                                val target = dragOffsetY + dragTranslationY
                                dragTranslationY = target
                                dragOffsetY = 0f
                                springJob = launch {
                                    // A cancelled drag always springs back the same way and never
                                    // checks the dismiss threshold.
                                    animate(
                                        target, 0f,
                                        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
                                        block = { value, _ -> dragTranslationY = value }
                                    )
                                }
                            }
                        )
                    }
                }
                .shadow(8.dp, CircleShape)
                .clip(CircleShape)
                .background(Theme.accentLight)
                .border(1.dp, Color.White.copy(alpha = 0.6f), CircleShape)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Rotating album cover
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(coverSize)
                    .graphicsLayer { rotationZ = rotation.value }
                    .clip(CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { PlayerHub.openSourcePage() },
                contentAlignment = Alignment.Center
            ) {
                // An empty cover URL skips loading completely. The placeholder is also shown while
                // the image loads or if loading fails.
                if (currentBookCover.isNotEmpty()) {
                    SubcomposeAsyncImage(
                        model = currentBookCover,
                        contentDescription = null,
                        modifier = Modifier.size(coverSize).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                        error = { CoverPlaceholder(coverSize) },
                        loading = { CoverPlaceholder(coverSize) }
                    )
                } else {
                    CoverPlaceholder(coverSize)
                }
                // The ring is drawn over the image inside the rotating box, so it turns with the
                // cover.
                Box(
                    modifier = Modifier
                        .size(coverSize)
                        .border(1.dp, Color.White.copy(alpha = 0.7f), CircleShape)
                )
            }

            // Play/pause
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(btnSize)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { PlayerHub.togglePlay() },
                contentAlignment = Alignment.Center
            ) {
                // The icon and its description follow isPlaying. Any change made by togglePlay
                // only shows up once the isPlaying flow emits.
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    Modifier.size(btnIconSize),
                    tint = Theme.textPrimary
                )
            }

            // Chapter list button
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(btnSize)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { showChapterList = true },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.FormatListBulleted,
                    contentDescription = "章节列表",
                    Modifier.size(btnIconSize),
                    tint = Theme.textPrimary
                )
            }

            // Close button
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, end = 6.dp)
                    .size(closeSize)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { PlayerHub.stopAndDismiss() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "关闭",
                    Modifier.size(closeIcon),
                    tint = Theme.textSecondary.copy(alpha = 0.6f)
                )
            }
        }
    }

    // Chapter list bottom sheet
    if (showChapterList) {
        // Both callbacks close the sheet first and ignore an empty GUID. onChapterSelect seeks to
        // the chapter, and the trailing lambda opens it. Both run on the rememberCoroutineScope
        // scope, so they are cancelled if this composable leaves composition.
        MiniPlayerChapterListSheet(
            onDismiss = { showChapterList = false },
            onChapterSelect = { guid ->
                showChapterList = false
                if (guid.isNotEmpty()) coroutineScope.launch {
                    PlayerHub.seekToChapter(guid)
                }
            },
        ) { guid ->
            showChapterList = false
            if (guid.isNotEmpty()) coroutineScope.launch {
                PlayerHub.openChapter(guid)
            }
        }
    }
}

/**
 * Shows a circle with a blue gradient and a white book icon sized at 42% of the circle. For
 * example, a 38.dp circle gets an icon of about 16.dp.
 */
@Composable
internal fun CoverPlaceholder(size: Dp = 38.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        Color(0xFF8FBEFF),
                        Color(0xFF2E7BFF)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.Book,
            contentDescription = null,
            modifier = Modifier.size(size * 0.42f),
            tint = Color.White
        )
    }
}

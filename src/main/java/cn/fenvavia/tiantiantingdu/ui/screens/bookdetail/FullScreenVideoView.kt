/*
 * Shows one video full screen on black, with a close control at the top left. A single ExoPlayer
 * is built at first composition and remembered. A media3 PlayerView embedded through AndroidView
 * displays it, and the player is released when the composable leaves composition. Tapping the
 * close box calls Router.pop().
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.core.Router

@Composable
fun FullScreenVideoView(videoUrl: String) {
    // Because remember has no key, the URL read at first composition is kept, and a later videoUrl
    // does not reach the player while this stays composed.
    val exoPlayer = remember {
        ExoPlayer.Builder(TianTianTingDuApp.instance).build().apply {
            // With an empty URL the player gets no media item and is not prepared, so only black
            // shows.
            if (videoUrl.isNotEmpty()) {
                setMediaItem(MediaItem.fromUri(videoUrl))
                prepare()
                playWhenReady = true
            }
        }
    }
    // Keyed on Unit, this runs once, and the player must not be used after release.
    DisposableEffect(Unit) { onDispose { exoPlayer.release() } }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        AndroidView(factory = { ctx ->
            PlayerView(ctx).apply {
                // The factory runs once per view, so the player is attached once; useController
                // shows the built-in playback controls.
                player = exoPlayer; useController = true
            }
        }, modifier = Modifier.fillMaxSize())

        // 关闭按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(16.dp)
                .size(30.dp)
                .clickable { Router.pop() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(30.dp),
                tint = Color.White.copy(alpha = 0.8f)
            )
        }
    }
}

/*
 * Shows one dubbing work by guid. The work is loaded into local state, and an ExoPlayer is built
 * from its merged or plain video URL. The playback position is polled to drive a subtitle overlay
 * over the video. Below it are the score, like, collect and share actions, plus publish, appeal
 * and delete controls that appear only for the owner. Each network action has its own busy flag,
 * which is set before a coroutine is launched in the screen's scope and is passed to the helper
 * with the work state. Delete and appeal first open dialogs, which are composed after the main
 * column.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 配音作品详情：播放合成视频（叠加字幕）、分数、点赞 / 收藏 / 分享、详细评测；
 * 自己的作品可发布、删除，审核未通过或被屏蔽时可申诉。
 */
@Composable
fun FollowWorkDetailScreen(workGuid: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the load effect fills it, and every section below the title depends on it.
    val work = remember { mutableStateOf<ShowcaseWork?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val isLiking = remember { mutableStateOf(false) }
    val isCollecting = remember { mutableStateOf(false) }
    val isSharing = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }
    val isPublishing = remember { mutableStateOf(false) }
    // Starts true and is passed to publishFollowWork, so that call can hide the publish button.
    val showPublish = remember { mutableStateOf(true) }
    val showDelete = remember { mutableStateOf(false) }
    val showAppeal = remember { mutableStateOf(false) }
    val appealSubmitting = remember { mutableStateOf(false) }
    val appealReason = remember { mutableStateOf("") }

    // Keyed on workGuid, so the load runs again when the guid changes.
    LaunchedEffect(workGuid) { LoadWorkEffect(workGuid, isLoading, loadError, work) }

    val w = work.value
    // A non-empty merged_video_url wins; otherwise video_url is used, and a null work or null URL
    // gives "". For example, merged "" with video "v.mp4" gives "v.mp4".
    val url = w?.merged_video_url?.takeIf { it.isNotEmpty() } ?: w?.video_url.orEmpty()
    // A new player is built whenever url changes. An empty url gives null, so no PlayerView is
    // added. prepare() only loads the media; this line does not start playback.
    val player = remember(url) { if (url.isEmpty()) null else ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(url)); prepare() } }
    // Keyed on the player instance, so each new player gets its own disposal effect.
    DisposableEffect(player) { ExoPlayerDisposable(player) }
    // The subtitles are parsed again only when subtitle_data changes. A missing duration becomes
    // 0.0 and a missing timeline_version becomes 1.
    val subtitles = remember(w?.subtitle_data) { parseWorkSubtitles(w?.subtitle_data, (w?.duration ?: 0).toDouble(), w?.timeline_version ?: 1) }
    val currentSec = remember { mutableStateOf(0.0) }
    // Restarts for each player and returns at once when it is null. Leaving composition cancels
    // the loop.
    LaunchedEffect(player) {
        val p = player ?: return@LaunchedEffect
        // Converts milliseconds to seconds every 120 ms; for example, 2500 ms gives 2.5.
        while (true) { currentSec.value = p.currentPosition / 1000.0; delay(120) }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", Modifier.size(28.dp).clickable { Router.pop() }, tint = Theme.textPrimary)
            Text(w?.title ?: "作品详情", Modifier.weight(1f).padding(horizontal = 8.dp), color = Theme.textPrimary, fontSize = 16.sp, maxLines = 1)
        }
        if (w == null) {
            // Shows loading text, then the error, or empty text if there is neither.
            Text(if (isLoading.value) "加载中..." else loadError.value ?: "", Modifier.padding(16.dp), color = Theme.textSecondary)
            // Skips only the rest of the column; the dialogs below are still composed.
            return@Column
        }
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            if (player != null) AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
            // Drawn after the player inside the Box, so the subtitles sit on top of the video.
            WorkSubtitleOverlay(subtitles, currentSec.value)
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${w.author_name ?: ""} · ${w.book_name ?: ""}", color = Theme.textSecondary, fontSize = 13.sp)
            // A fractional score is truncated, so 87.9 shows as 87; a null score shows 0.
            Text("总分 ${(w.total_score ?: 0.0).toInt()}", color = Theme.primary, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Text((if (w.is_liked) "已赞 " else "点赞 ") + (w.like_count ?: 0), Modifier.clickable {
                    // The flag is checked and set on the click thread before launching, so quick
                    // repeat taps start only one request. Collect and share use the same guard.
                    if (isLiking.value) return@clickable
                    isLiking.value = true
                    scope.launch { toggleLikeWork(workGuid, work, isLiking) }
                })
                Text((if (w.is_collected) "已收藏 " else "收藏 ") + (w.collect_count ?: 0), Modifier.clickable {
                    if (isCollecting.value) return@clickable
                    isCollecting.value = true
                    scope.launch { toggleCollectWork(workGuid, work, isCollecting) }
                })
                Text("分享", Modifier.clickable {
                    if (isSharing.value) return@clickable
                    isSharing.value = true
                    scope.launch { shareWork(workGuid, context, isSharing) }
                })
            }
            Text("详细评测", Modifier.clickable { Router.push(AppDestination.DetailedEvaluation(workGuid)) }, color = Theme.primary)
            // is_mine is nullable, so null counts as not the owner's work.
            if (w.is_mine == true) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown only while the work is not public (null counts as not public) and
                // showPublish is still true.
                if (w.is_public != true && showPublish.value) TextButton(enabled = !isPublishing.value, onClick = {
                    isPublishing.value = true
                    scope.launch { publishFollowWork(workGuid, work, showPublish, isPublishing) }
                }) { PublishButtonLabel(isPublishing) }
                // The appeal button appears only for e_audit_status 2 or 3.
                if (w.e_audit_status == 2 || w.e_audit_status == 3) TextButton(onClick = { showAppeal.value = true }) { Text("申诉", color = Theme.primary) }
                // This only opens the confirm dialog; the deletion starts from the dialog.
                TextButton(enabled = !isDeleting.value, onClick = { showDelete.value = true }) { DeleteButtonLabel(isDeleting) }
            }
            // A null or blank audit reason shows nothing.
            w.audit_reason?.takeIf { it.isNotBlank() }?.let { Text("审核原因：$it", color = Theme.textSecondary, fontSize = 13.sp) }
        }
    }

    // Confirming closes the dialog first, then sets isDeleting and launches the delete.
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            title = { Text("确认删除？") },
            text = { Text("删除后无法恢复") },
            confirmButton = {
                TextButton(enabled = !isDeleting.value, onClick = {
                    showDelete.value = false
                    isDeleting.value = true
                    scope.launch { DeleteWorkEffect(workGuid, isDeleting) }
                }) { Text("确定", color = Theme.danger) }
            },
            dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text("取消") } },
        )
    }

    if (showAppeal.value) {
        // Outside taps and back presses are ignored while appealSubmitting is true. The reason is
        // cut to 500 characters, so a 600-character paste keeps the first 500.
        AlertDialog(
            onDismissRequest = { if (!appealSubmitting.value) showAppeal.value = false },
            title = { Text("申诉配音作品") },
            text = {
                OutlinedTextField(
                    value = appealReason.value,
                    onValueChange = { appealReason.value = it.take(500) },
                    label = { Text("申诉理由") },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = { AppealButton(scope, workGuid, appealSubmitting, appealReason, showAppeal) },
            dismissButton = { TextButton(onClick = { showAppeal.value = false }) { Text("取消") } },
        )
    }
}

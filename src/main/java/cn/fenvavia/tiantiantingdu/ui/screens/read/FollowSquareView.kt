/*
 * Shows a panel of recorded follow-read clips for one sentence and date, split into the viewer's
 * own records and everyone else's, with play, like and appeal actions on each row. A
 * LaunchedEffect keyed on the sentence, the date and a retry counter fetches two lists from
 * DailyRecommendRepository and combines them with mergeFollowSquare. It fills a snapshot list, and
 * that list together with isLoading and loadError picks the loading, error, empty or list layout.
 * Playback goes through the shared SimpleAudioPlayer, with playingGuid recording the active row,
 * and the player is stopped when the view leaves composition. Likes patch the matching row in
 * place after the server call returns, and appeals run through a dialog that opens whenever
 * pendingAppealItem is non-null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer
import cn.fenvavia.tiantiantingdu.data.DailyRecommendRepository
import cn.fenvavia.tiantiantingdu.data.FollowReadApi
import cn.fenvavia.tiantiantingdu.data.mergeFollowSquare
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The sentence guid and date are the load keys, and onFollowed runs right after onDismiss when the
 * user taps the record button. All UI state sits in remember blocks, so it resets when this
 * composable leaves composition.
 */
@Composable
fun FollowSquareView(
    sentenceGuid: String,
    recommendDate: String,
    onDismiss: () -> Unit,
    onFollowed: () -> Unit = {},
) {
    // A snapshot list, so assigning one element (as toggleLike does) recomposes the affected rows
    // without rebuilding the list.
    val followList = remember { mutableStateListOf<FollowItem>() }
    var isLoading by remember { mutableStateOf(false) }
    // Taken from the merge result rather than followList.size, so the header count can differ from
    // the number of rows shown.
    var totalCount by remember { mutableStateOf(0) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key, so incrementing it from the retry button restarts the load.
    var retryKey by remember { mutableStateOf(0) }
    // An empty string means nothing is playing, and FollowRow compares this value with each item's
    // guid to dim the active pill.
    var playingGuid by remember { mutableStateOf("") }
    // A non-null value opens the appeal dialog for that item, and setting it back to null closes
    // the dialog.
    var pendingAppealItem by remember { mutableStateOf<FollowItem?>(null) }
    var appealReason by remember { mutableStateOf("") }
    var isSubmittingAppeal by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A change to any key cancels the running load and starts over. State is cleared first so rows
    // from an earlier sentence or date never show while the new ones load.
    LaunchedEffect(sentenceGuid, recommendDate, retryKey) {
        isLoading = true
        followList.clear()
        totalCount = 0
        loadError = null
        try {
            // The two requests run one after the other, and if either throws, the merge is skipped
            // and the list stays empty with loadError set.
            val allRes = DailyRecommendRepository.allFollowList(sentenceGuid, recommendDate)
            val mineRes = DailyRecommendRepository.allMyFollowList(sentenceGuid, recommendDate)
            val merged = mergeFollowSquare(allRes, mineRes)
            followList.addAll(merged.items)
            totalCount = merged.totalCount
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled load, for example when a key changes, is not shown as
            // an error; finally still resets isLoading, and the new run sets it again.
            throw e
        } catch (e: Exception) {
            loadError = e.message ?: "加载失败，请重试"
        } finally {
            isLoading = false
        }
    }

    // Keyed on Unit, so it is registered once, and stopping on dispose keeps a clip from playing
    // after the panel is gone.
    DisposableEffect(Unit) {
        onDispose { SimpleAudioPlayer.stop() }
    }

    // Tapping the active row stops it; tapping another row stops the current clip before starting
    // the new one. Example: A is playing and B is tapped, so the player stops, playingGuid becomes
    // B's guid and B plays; tapping B again stops it and clears playingGuid.
    fun togglePlay(item: FollowItem) {
        val audioUrl = item.audio_url
        // A missing or empty URL only shows a warning and leaves the current playback untouched.
        if (audioUrl.isNullOrEmpty()) {
            ToastManager.warning("录音不可用")
            return
        }

        if (playingGuid == item.guid) {
            SimpleAudioPlayer.stop()
            playingGuid = ""
        } else {
            SimpleAudioPlayer.stop()
            // A null guid is stored as an empty string, so that clip plays but no pill is shown as
            // active, and a second tap restarts it instead of stopping it.
            playingGuid = item.guid ?: ""
            // The completion callback clears playingGuid so the pill returns to full opacity.
            SimpleAudioPlayer.play(audioUrl) {
                playingGuid = ""
            }
        }
    }

    // Rows without a guid cannot be liked. The local flip happens only after the server call
    // returns, and the row is looked up again by guid because the list may have been reloaded in
    // the meantime; if it is gone, nothing changes.
    fun toggleLike(item: FollowItem) {
        val guid = item.guid ?: return
        scope.launch {
            try {
                DailyRecommendRepository.toggleFollowLike(guid)
                val index = followList.indexOfFirst { it.guid == guid }
                if (index >= 0) {
                    val f = followList[index]
                    // A null is_liked counts as not liked. Example: not liked with 4 likes becomes
                    // liked with 5, and liked with 5 becomes not liked with 4; a null like_count
                    // counts as 0.
                    val liked = f.is_liked ?: false
                    followList[index] = f.copy(
                        is_liked = !liked,
                        like_count = (f.like_count ?: 0) + (if (liked) -1 else 1),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the row keeps its previous like state and only an error toast is
                // shown.
                ToastManager.error("操作失败，请重试")
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        // Tapping anywhere in the header area, handle or count, dismisses the panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onDismiss() },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .width(40.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFDDDDDD)),
            )

            // Shows the merged total from the server, not the number of rows shown.
            Text(
                text = "${totalCount}条跟读",
                color = Color(0xFF999999),
                fontSize = 13.sp,
            )
        }

        // The effect clears the list at the start of every load, so each load and each retry shows
        // this spinner.
        if (isLoading && followList.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color(0xFF1592FF))
            }
        } else if (loadError != null && followList.isEmpty()) {
            // The error view with its retry button appears only when nothing was loaded.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(loadError ?: "加载失败，请重试", color = Color(0xFF999999), fontSize = 12.sp)
                TextButton(onClick = { retryKey += 1 }) {
                    Text("重试", color = Color(0xFF2563EB))
                }
            }
        } else if (followList.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "还没有人跟读,快来做第一个吧!",
                    color = Color(0xFFCCCCCC),
                    fontSize = 12.sp,
                )
            }
        } else {
            // Rows whose is_mine is null or false go to the square section.
            val myItems = followList.filter { it.is_mine == true }
            val otherItems = followList.filter { it.is_mine != true }

            // Capped at 420dp so a long list scrolls inside the panel instead of pushing the
            // footer off screen.
            LazyColumn(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .padding(horizontal = 16.dp),
            ) {
                // The own-records section and its label appear only when the user has at least one
                // entry.
                if (myItems.isNotEmpty()) {
                    item { SectionLabel("我的记录") }
                    // Only these rows open the appeal dialog; square rows pass a no-op, and
                    // FollowRow also shows the appeal link only when isMine is true.
                    items(myItems) { item ->
                        FollowRow(
                            item = item,
                            isMine = true,
                            playingGuid = playingGuid,
                            onPlay = { togglePlay(it) },
                            onLike = { toggleLike(it) },
                            onAppeal = { pendingAppealItem = it },
                        )
                    }
                }
                // This label is shown even when every loaded row belongs to the user.
                item { SectionLabel("跟读广场") }
                items(otherItems) { item ->
                    FollowRow(
                        item = item,
                        isMine = false,
                        playingGuid = playingGuid,
                        onPlay = { togglePlay(it) },
                        onLike = { toggleLike(it) },
                        onAppeal = {},
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HorizontalDivider()

            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .border(1.5.dp, Color(0xFF4A90D9), RoundedCornerShape(22.dp))
                    .clickable {
                        // The panel is dismissed before onFollowed runs, so the caller's follow-up
                        // action starts with this view already closing.
                        onDismiss()
                        onFollowed()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "我也要跟读",
                    color = Color(0xFF4A90D9),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Text(
                text = "审核通过的跟读会展示到跟读广场中",
                color = Color(0xFFBBBBBB),
                fontSize = 10.sp,
            )
        }
    }

    // Copied into a local val so the dialog lambdas can use it as non-null.
    val appealItem = pendingAppealItem
    if (appealItem != null) {
        // Outside taps and back presses are ignored while a submission is in flight, so the dialog
        // cannot close halfway through a request.
        AlertDialog(
            onDismissRequest = {
                if (!isSubmittingAppeal) {
                    pendingAppealItem = null
                    appealReason = ""
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isSubmittingAppeal) return@TextButton
                        val guid = appealItem.guid ?: ""
                        val reason = appealReason
                        if (guid.isEmpty() || reason.isBlank()) {
                            // Blocks items without a guid as well as blank reasons; both cases
                            // show the same warning.
                            ToastManager.warning("请填写申诉理由")
                            return@TextButton
                        }
                        isSubmittingAppeal = true
                        scope.launch {
                            try {
                                // The reason is trimmed before sending, while the blank check
                                // above already rejects input made only of spaces.
                                FollowReadApi.submitAppeal("daily_follow", guid, reason.trim())
                                // The dialog closes and the text is cleared only on success; on
                                // failure the dialog stays open with the typed reason kept.
                                pendingAppealItem = null
                                appealReason = ""
                                ToastManager.success("已提交重新审核")
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                ToastManager.error(e.message ?: "提交失败，请重试")
                            } finally {
                                // Runs on success and failure alike, turning the buttons and the
                                // text field back on.
                                isSubmittingAppeal = false
                            }
                        }
                    },
                    enabled = !isSubmittingAppeal,
                ) {
                    Text("提交重新审核", color = Color(0xFF2563EB))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingAppealItem = null
                        appealReason = ""
                    },
                    enabled = !isSubmittingAppeal,
                ) {
                    Text("取消", color = Color(0xFF64748B))
                }
            },
            title = { Text("审核申诉", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val auditReason = appealItem.audit_reason ?: ""
                    // The earlier review reason is shown only when it is present and not blank.
                    if (auditReason.isNotBlank()) {
                        Text("审核原因：$auditReason", color = Color(0xFF666666), fontSize = 13.sp)
                    }
                    // Input is cut to 500 characters on every change, pasted text included.
                    OutlinedTextField(
                        value = appealReason,
                        onValueChange = { appealReason = it.take(500) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmittingAppeal,
                        label = { Text("请说明您的申诉理由") },
                        maxLines = 6,
                        minLines = 3,
                    )
                }
            },
        )
    }
}

/**
 * A shared heading style for the two list sections.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = Color(0xFF333333),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Stateless: it only reads the item and reports taps through callbacks, and FollowSquareView owns
 * all state changes.
 */
@Composable
private fun FollowRow(
    item: FollowItem,
    isMine: Boolean,
    playingGuid: String?,
    onPlay: (FollowItem) -> Unit,
    onLike: (FollowItem) -> Unit,
    onAppeal: (FollowItem) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An empty avatar string becomes a null model, so only the gray circle background shows.
        AsyncImage(
            model = item.author_avatar?.takeIf { it.isNotEmpty() },
            contentDescription = null,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(Color(0xFFEEEEEE)),
            contentScale = ContentScale.Crop,
        )

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = item.author_name ?: "匿名用户",
                color = Color(0xFF666666),
                fontSize = 12.sp,
            )

            if (isMine) {
                // Own rows map statuses 0 to 3 to labels; any other value shows no label.
                val status = item.e_audit_status
                val statusText = when (status) {
                    0 -> "审核中"
                    1 -> "已发布"
                    2 -> "审核未通过"
                    3 -> "已屏蔽"
                    else -> null
                }
                statusText?.let { text ->
                    val statusColor = when (status) {
                        // Status 0 is amber and status 1 is green, and statuses 2 and 3 share red.
                        0 -> Color(0xFFD97706)
                        1 -> Color(0xFF389E0D)
                        else -> Color(0xFFF5222D)
                    }
                    Text(text, color = statusColor, fontSize = 11.sp)
                }
            }

            val duration = item.audio_duration ?: 0
            // A missing or non-positive duration is displayed as 3 seconds. Example: null becomes
            // 0 and shows "3s", and 12 shows "12s".
            val displaySeconds = if (duration > 0) duration else 3
            // Own clips and square clips get different gradient pairs so the two sections look
            // different.
            val pillGradient = if (isMine) {
                listOf(Color(0xFFF44336), Color(0xFFE91E63))
            } else {
                listOf(Color(0xFF4A90D9), Color(0xFF5C6BC0))
            }

            // The whole pill is the play target; its alpha drops to 0.7 while its guid equals
            // playingGuid.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Brush.linearGradient(pillGradient))
                    .alpha(if (playingGuid == item.guid) 0.7f else 1f)
                    .clickable { onPlay(item) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(")))", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("${displaySeconds}s", color = Color.White, fontSize = 11.sp)
            }

            // The appeal link appears only on own rows with status 2 or 3, the same two statuses
            // shown in red above.
            if (isMine && (item.e_audit_status == 2 || item.e_audit_status == 3)) {
                Text(
                    text = "申诉",
                    modifier = Modifier
                        .clickable { onAppeal(item) }
                        .padding(vertical = 2.dp),
                    color = Color(0xFF1592FF),
                    fontSize = 12.sp,
                )
            }
        }

        // The weighted spacer pushes the like column to the right edge of the row.
        Spacer(Modifier.weight(1f))

        // Like controls appear only for status 1, so rows in other statuses cannot be liked from
        // here.
        if (item.e_audit_status == 1) {
            Column(
                modifier = Modifier.clickable { onLike(item) },
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The emoji differs by is_liked, and a null like_count is shown as 0.
                Text(if (item.is_liked == true) "👍" else "👍🏻", fontSize = 16.sp)
                Text(
                    text = (item.like_count ?: 0).toString(),
                    color = Color(0xFF999999),
                    fontSize = 10.sp,
                )
            }
        }
    }
}

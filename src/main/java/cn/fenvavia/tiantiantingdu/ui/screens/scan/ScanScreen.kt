/*
 * Shows the user's own textbook articles fetched from ScanRepository and offers add, open,
 * edit-content, change-cover, delete and appeal actions on them. All screen state lives in
 * remembered Compose state inside ScanScreen, and loadList is the one refresh path: it runs on
 * first composition, on retry taps, after a cover update and after AddTextbookSheet reports
 * success. Changing a cover is a two-step hand-off in which a row stores its item in coverTarget
 * and then opens the photo picker, whose result callback reads that target, uploads the bytes and
 * updates the textbook. ArticleRow draws one card and only reports taps through callbacks, while
 * TextbookAuditStatus turns the numeric audit status into a coloured label.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.ScanTextbookItem
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.fenvavia.tiantiantingdu.data.ScanRepository

/**
 * 拍读（我的教材列表）。
 */
@Composable
fun ScanScreen() {
    // Coroutines for loading, deleting, cover upload and appeal all run in this composition-bound
    // scope, so they are cancelled when ScanScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Replaced as a whole on each successful load; a delete filters it locally instead of
    // reloading.
    var items by remember { mutableStateOf<List<ScanTextbookItem>>(emptyList()) }
    var isEdit by remember { mutableStateOf(false) }
    // 删除确认框的目标教材
    var deleteTarget by remember { mutableStateOf<ScanTextbookItem?>(null) }
    // 本次换封面的目标教材
    var coverTarget by remember { mutableStateOf<ScanTextbookItem?>(null) }
    var showAddSheet by remember { mutableStateOf(false) }
    // 申诉弹窗状态
    var appealTarget by remember { mutableStateOf<ScanTextbookItem?>(null) }
    var appealReason by remember { mutableStateOf("") }
    var isSubmittingAppeal by remember { mutableStateOf(false) }
    // 删除 / 封面上传互斥：删除中拒绝再触发删除，封面上传中拒绝再触发选择图片
    var isDeleting by remember { mutableStateOf(false) }
    var isCovering by remember { mutableStateOf(false) }
    // 首屏加载态
    var isLoading by remember { mutableStateOf(false) }
    // 加载错误：用于「空 + 错误」时给重试入口
    var loadError by remember { mutableStateOf<String?>(null) }
    // 互斥刷新：加载中收到再次刷新仅标一次待处理，结束后补刷
    val reloadRequested = remember { mutableStateOf(false) }

    // If a load is already running, the call only raises reloadRequested and returns, and the
    // running call loops once more when it finishes. For example, while load A runs two retry taps
    // both set the flag; A finishes, reads true, clears it and performs exactly one extra fetch,
    // then exits.
    suspend fun loadList() {
        if (isLoading) {
            reloadRequested.value = true
            return
        }
        // The body runs at least once and repeats only while a request arrived during the previous
        // attempt.
        do {
            isLoading = true
            // Clearing the old error per attempt lets the spinner or the list replace a stale
            // error message as soon as a retry starts.
            loadError = null
            try {
                items = ScanRepository.getMyTextbooks()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure items keeps its previous value, so an already shown list stays
                // visible with the error banner above it.
                loadError = e.message ?: "加载失败，请重试"
                ToastManager.error(loadError ?: "加载失败，请重试")
            } finally {
                isLoading = false
            }
            // The flag is read only after the attempt, so any request made during it triggers
            // another pass; clearing it here keeps one flag from causing two passes.
            val pending = reloadRequested.value
            reloadRequested.value = false
        } while (pending)
    }

    // 相册选图（仅图片），用于换封面
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        val target = coverTarget
        // A null uri means the picker was closed without a choice; isCovering rejects a second
        // result while an upload is still running.
        if (uri != null && target != null && !isCovering) {
            isCovering = true
            scope.launch {
                try {
                    // The picked image is read through the content resolver and uploaded; the
                    // upload's url (then url_path, then image_url) becomes the cover.
                    val bytes = withContext(Dispatchers.IO) {
                        // The whole image is read into memory on the IO dispatcher; a null stream
                        // from the resolver falls through to the exception below.
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    } ?: throw IllegalStateException("无法读取所选图片")
                    val upload = ScanRepository.uploadImage(bytes)
                    // url wins when non-empty; otherwise url_path is taken if non-null, else
                    // image_url. Example: url "" and url_path "/c/1.jpg" give "/c/1.jpg"; all
                    // three null give "" and the next line throws.
                    val uploaded = (upload?.url ?: "").ifEmpty { upload?.url_path ?: upload?.image_url ?: "" }
                    if (uploaded.isEmpty()) throw IllegalStateException("图片上传失败")
                    // Only the guid and the new cover path carry values here; title and fkBookId
                    // are passed as null.
                    ScanRepository.updateTextbook(
                        guid = target.guid ?: "",
                        title = null, fkBookId = null,
                        coverUrlFilepath = uploaded,
                    )
                    ToastManager.success("封面已更新")
                    // Goes through loadList, so if a load is already running this only flags one
                    // more fetch.
                    loadList()
                } catch (e: Exception) {
                    // Any failure in reading, uploading or updating ends here and its message is
                    // shown.
                    ToastManager.error(e.message ?: "换封面失败，请重试")
                } finally {
                    // Cleared on success and on failure alike, so the next pick starts with no
                    // target and no busy flag.
                    isCovering = false
                    coverTarget = null
                }
            }
        }
    }

    // The Unit key makes the first load run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadList() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
    ) {
        // Fixed 44dp title bar placed below the status bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .height(44.dp),
        ) {
            Text(
                text = "拍读",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Theme.textPrimary,
            )
        }

        // Rows are emitted with forEach inside a scrolling Column, so every item is composed at
        // once rather than lazily.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 22.dp),
        ) {
            // 新增文章大按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(105.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFF826CFF), Theme.primary)))
                    .clickable { showAddSheet = true },
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(
                        imageVector = Icons.Filled.CameraAlt,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.White,
                    )
                    Text("新增文章", color = Color.White, fontSize = 18.sp)
                }
            }

            Spacer(Modifier.height(30.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "我的文章", modifier = Modifier.weight(1f),
                    fontSize = 18.sp, fontWeight = FontWeight.Medium, color = Theme.textPrimary,
                )
                // Toggling edit mode swaps each card's bottom action bar in and hides the appeal
                // link.
                Text(
                    if (isEdit) "取消" else "编辑",
                    fontSize = 14.sp, color = Theme.textPrimary,
                    modifier = Modifier.clickable { isEdit = !isEdit },
                )
            }
            Spacer(Modifier.height(15.dp))

            // Order of the branches matters: the spinner shows only while loading with nothing to
            // display, then error-with-empty gives a retry, then empty gives the placeholder.
            // Example: a refresh that fails while three items are shown falls to the last branch,
            // keeping the list with a banner on top.
            if (isLoading && items.isEmpty()) {
                // 首次加载中显示转圈
                Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Theme.primary)
                }
            } else if (loadError != null && items.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(loadError ?: "加载失败，请重试", fontSize = 13.sp, color = Theme.textSecondary)
                    // Retry reuses loadList, so repeated taps during a running load merge into one
                    // extra fetch.
                    TextButton(onClick = { scope.launch { loadList() } }) { Text("重试") }
                }
            } else if (items.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // 搜索图标 + 灰色半透明
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = Color.Gray.copy(alpha = 0.4f),
                    )
                    Text(
                        text = "暂无自定义文章",
                        fontSize = 14.sp,
                        color = Theme.textSecondary,
                    )
                }
            } else {
                // 列表非空但加载出错时，顶部显示错误与重试按钮
                if (loadError != null) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(loadError ?: "加载失败，请重试", fontSize = 12.sp, color = Theme.textSecondary)
                        TextButton(onClick = { scope.launch { loadList() } }) { Text("重试") }
                    }
                }
                // Each row's callbacks capture its own item; the cover callback must set
                // coverTarget before launching the picker because the picker result reads
                // coverTarget, not the item.
                items.forEach { item ->
                    ArticleRow(
                        item = item,
                        isEditing = isEdit,
                        onOpen = {
                            Router.push(AppDestination.SentenceFollow(item.guid ?: "", ""))
                        },
                        onChangeCover = {
                            coverTarget = item
                            launcher.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                        onEditContent = {
                            Router.push(
                                AppDestination.TextbookContent(
                                    item.guid ?: "",
                                    item.fk_book__id ?: "",
                                ),
                            )
                        },
                        onDelete = { deleteTarget = item },
                        onAppeal = { appealTarget = item },
                    )
                    // Fixed 16dp gap below every card, including the last one.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }

    // The first lambda closes the sheet, the second runs after a successful add and refreshes the
    // list.
    if (showAddSheet) {
        AddTextbookSheet(
            { showAddSheet = false },
            // 成功后刷新列表
            { scope.launch { loadList() } },
        )
    }

    // The dialog exists only while deleteTarget is non-null; setting it to null anywhere closes
    // it.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("删除教材？") },
            text = {
                Text("《${target.title ?: ""}》删除操作无法撤回。")
            },
            confirmButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        val guid = target.guid ?: ""
                        if (guid.isEmpty()) {
                            // With no guid the dialog stays open because deleteTarget is left
                            // unchanged.
                            ToastManager.error("教材标识缺失，无法删除")
                            return@TextButton
                        }
                        deleteTarget = null
                        isDeleting = true
                        scope.launch {
                            try {
                                // The dialog is already closed when this request runs; isDeleting
                                // disables the button if the dialog is reopened before the request
                                // ends.
                                ScanRepository.deleteTextbook(guid)
                                ToastManager.success("删除成功")
                                // 本地移除已删除项
                                items = items.filterNot { it.guid == guid }
                                // Removal is by guid, so every item sharing that guid disappears;
                                // edit mode is also left after a successful delete.
                                isEdit = false
                            } catch (e: Exception) {
                                ToastManager.error(e.message ?: "删除失败，请重试")
                            } finally {
                                isDeleting = false
                            }
                        }
                    },
                ) {
                    // The label switches to a busy text while the request is in flight.
                    Text(if (isDeleting) "删除中..." else "删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text("取消") }
            },
        )
    }

    // 申诉弹窗
    appealTarget?.let { target ->
        AlertDialog(
            onDismissRequest = {
                if (!isSubmittingAppeal) {
                    // Outside taps and back are ignored while submitting, so the pending request's
                    // target and text are not wiped under it.
                    appealTarget = null
                    appealReason = ""
                }
            },
            title = { Text("申诉") },
            text = {
                val reason = target.audit_reason?.takeIf { it.isNotBlank() }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // 有审核原因时先展示，供用户填写申诉原因时参考
                    if (reason != null) {
                        // Here the audit reason is shown for any status as long as it is not
                        // blank, unlike the card, which limits it to statuses 2 and 3.
                        Text(
                            "审核原因：$reason",
                            fontSize = 13.sp,
                            color = Theme.textSecondary,
                        )
                    }
                    // take(500) caps the text; pasting 600 characters keeps the first 500.
                    OutlinedTextField(
                        value = appealReason,
                        onValueChange = { appealReason = it.take(500) },
                        enabled = !isSubmittingAppeal,
                        singleLine = false,
                        maxLines = 6,
                        minLines = 3,
                        label = { Text("申诉原因") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isSubmittingAppeal,
                    onClick = {
                        if (isSubmittingAppeal) return@TextButton
                        val guid = target.guid ?: ""
                        val reason = appealReason
                        if (guid.isEmpty() || reason.isBlank()) {
                            // A missing guid shows the same warning as a blank reason, and the
                            // dialog stays open.
                            ToastManager.warning("请填写申诉理由")
                            return@TextButton
                        }
                        isSubmittingAppeal = true
                        scope.launch {
                            try {
                                // Only success closes the dialog and clears the text; on failure
                                // both stay so the user can submit again.
                                ScanRepository.submitAppeal(guid, reason)
                                ToastManager.success("申诉已提交")
                                appealTarget = null
                                appealReason = ""
                            } catch (e: Exception) {
                                ToastManager.error(e.message ?: "提交失败，请重试")
                            } finally {
                                // Re-enables the buttons and text field whatever the outcome.
                                isSubmittingAppeal = false
                            }
                        }
                    },
                ) {
                    // The label shows a busy text during submission.
                    Text(if (isSubmittingAppeal) "提交中..." else "提交")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isSubmittingAppeal,
                    onClick = {
                        appealTarget = null
                        appealReason = ""
                    },
                ) { Text("取消") }
            },
        )
    }
}

// 文章卡片：左侧封面，右侧标题 / 审核状态 / 原因 / 申诉入口；
// 右下角「开始学习」按钮，编辑态底部显示换封面 / 改内容 / 删除操作条
@Composable
private fun ArticleRow(
    item: ScanTextbookItem,
    isEditing: Boolean,
    onOpen: () -> Unit,
    onChangeCover: () -> Unit,
    onEditContent: () -> Unit,
    onDelete: () -> Unit,
    onAppeal: () -> Unit,
) {
    // The card has a fixed 132dp height; later children of this Box draw over earlier ones, so the
    // edit bar is layered above the start button where they overlap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF3F3F3)),
    ) {
        Row(
            modifier = Modifier
                .padding(top = 0.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 封面为空时只显示灰底
            val cover = item.cover_url_filepath?.takeIf { it.isNotEmpty() }
            // An empty cover path was turned into null above, so the image shows nothing over its
            // grey background in that case.
            AsyncImage(
                model = cover,
                contentDescription = null,
                modifier = Modifier
                    .width(68.dp)
                    .height(81.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFE5E5E5)),
                contentScale = ContentScale.Crop,
            )
            // 标题右侧留出空间给「开始学习」按钮
            Column(
                modifier = Modifier.padding(top = 6.dp, end = 108.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // 标题最多 2 行
                Text(
                    text = item.title ?: "",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    color = Theme.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // 审核状态
                TextbookAuditStatus(item.e_audit_status)
                // 审核未通过 / 已屏蔽时跟在状态下展示原因（单行省略）
                val reason = item.audit_reason?.takeIf {
                    // A reason appears only when it is non-blank and the status is 2 or 3; e.g.
                    // status 0 with a reason shows none.
                    it.isNotBlank() && (item.e_audit_status == 2 || item.e_audit_status == 3)
                }
                if (reason != null) {
                    Text(
                        text = "原因：$reason",
                        fontSize = 11.sp,
                        color = Theme.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // 仅在非编辑态且审核未通过 / 已屏蔽时显示「申诉」入口
                if (!isEditing && (item.e_audit_status == 2 || item.e_audit_status == 3)) {
                    // Appeal is offered for statuses 2 and 3 only, and never in edit mode, so it
                    // cannot compete with the action bar.
                    Text(
                        text = "申诉",
                        fontSize = 12.sp,
                        color = Theme.primary,
                        modifier = Modifier
                            .clickable { onAppeal() }
                            .padding(vertical = 2.dp),
                    )
                }
            }
        }

        // 右下角「开始学习」按钮：渐变 + 胶囊按钮
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 14.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.horizontalGradient(listOf(Color(0xFF826CFF), Theme.primary)))
                .clickable { onOpen() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Tapping this pill calls onOpen, which opens the follow-reading destination for this
            // item's guid.
            Text("开始学习", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }

        // 编辑态底部半透明黑色条：换封面 / 改内容 / 删除
        if (isEditing) {
            // Only the bottom corners are rounded to 10dp so the bar matches the card's own
            // clipped corners.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(35.dp)
                    .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 10.dp, bottomEnd = 10.dp))
                    .background(Color.Black.copy(alpha = 0.46f))
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    modifier = Modifier.clickable { onChangeCover() },
                ) {
                    Icon(Icons.Filled.Photo, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    Text("换封面", color = Color.White, fontSize = 14.sp)
                }
                // The two equal-weight spacers split the free width, putting the edit action
                // between cover change and delete.
                Spacer(Modifier.weight(1f))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    modifier = Modifier.clickable { onEditContent() },
                ) {
                    Icon(Icons.Filled.Edit, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    Text("改内容", color = Color.White, fontSize = 14.sp)
                }
                Spacer(Modifier.weight(1f))
                // Only the 22dp icon itself responds to taps for delete, not the whole bar.
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier
                        .size(22.dp)
                        .clickable { onDelete() },
                )
            }
        }
    }
}

// 审核状态：0=审核中 1=已发布 2=审核未通过 3=已屏蔽；其他值不显示
@Composable
private fun TextbookAuditStatus(status: Int?) {
    // The early return ends the composable without drawing anything for null or unknown codes;
    // e.g. status 5 shows no label.
    val (label, color) = when (status) {
        0 -> "审核中" to Color(0xFFD97706)
        1 -> "已发布" to Color(0xFF389E0D)
        2 -> "审核未通过" to Color(0xFFF5222D)
        3 -> "已屏蔽" to Color(0xFFC41D7F)
        else -> return
    }
    Text(text = label, fontSize = 11.sp, color = color, fontWeight = FontWeight.Medium)
}

/*
 * Lets the user change their avatar, nickname, introduction and background, and appeal a rejected
 * profile review. The avatar flow is: pick an image, read its bytes on IO, upload them, call the
 * edit API, update the local preview, then refresh the session. The nickname is sent trimmed and
 * non-empty when its button is pressed. The introduction is only written to local shared
 * preferences. The background goes to updateBackground, followed by a store refresh. Remembered
 * flags decide which dialog shows: editing opens the introduction editor and showProfileAppeal
 * opens the appeal form.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.editprofile

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.ProfileBackgroundStore
import cn.fenvavia.tiantiantingdu.data.ProfileRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.profile.FieldRow
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 简介与「我的」设置页共用同一份本地存储。 */
private const val PREFS_SETTINGS = "profile_settings"

/**
 * 编辑资料：头像（上传后提交）、昵称、简介、背景；资料审核未通过时可提交申诉。
 */
@Composable
fun EditProfileScreen(guid: String, name: String, avatar: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences lookup runs once when the screen enters composition, not on
    // each recomposition.
    val prefs = remember { context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE) }
    // Collected as state, so the appeal row below appears or hides whenever the audit status in
    // userInfo changes.
    val userInfo by SessionManager.userInfo.collectAsState()

    // Seeded once from the arguments. remember has no keys, so later changes to name or avatar
    // passed by the caller are ignored.
    val avatarUrl = remember { mutableStateOf(avatar) }
    val nickname = remember { mutableStateOf(name) }
    // Read only on first composition. A missing stored value becomes the empty string, which the
    // row shows as 未设置.
    val introduction = remember { mutableStateOf(prefs.getString("introduction", "") ?: "") }
    // Non-null while the edit dialog is open, and its value supplies the dialog title and
    // decoration slot.
    val editing = remember { mutableStateOf<EditField?>(null) }
    // A one-time copy of the store's path, not a subscription, so the 背景 row changes only when
    // this state is written. The state is handed to updateBackground.
    val localBackgroundPath = remember { mutableStateOf(ProfileBackgroundStore.path.value) }
    // True from the moment an image is picked until the upload ends. While true it disables the
    // avatar click and swaps the hint text, so a second pick cannot start.
    val uploading = remember { mutableStateOf(false) }
    val showProfileAppeal = remember { mutableStateOf(false) }
    val profileAppealReason = remember { mutableStateOf("") }
    // Checked by onDismissRequest, so tapping outside cannot close the appeal dialog while a
    // submission is running.
    val isSubmittingProfileAppeal = remember { mutableStateOf(false) }

    // A null URI means the picker was closed without a choice, so nothing happens and uploading
    // stays false.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before launching, so the avatar control locks at once rather than when the coroutine
        // starts.
        uploading.value = true
        scope.launch {
            try {
                // If the resolver returns no stream, the null becomes an exception and ends up in
                // the error toast.
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IllegalStateException("读取图片失败")
                // Falls back to image/jpeg when the resolver reports no type. The file name is
                // always avatar.jpg, whatever the actual format.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                val uploaded = ProfileRepository.uploadImage(bytes, "avatar.jpg", mime)
                // The edit call gets image_url, or url if that is null. The preview below prefers
                // image_url_filepath instead. Both fall back to url.
                ProfileRepository.editAvatar(guid, uploaded.image_url ?: uploaded.url)
                avatarUrl.value = uploaded.image_url_filepath ?: uploaded.url
                // Reached only after editAvatar returns without throwing, so a failed edit skips
                // both the refresh and the success toast.
                SessionManager.fetchUserInfo()
                ToastManager.success("头像已更新")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastManager.error(e.message ?: "头像上传失败")
            } finally {
                // Runs on success, failure and cancellation alike, so the avatar control is always
                // re-enabled.
                uploading.value = false
            }
        }
    }
    val backgroundPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // refresh runs only after updateBackground returns, inside the same coroutine.
            updateBackground(ProfileBackgroundStore.file, context, uri, localBackgroundPath)
            ProfileBackgroundStore.refresh()
        }
    }

    Column(Modifier.fillMaxSize().background(Theme.background)) {
        DetailTopBar("编辑资料")
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null or empty URL becomes a null model, leaving only the field-background circle
            // visible.
            AsyncImage(
                model = avatarUrl.value?.takeIf { it.isNotEmpty() },
                contentDescription = "头像",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(Theme.fieldBackground)
                    .clickable(enabled = !uploading.value) {
                        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
            )
            Text(if (uploading.value) "上传中…" else "点击更换头像", color = Theme.textTertiary, fontSize = 12.sp)
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.cardBackground).padding(12.dp)) {
                OutlinedTextField(
                    value = nickname.value,
                    onValueChange = { nickname.value = it },
                    label = { Text("昵称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The name is trimmed before the empty check. Whitespace-only input gets a warning
                // and nothing is sent, while "  Ann " is saved as "Ann". The text field itself
                // keeps the untrimmed text.
                TextButton(
                    onClick = {
                        val newName = nickname.value.trim()
                        if (newName.isEmpty()) {
                            ToastManager.warning("昵称不能为空")
                            return@TextButton
                        }
                        scope.launch {
                            try {
                                ProfileRepository.editNickname(guid, newName)
                                // Runs only if editNickname did not throw.
                                SessionManager.fetchUserInfo()
                                ToastManager.success("昵称已保存")
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                ToastManager.error(e.message ?: "保存失败")
                            }
                        }
                    },
                ) { Text("保存昵称", color = Theme.primary) }
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.cardBackground)) {
                // Tapping sets editing to Introduction, which opens the dialog block below on the
                // next recomposition.
                FieldRow("简介", introduction.value.ifEmpty { "未设置" }, introduction.value.isEmpty()) {
                    editing.value = EditField.Introduction
                }
                // Shows 已设置 whenever a local path exists, otherwise 默认.
                FieldRow("背景", if (localBackgroundPath.value != null) "已设置" else "默认", false) {
                    backgroundPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                // Appeals are offered only when the profile review was rejected (2, 3).
                if (userInfo?.e_ugc_audit_status == 2 || userInfo?.e_ugc_audit_status == 3) {
                    FieldRow("资料审核未通过", "提交申诉", false) { showProfileAppeal.value = true }
                }
            }
        }
    }

    // The draft is remembered per field inside this block, so closing the dialog discards it and
    // reopening starts from the saved introduction. Only 保存 writes both the state and the
    // preferences.
    editing.value?.let { field ->
        val text = remember(field) { mutableStateOf(introduction.value) }
        // On confirm, the in-memory introduction is updated first so the row shows the new text at
        // once, while apply() writes the preference asynchronously.
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(field.title) },
            text = {
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    textStyle = TextStyle(fontSize = 14.sp, color = Theme.textPrimary),
                    modifier = Modifier.fillMaxWidth().height(100.dp),
                    decorationBox = { inner -> EditFieldDialogSlot(field, text).invoke(inner) },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    introduction.value = text.value
                    prefs.edit().putString("introduction", text.value).apply()
                    editing.value = null
                }) { Text("保存", color = Theme.primary) }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("取消") } },
        )
    }

    // The reason is capped at 500 characters as it is typed, so longer pasted text keeps only its
    // first 500.
    if (showProfileAppeal.value) {
        // Submitting is handed to AppealSubmitButton along with the shared flags. The 取消 button
        // closes the dialog even while a submission is running; only tapping outside checks the
        // flag.
        AlertDialog(
            onDismissRequest = { if (!isSubmittingProfileAppeal.value) showProfileAppeal.value = false },
            title = { Text("提交申诉") },
            text = {
                OutlinedTextField(
                    value = profileAppealReason.value,
                    onValueChange = { profileAppealReason.value = it.take(500) },
                    label = { Text("申诉理由") },
                    minLines = 3,
                )
            },
            confirmButton = { AppealSubmitButton(scope, guid, isSubmittingProfileAppeal, profileAppealReason, showProfileAppeal).invoke() },
            dismissButton = { TextButton(onClick = { showProfileAppeal.value = false }) { Text("取消") } },
        )
    }
}

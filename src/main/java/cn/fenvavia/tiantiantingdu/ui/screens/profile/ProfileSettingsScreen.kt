/*
 * Renders the profile settings page: a header image with the avatar over its lower edge, a banner
 * for the profile's audit state, rows of profile fields, and account actions, plus the dialogs
 * those rows open. Nickname, avatar, ID and phone come from SessionManager.userInfo, while
 * introduction, gender, birthday, location and school are kept in a private SharedPreferences file
 * and read back each time userInfo changes. Tapping an editable row sets editingField, which shows
 * SettingsEditDialog, and saving writes both the on-screen state and the matching preference key.
 * Logout and account deletion both end with SessionManager.signOut, BookGridCache.clear and
 * Router.resetAll in that order, and the appeal dialog shares its three state holders with
 * submitProfileAppeal.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.Context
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.ProfileBackgroundStore
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.read.BookGridCache
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Name of the preferences file that holds the five locally edited fields; each field is stored
 * under its own string key in this one file.
 */
private const val PREFS_SETTINGS = "profile_settings"

/**
 * Takes no parameters: user data, the background path and navigation all come from the
 * SessionManager, ProfileBackgroundStore and Router singletons.
 */
@Composable
fun ProfileSettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so getSharedPreferences is called once when the screen enters
    // composition, not on every recomposition.
    val prefs = remember { context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE) }

    val userInfo by SessionManager.userInfo.collectAsState()
    val profileBackgroundPath by ProfileBackgroundStore.path.collectAsState()
    // These local copies start empty, so the first frame shows placeholders until the
    // LaunchedEffect below fills them in.
    var nickname by remember { mutableStateOf("") }
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    var introduction by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("") }
    var birthday by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var school by remember { mutableStateOf("") }

    // Keyed on userInfo, so the effect runs again on every new userInfo value; the five local
    // fields are always read from prefs, so values saved by the edit dialog come back unchanged.
    LaunchedEffect(userInfo) {
        nickname     = userInfo?.nickname ?: ""
        avatarUrl    = userInfo?.image_url_filepath
        introduction = prefs.getString("introduction", "") ?: ""
        gender       = prefs.getString("gender", "") ?: ""
        birthday     = prefs.getString("birthday", "") ?: ""
        location     = prefs.getString("location", "") ?: ""
        school       = prefs.getString("school", "") ?: ""
    }

    // Null means no edit dialog is shown; any other value picks the field being edited.
    var editingField  by remember { mutableStateOf<SField?>(null) }
    var showLogoutDlg by remember { mutableStateOf(false) }
    // The appeal flags are kept as plain MutableState values so the holders themselves can be
    // handed to submitProfileAppeal; the `by` delegates below read and write the very same
    // holders.
    val showProfileAppealState = remember { mutableStateOf(false) }
    var showProfileAppeal by showProfileAppealState
    val profileAppealReasonState = remember { mutableStateOf("") }
    var profileAppealReason by profileAppealReasonState
    val isSubmittingProfileAppealState = remember { mutableStateOf(false) }
    var isSubmittingProfileAppeal by isSubmittingProfileAppealState
    var showDeleteAccountDlg by remember { mutableStateOf(false) }

    // The picker hands back null when the user cancels; then the background stays as it is.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) scope.launch { pickProfileBackground(context, uri) }
    }

    // Children of this Box draw in order, so the top bar, declared after the scrolling Column,
    // stays fixed on top while the content scrolls beneath it.
    Box(Modifier.fillMaxSize().background(Theme.background)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // With no chosen background the header falls back to a gradient with emoji; a
                // picked image is cropped to fill the 240dp area.
                if (profileBackgroundPath != null) {
                    AsyncImage(
                        model = profileBackgroundPath,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        Color(0xFFDCEEFF),
                                        Color(0xFF8FBEFF),
                                        Color(0xFF5BB0F5)
                                    )
                                )
                            ), contentAlignment = Alignment.TopCenter
                    ) {
                        // 动物背景图
                        Row(
                            modifier = Modifier.padding(top = 60.dp),
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("🐒", fontSize = 40.sp)
                            Text("🐘", fontSize = 50.sp)
                            Text("🦁", fontSize = 45.sp)
                            Text("🦒", fontSize = 50.sp)
                        }
                    }
                }

                // 头像，压在背景底部
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = 50.dp)
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty URL is treated like null, so for example an image_url_filepath of
                    // "" shows the grey Person icon instead of trying to load an image.
                    val url = avatarUrl?.takeIf { it.isNotEmpty() }
                    if (url != null) {
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.size(88.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(88.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFEEEEEE)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.Person,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                                tint = Color.Gray
                            )
                        }
                    }
                }
            }

            // The 50dp top padding matches the avatar's offset: the 96dp avatar, bottom-aligned in
            // the 240dp header, spans 144 to 240dp and is shifted down to 194 to 290dp, while this
            // column starts at 240 + 50 = 290dp, just below it.
            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .padding(top = 50.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 审核状态：0 审核中，2/3 未通过（资料已删除时不显示）
                val auditStatus = userInfo?.e_ugc_audit_status?.takeIf {
                    // The status is kept only when the profile is not marked deleted (null counts
                    // as not deleted) and the status is 0, 2 or 3; for example status 1, or status
                    // 2 with ugc_profile_deleted true, gives null and hides the banner.
                    userInfo?.ugc_profile_deleted != true && (it == 0 || it == 2 || it == 3)
                }
                if (auditStatus != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(if (auditStatus == 0) 0xFFFFF7E6 else 0xFFFFF1F0))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The headline text is built from the status together with the pending
                        // avatar and nickname flags; status 0 gets one text colour and 2 or 3 get
                        // Theme.danger.
                        Text(
                            profileSettingsAuditStatusText(
                                auditStatus,
                                userInfo?.ugc_pending_avatar_changed,
                                userInfo?.ugc_pending_nickname_changed
                            ),
                            color = if (auditStatus == 0) Color(0xFFD97706) else Theme.danger,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // A null or blank reason adds no line, so the banner can consist of the
                        // headline alone.
                        userInfo?.ugc_audit_reason?.takeIf { it.isNotBlank() }?.let { reason ->
                            Text("审核原因：$reason", color = Theme.textSecondary, fontSize = 12.sp)
                        }
                        // Only the rejected statuses offer an appeal; tapping the link just opens
                        // the appeal dialog further down.
                        if (auditStatus == 2 || auditStatus == 3) {
                            Text(
                                "提交申诉",
                                modifier = Modifier
                                    .clickable { showProfileAppeal = true }
                                    .padding(vertical = 2.dp),
                                color = Theme.primary,
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // The nickname row gets a null click handler, so it cannot be edited here; each of
                // the other five local fields sets editingField to its own SField value.
                CardGroup {
                    FieldRow("昵称", nickname.ifEmpty { "未设置" }, nickname.isEmpty(), false, null)
                    Div()
                    FieldRow(
                        "简介",
                        introduction.ifEmpty { "请输入简介" },
                        introduction.isEmpty(),
                        onClick = { editingField = SField.Introduction }
                    )
                    Div()
                    // Shows at most the first 10 characters of guid, and an empty value when
                    // userInfo or guid is null.
                    FieldRow("ID", (userInfo?.guid ?: "").take(10), false, false, null)
                    Div()
                    FieldRow(
                        "性别",
                        gender.ifEmpty { "未设置" },
                        gender.isEmpty(),
                        onClick = { editingField = SField.Gender }
                    )
                    Div()
                    FieldRow(
                        "生日",
                        birthday.ifEmpty { "未设置" },
                        birthday.isEmpty(),
                        onClick = { editingField = SField.Birthday }
                    )
                    Div()
                    FieldRow(
                        "所在地",
                        location.ifEmpty { "未设置" },
                        location.isEmpty(),
                        onClick = { editingField = SField.Location }
                    )
                    Div()
                    FieldRow(
                        "学校",
                        school.ifEmpty { "未设置" },
                        school.isEmpty(),
                        onClick = { editingField = SField.School }
                    )
                }

                CardGroup {
                    FieldRow("手机号", userInfo?.phone ?: "", false, false, null)
                }

                CardGroup {
                    // Only opens DeleteAccountDialog; the real sign-out happens in that dialog's
                    // confirm callback below.
                    FieldRow("注销账号", "", false, onClick = { showDeleteAccountDlg = true })
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Theme.cardBackground)
                        .clickable { showLogoutDlg = true }
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "退出登录",
                        color = Theme.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // 顶部栏：返回与更换背景
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button pops one entry off Router.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.15f))
                    .clickable { Router.pop() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
            }
            Spacer(Modifier.weight(1f))
            // A 999dp corner radius is larger than half this row's height, so the rounded shape is
            // clamped into a full pill.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable {
                        // ImageOnly limits the system picker to images; the chosen Uri arrives in
                        // the imagePicker callback declared above.
                        imagePicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.CameraAlt,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color.White
                )
                Text("更换背景", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
    }

    // The dialog stays in composition while editingField is non-null, seeded with that field's
    // current on-screen value.
    editingField?.let { field ->
        val current = when (field) {
            SField.Introduction -> introduction
            SField.Location -> location
            SField.School -> school
            SField.Gender -> gender
            SField.Birthday -> birthday
        }
        // In the save callback the when both assigns the matching state variable and yields the
        // preference key, so the screen and the stored key cannot get out of step.
        SettingsEditDialog(field, current, { editingField = null }) { value ->
            val key = when (field) {
                SField.Introduction -> { introduction = value; "introduction" }
                SField.Location -> { location = value; "location" }
                SField.School -> { school = value; "school" }
                SField.Gender -> { gender = value; "gender" }
                SField.Birthday -> { birthday = value; "birthday" }
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the LaunchedEffect reading prefs later sees the new value.
            prefs.edit().putString(key, value).apply()
            // Clearing editingField removes the dialog only after the value has been stored.
            editingField = null
        }
    }

    // The confirm button closes the dialog first, then runs sign-out, cache clear and router reset
    // in a coroutine from the screen's scope.
    if (showLogoutDlg) {
        AlertDialog(
            onDismissRequest = { showLogoutDlg = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDlg = false
                    scope.launch {
                        // Order kept here: session is signed out before the book grid cache is
                        // cleared and the navigation stack is reset.
                        SessionManager.signOut()
                        BookGridCache.clear()
                        Router.resetAll()
                    }
                }) {
                    Text("退出登录")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDlg = false }) {
                    Text("取消")
                }
            },
            title = { Text("确定退出登录？") }
        )
    }

    if (showDeleteAccountDlg) {
        // Receives the phone number, which may be null, a dismiss callback and a confirm callback
        // that ends the session.
        DeleteAccountDialog(
            userInfo?.phone,
            { showDeleteAccountDlg = false },
            {
                // Same closing sequence as logout, but run directly inside the confirm callback
                // rather than in a launched coroutine.
                showDeleteAccountDlg = false
                SessionManager.signOut()
                BookGridCache.clear()
                Router.resetAll()
            }
        )
    }

    // The appeal reason is capped at 500 characters by onValueChange, and the field, both buttons
    // and outside dismissal are all disabled while a submission is running.
    if (showProfileAppeal) {
        AlertDialog(
            onDismissRequest = {
                // 提交中不允许关闭
                if (!isSubmittingProfileAppeal) {
                    // Dismissal by back or outside tap is ignored during submission; otherwise it
                    // also clears the typed reason so the next opening starts empty.
                    showProfileAppeal = false
                    profileAppealReason = ""
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isSubmittingProfileAppeal) return@TextButton
                        val guid = userInfo?.guid ?: ""
                        val reason = profileAppealReason
                        if (guid.isEmpty() || reason.isBlank()) {
                            // A missing guid gets the same warning as a blank reason, and no
                            // submission starts.
                            ToastManager.warning("请填写申诉理由")
                            return@TextButton
                        }
                        isSubmittingProfileAppeal = true
                        scope.launch {
                            // submitProfileAppeal closes the dialog and clears the reason only on
                            // success; on failure the dialog stays open with the typed reason intact.
                            try {
                                submitProfileAppeal(guid, reason, showProfileAppealState, profileAppealReasonState, isSubmittingProfileAppealState)
                            } finally {
                                isSubmittingProfileAppeal = false
                            }
                        }
                    },
                    enabled = !isSubmittingProfileAppeal
                ) {
                    // The label switches while submitting; the early return above also covers a
                    // second tap that lands before the button's disabled state recomposes.
                    Text(if (isSubmittingProfileAppeal) "提交中…" else "提交")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showProfileAppeal = false
                        profileAppealReason = ""
                    },
                    enabled = !isSubmittingProfileAppeal
                ) {
                    // Cancel closes the dialog and discards the typed reason, but only while no
                    // submission is running.
                    Text("取消")
                }
            },
            title = { Text("提交申诉") },
            text = {
                OutlinedTextField(
                    value = profileAppealReason,
                    onValueChange = { profileAppealReason = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmittingProfileAppeal,
                    label = { Text("申诉理由") },
                    maxLines = 6,
                    minLines = 3
                )
            }
        )
    }
}

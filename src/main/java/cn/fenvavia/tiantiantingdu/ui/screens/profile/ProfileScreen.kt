/*
 * Renders the profile tab as a scrolling column of cards (user info, an optional shortcut row, a
 * function grid and a system card) over a fixed gradient, with dialogs toggled by local boolean
 * flags. User info, roles and app features come from `SessionManager` flows collected as Compose
 * state, and `refreshProfileSnapshot` re-fetches them when the tab becomes active and on later
 * resumes. Taps in the grid and system card report string keys that `ProfileScreen` dispatches to
 * `Router` destinations or dialog flags, so the keys in `functionItems` and `systemItems` must
 * match those `when` branches. `AppState` carries requests between screens: pending redemption,
 * the pending Read sub-tab and tab selection.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.core.AppConfig
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.PermissionManager
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import cn.fenvavia.tiantiantingdu.core.update.AppUpdateManager
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.responsive.adaptiveColumns
import cn.fenvavia.tiantiantingdu.ui.screens.feedback.FeedbackDialog
import cn.fenvavia.tiantiantingdu.ui.screens.feedback.FeedbackScene
import cn.fenvavia.tiantiantingdu.ui.screens.read.BookGridCache
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Refresh the profile snapshot: user info (failures other than cancellation are ignored),
 * then the app features via [SessionManager.fetchAppFeatures].
 */
internal suspend fun refreshProfileSnapshot() {
    // Fetching user info first, and tolerating its failure, means a failed user fetch still lets
    // the feature fetch run afterwards.
    try {
        SessionManager.fetchUserInfo()
    } catch (e: CancellationException) {
        // Rethrowing keeps cancellation cooperative; without it the catch-all below would swallow
        // it and `fetchAppFeatures` would still run after the caller's scope was cancelled.
        throw e
    } catch (e: Exception) {
    }
    // Unlike the user-info call, this call is not wrapped, so any exception it throws propagates
    // to whichever coroutine called `refreshProfileSnapshot`.
    SessionManager.fetchAppFeatures()
}


/**
 * `state` defaults to `viewModel()`, which returns the `AppState` held by the nearest
 * ViewModelStoreOwner, so screens under that owner share its pending requests and selected tab;
 * `isActive` gates both refresh paths below.
 */
@Composable
fun ProfileScreen(state: AppState = viewModel(), isActive: Boolean = true) {
    // `collectAsState` recomposes the screen whenever `SessionManager` publishes new values, so a
    // refresh from either trigger redraws the cards with no extra wiring.
    val userInfo by SessionManager.userInfo.collectAsState()
    val roles by SessionManager.roles.collectAsState()
    val appFeatures by SessionManager.appFeatures.collectAsState()
    // Coroutines launched from this scope (resume refresh, update check, logout) are cancelled
    // when `ProfileScreen` leaves the composition.
    val scope = rememberCoroutineScope()

    // These flags use `remember` rather than `rememberSaveable`, so an open dialog resets to
    // closed if the composition is recreated.
    var showLogout by remember { mutableStateOf(false) }
    // When true, shows the "Delete Account" confirmation dialog for the currently-logged-in
    // account. Reachable from the "删除账号" entry in the function grid.
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showRedemption by remember { mutableStateOf(false) }
    var showContactQR by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }

    // Opens [FeedbackDialog] with `scene = GENERAL`. Entry point is the "意见反馈" row of
    // [SystemCard].
    var showFeedback by remember { mutableStateOf(false) }

    // The `pendingRedemption` effect below captures this value from the composition in which it
    // was launched; a features update during its delay does not change the branch it already took.
    val showActivationCode = appFeatures.showActivationCode

    // Role codes are projected through [PermissionManager] into codes and validity text.
    val rolePage = PermissionManager.profileRoleSnapshot(roles)
    val activeRoleCodes = rolePage.activeRoleCodes
    val validityText = rolePage.validityText

    // Refresh whenever the tab becomes active.
    LaunchedEffect(isActive) {
        // Keying on `isActive` cancels an in-flight refresh when the tab goes inactive and starts
        // a fresh one each time it becomes active again, including on first composition.
        if (isActive) refreshProfileSnapshot()
    }

    // Refresh on ON_RESUME while the tab is active. The first ON_RESUME is skipped unless the
    // owner was already resumed when the observer was added.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is created once per `lifecycleOwner`, so it reads `isActive` through this
    // updated state instead of capturing a stale parameter.
    val currentIsActive by rememberUpdatedState(isActive)
    DisposableEffect(lifecycleOwner) {
        // Example: composed while the owner is only CREATED, `hasResumed` starts false, so the
        // first ON_RESUME only sets it, since the `LaunchedEffect` already loaded the data; a
        // later background-then-foreground ON_RESUME refreshes. If the owner is already RESUMED,
        // `addObserver` replays ON_RESUME at once and that replay does refresh.
        var hasResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (hasResumed && currentIsActive) {
                    // The refresh runs in the composition scope, so it stops if the screen is
                    // disposed mid-fetch.
                    scope.launch { refreshProfileSnapshot() }
                }
                hasResumed = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when `lifecycleOwner` changes, stops a stale
        // observer from launching into a scope whose composition is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // A pending redemption request opens the redemption center when activation codes are shown.
    val pendingRedemption by state.pendingRedemption.collectAsState()
    LaunchedEffect(pendingRedemption) {
        if (pendingRedemption) {
            if (showActivationCode) {
                // If anything else clears `pendingRedemption` during this wait, the key change
                // cancels the effect here and the dialog never opens, although the request is
                // still gone.
                delay(250)
                showRedemption = true
            }
            // The flag is cleared after acting so the request is consumed once: clearing it changes
            // this effect's key, which cancels the effect. When activation codes are hidden, the
            // request is consumed and dropped without opening anything.
            state.setPendingRedemption(false)
        }
    }

    // The gradient `Box` is a sibling under the scrolling `Column`, so it fills the screen and
    // stays fixed while the cards scroll over it.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(0.0f to Color(0xFFDCE5FF), 0.3f to Color(0xFFEAEDFF), 0.6f to Color(0xFFF2F4FF), 1.0f to Color(0xFFF7F8FC))
        ))
        // `verticalScroll` comes before `statusBarsPadding` and the paddings, so the inset and the
        // 100.dp bottom space sit inside the scrolled content and move with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 12.dp)
                .padding(top = 12.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Column is `horizontalAlignment = Alignment.Start`, so every child
            // (info card, shortcut row, function card) is left-aligned by default.

            // User info card
            UserCard(
                nickname = userInfo?.nickname ?: "未设置昵称",
                avatarUrl = userInfo?.image_url_filepath,
                phone = userInfo?.phone,
                studyDays = userInfo?.registrationStudyDays(),
                activeRoleCodes = activeRoleCodes,
                validityText = validityText,
                onEdit = { Router.push(AppDestination.EditProfile(userInfo?.guid ?: "", userInfo?.nickname ?: "", userInfo?.image_url_filepath)) },
                onMemberClick = {
                    // Backend controls whether the activation-code experience is visible.
                    if (showActivationCode) {
                        // This opens the same redemption dialog as the shortcut row's right pill
                        // and a pending redemption request.
                        showRedemption = true
                    } else {
                        // This branch is taken only when `appFeatures.showActivationCode` is false
                        // at the time of the tap.
                        Router.push(AppDestination.Member)
                    }
                },
                onPhoneClick = { }
            )

            // Shortcuts card
            if (showActivationCode) ShortcutActionsRow(onRedeem = { showRedemption = true }, state = state)

            // Function grid card
            FuncCard { key ->
                when (key) {
                    "studyAchieve" -> Router.push(AppDestination.StudyAchievement)
                    "myWorks" -> Router.push(AppDestination.MyFollowWorks)
                    "usageReport" -> Router.push(AppDestination.RecentPlay)
                    "kefu" -> showContactQR = true
                    "password" -> showPassword = true
                    "delete" -> showDeleteAccount = true
                    "device" -> Router.push(AppDestination.DeviceManagement)
                    "agreement" -> Router.push(AppDestination.WebView(AppConfig.userAgreementURL, "用户协议"))
                    "privacy" -> Router.push(AppDestination.WebView(AppConfig.privacyPolicyURL, "隐私政策"))
                    "cache" -> {
                        // Clear the cached book grid payloads so the next page open re-fetches them.
                        BookGridCache.clear()
                        // This entry clears only `BookGridCache`; a grid key with no matching
                        // `when` branch does nothing, since the `when` has no else.
                        ToastManager.success("缓存已清理")
                    }
                }
            }

            // System entries card
            SystemCard(onItemClick = { key ->
                when (key) {
                    "update" -> scope.launch {
                        // "检查更新" button: manual update check.
                        AppUpdateManager.checkManually()
                    }
                    "logout" -> showLogout = true
                }
            }, onFeedbackClick = {
                FeedbackLogger.addBreadcrumb("nav", "open_profile_feedback")
                showFeedback = true
            })
        }
    }

    // Sign-out, cache clear and navigation reset run in that order inside one coroutine;
    // `showLogout` is cleared first, so the dialog closes before sign-out completes.
    if (showLogout) ConfirmDialog("确定退出登录？", "退出后需要重新登录才能继续使用当前账号。",
        onConfirm = { showLogout = false; scope.launch { SessionManager.signOut(); BookGridCache.clear(); Router.resetAll() } },
        onDismiss = { showLogout = false })

    // "删除账号" confirmation: on confirm, sign out locally, clear the grid cache and
    // reset navigation.
    if (showDeleteAccount) {
        // Unlike logout, `onDeleted` runs the same three steps directly in the callback rather
        // than in a launched coroutine, and `phone` may be null when no user info is loaded.
        DeleteAccountDialog(
            phone = userInfo?.phone,
            onDismiss = { showDeleteAccount = false },
            onDeleted = {
                showDeleteAccount = false
                SessionManager.signOut()
                BookGridCache.clear()
                Router.resetAll()
            }
        )
    }

    // Selecting a tab in the redemption center switches to the Read tab and requests the
    // matching sub-tab via [AppState.pendingTargetReadTab].
    if (showRedemption) RedemptionCenterDialog(
        onDismiss = { showRedemption = false },
        onSelectTab = { tab ->
            showRedemption = false
            state.setPendingTargetReadTab(tab)
            state.selectTab(AppState.Tab.Read)
        }
    )
    // Each remaining dialog stays composed only while its flag is true, and its dismiss callback
    // is the only place shown here that clears that flag.
    if (showFeedback) FeedbackDialog(
        scene = FeedbackScene.GENERAL,
        onDismiss = { showFeedback = false }
    )
    // `ChangePasswordDialog` receives only `onDismiss`, so any outcome inside it closes it through
    // that same callback.
    if (showPassword) ChangePasswordDialog(onDismiss = { showPassword = false })
    // `ContactQRDialog` likewise closes only by clearing `showContactQR` through `onDismiss`.
    if (showContactQR) ContactQRDialog(onDismiss = { showContactQR = false })
}

/**
 * `AlertDialog` does not close itself, so the caller's `onConfirm` must clear its own flag; back
 * presses, outside taps and the cancel button all route to `onDismiss`.
 */
@Composable
private fun ConfirmDialog(title: String, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Text(message) }
    )
}

// Profile components

private data class FuncItem(val key: String, val label: String, val iconRes: Int)

/**
 * Tiles of the function grid, in display order. The keys are dispatched by the click
 * handler in [ProfileScreen].
 */
private val functionItems = listOf(
    FuncItem("studyAchieve", "学习成就", R.drawable.profile_achievement),
    FuncItem("myWorks", "我的作品", R.drawable.profile_works),
    FuncItem("usageReport", "最近播放", R.drawable.profile_recent),
    FuncItem("kefu", "联系客服", R.drawable.profile_kefu),
    FuncItem("cache", "清理缓存", R.drawable.profile_cache),
    FuncItem("agreement", "用户协议", R.drawable.profile_agreement),
    FuncItem("privacy", "隐私协议", R.drawable.profile_privacy),
    FuncItem("device", "设备管理", R.drawable.profile_device),
    FuncItem("password", "修改密码", R.drawable.profile_password),
    FuncItem("delete", "删除账号", R.drawable.profile_delete),
)

/** Rows of the system card: 检查更新 + 退出登录.
 *
 * "意见反馈" is not part of this list; it is a separate row at the top of [SystemCard]. */
private data class SystemItem(val key: String, val label: String, val iconRes: Int, val danger: Boolean = false)

/**
 * List order is render order; `danger = true` rows get red text, and dividers are drawn only
 * between rows, not after the last one.
 */
private val systemItems = listOf(
    SystemItem("update", "检查更新", R.drawable.profile_update),
    SystemItem("logout", "退出登录", R.drawable.profile_logout, danger = true),
)

// User card

@Composable
private fun UserCard(
    nickname: String,
    avatarUrl: String?,
    phone: String?,
    studyDays: Int?,
    activeRoleCodes: List<String>,
    validityText: String?,
    onEdit: () -> Unit,
    onMemberClick: () -> Unit,
    onPhoneClick: () -> Unit
) {
    /**
     * The whole card opens profile editing, but the inner clickable member pill and phone text
     * handle their own taps, so tapping them does not also trigger `onEdit`.
     */
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).clickable { onEdit() }) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Empty URLs are turned into null so Coil shows the fallback drawable instead of
            // loading an empty model; the placeholder covers loading and the error drawable covers
            // failures.
            AsyncImage(
                model = avatarUrl?.takeIf { it.isNotEmpty() }, contentDescription = null, modifier = Modifier.size(56.dp).clip(CircleShape), contentScale = ContentScale.Crop,
                placeholder = painterResource(R.drawable.profile_default_avatar),
                error = painterResource(R.drawable.profile_default_avatar),
                fallback = painterResource(R.drawable.profile_default_avatar)
            )
            // With `weight(1f)` the text column takes whatever width remains after the 56.dp
            // avatar and the 16.dp gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // The study-day text keeps an 8.dp gap after the nickname.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Unweighted siblings are measured first, so the study-day text keeps its full
                    // width and a long nickname is ellipsized instead.
                    Text(nickname, modifier = Modifier.weight(1f), color = Color(0xFF333333), fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // This text is omitted when there is no user info or `registrationStudyDays()`
                    // returns null.
                    studyDays?.let { Text("已学习 $it 天", modifier = Modifier.padding(start = 8.dp), color = Color.Black, fontSize = 13.sp, maxLines = 1) }
                }
                MemberStatusRow(
                    activeRoles = activeRoleCodes,
                    validityText = validityText,
                    onClick = onMemberClick
                )
                // The phone line is omitted for both null and empty phone values.
                phone?.takeIf { it.isNotEmpty() }?.let { Text("手机：$it", color = Color(0xFF666666), fontSize = 13.sp, modifier = Modifier.clickable { onPhoneClick() }) }
            }
        }
    }
}

/**
 * With no active roles it shows a clickable grey capsule; with roles, the `FlowRow` has no click
 * handler, so a tap there falls through to the enclosing card's edit action.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemberStatusRow(activeRoles: List<String>, validityText: String?, onClick: () -> Unit) {
    if (activeRoles.isEmpty()) {
        // The 999.dp corner radius is clamped to half the height, giving a capsule whatever the
        // text length.
        Box(modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFFF0F0F0)).clickable { onClick() }.padding(horizontal = 10.dp, vertical = 3.dp), contentAlignment = Alignment.TopStart) {
            Text("未开通会员 ›", color = Color(0xFF999999), fontSize = 10.sp)
        }
    } else {
        // Active roles as badges, followed by the validity text
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each code is looked up in `roleLabelMap`; for example "courseIpa" shows "音标", while
            // a code absent from the map is shown as the raw code itself.
            activeRoles.forEach { role ->
                RoleBadge(roleLabelMap[role] ?: role)
            }
            // Validity text is the last flow item, so it wraps to a new line after the badges when
            // the row runs out of width.
            validityText?.let {
                Text(it, modifier = Modifier.padding(top = 3.dp), color = Color(0xFFAAAAAA), fontSize = 11.sp)
            }
        }
    }
}

/**
 * Draws one capsule badge with a warm gradient; the text is limited to one line and does not
 * ellipsize.
 */
@Composable
private fun RoleBadge(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Brush.linearGradient(colors = listOf(Color(0xFFFFDE86), Color(0xFFFFB16D))))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = Color(0xFF7A4A10), fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Keys are matched exactly against role codes, case included, and this includes the key that
 * contains a space.
 */
private val roleLabelMap = mapOf(
    "listenRead" to "听读",
    "animation" to "动画趣配音",
    "word" to "单词",
    "course" to "课程",
    "gift" to "赠送",
    "courseXcept" to "新概念",
    "courseIpa" to "音标",
    "coursePhonics" to "拼读",
    "animationCourse" to "动画精讲",
    "RAZ course" to "RAZ精讲课",
)

// Shortcuts

@Composable
private fun ShortcutActionsRow(onRedeem: () -> Unit, state: AppState = viewModel()) {
    // `appFeatures.showActivationCode` drives the 已购·已开通 / 去学习 label.
    val appFeatures by SessionManager.appFeatures.collectAsState()
    // `ProfileScreen` composes this row only when `showActivationCode` is true, so from there the
    // first label is the one shown; the row collects `appFeatures` itself rather than taking the
    // flag as a parameter.
    val leftLabel = if (appFeatures.showActivationCode) "已购·已开通" else "去学习"

    // Both pills take `weight(1f)`, so they split the width equally after the 6.dp gap.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Left pill switches to the Read tab.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0xFFECECEC))
                .clickable { state.selectTab(AppState.Tab.Read) }
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(leftLabel, color = Color(0xFF4A4A4A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // Right pill opens the redemption center.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(7.dp))
                .background(Brush.horizontalGradient(listOf(Color(0xFF6F81FF), Color(0xFF5F75F5))))
                .clickable { onRedeem() }
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("兑换中心", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Function card

@Composable
private fun FuncCard(onItemClick: (String) -> Unit) {
    // Lays out `functionItems` as a grid of equal-width tiles, each reporting its key to
    // `onItemClick`.
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            // 4-col on compact, 6-col medium, 8-col expanded; items are chunked into rows.
            val cols = adaptiveColumns(4, 6, 8)
            // With the 10 items: at 4 columns the rows hold 4, 4 and 2 with 2 spacers; at 6 they
            // hold 6 and 4 with 2 spacers; at 8 they hold 8 and 2 with 6 spacers.
            functionItems.chunked(cols).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Every tile takes `weight(1f)`, so a tile's width is the row width divided by
                    // `cols` once the trailing spacers are counted.
                    row.forEach { item ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onItemClick(item.key) },
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Image(painter = painterResource(item.iconRes), contentDescription = item.label, modifier = Modifier.size(32.dp))
                            Text(item.label, color = Color(0xFF333333), fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                        }
                    }
                    // Placeholder spacers keep partial rows at the same column widths.
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// System card (意见反馈 + 检查更新 + 退出登录)

@Composable
private fun SystemCard(onItemClick: (String) -> Unit, onFeedbackClick: () -> Unit) {
    // The feedback row sits above the `systemItems` rows and reports through its own
    // `onFeedbackClick` callback instead of a string key.
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // "意见反馈" row with the Material Info icon.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onFeedbackClick() }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = "意见反馈",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF4A8CFF),
            )
            Text("意见反馈", modifier = Modifier.weight(1f), color = Color(0xFF333333), fontSize = 15.sp)
            Text("›", color = Color(0xFFCCCCCC), fontSize = 18.sp)
        }
        // The 16.dp start inset leaves a gap before each divider at the left edge.
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Theme.separator)
        systemItems.forEachIndexed { i, item ->
            Row(modifier = Modifier.fillMaxWidth().clickable { onItemClick(item.key) }.padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(item.iconRes), contentDescription = item.label, modifier = Modifier.size(24.dp))
                Text(item.label, modifier = Modifier.weight(1f), color = if (item.danger) Color(0xFFE20003) else Color(0xFF333333), fontSize = 15.sp)
                Text("›", color = Color(0xFFCCCCCC), fontSize = 18.sp)
            }
            // With the two system items, a divider is drawn after index 0 only, since `i < 1`
            // fails for the last row.
            if (i < systemItems.size - 1) HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Theme.separator)
        }
    }
}

/*
 * Loads the account's logged-in devices from AuthRepository and shows them under a fixed header
 * and capacity bar, with a pull-to-refresh list and a confirm-then-kick flow for forcing a device
 * offline. All screen state lives in remembered Compose state inside DeviceManagementScreen.
 * loadDevices and the kick handler share a generation counter, so a list response that arrives
 * after a newer load or a completed kick is thrown away. A kick runs through KickConfirmDialog:
 * operatingGuid makes the matching DeviceRow show a spinner, then the screen either signs out or
 * drops the device locally. isCurrentDevice and friendlyLoadError are shared by the list, the
 * dialog and error handling.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.DeviceInfoItem
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.data.net.UnauthorizedException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Screen entry point. Its state is remembered per composition, so leaving and re-entering the
 * screen resets it and runs a fresh load. Every network call goes through the local loadDevices or
 * the dialog's confirm handler.
 */
@Composable
fun DeviceManagementScreen() {
    // Coroutines launched from retry, pull-to-refresh and kick confirmation are tied to this
    // composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Kept as a State rather than unwrapped with by, so the kick coroutine reads userInfo.value
    // when it runs, not the value captured at composition.
    val userInfo = SessionManager.userInfo.collectAsState()

    var devices by remember { mutableStateOf<List<DeviceInfoItem>>(emptyList()) }
    // Shown until the server answers, and used again whenever a response carries a null
    // maxDevices.
    var maxDevices by remember { mutableStateOf(5) }
    // Starts true so the first frame shows the spinner before the LaunchedEffect load has even
    // begun.
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Guid of the device whose kick is in flight. DeviceRow compares against it to swap its button
    // for a spinner. Only one value is held, and the kick's finally block resets it to null.
    var operatingGuid by remember { mutableStateOf<String?>(null) }
    // A non-null value is what opens KickConfirmDialog. Tapping a row's button only sets this; no
    // request is sent until the dialog is confirmed.
    var kickTarget by remember { mutableStateOf<DeviceInfoItem?>(null) }
    // Kept apart from isLoading so a pull-to-refresh keeps the current list on screen instead of
    // swapping in the full-screen spinner.
    var isRefreshing by remember { mutableStateOf(false) }

    // 用列表 generation 丢弃过期结果。
    var listGeneration by remember { mutableStateOf(0L) }

    // Each call bumps listGeneration and remembers its own value; after the suspend point it
    // applies results only if no other load or kick has bumped the counter since. Example: load A
    // takes generation 1, a refresh B takes 2, and A returns after B, so 1 != 2 and A's data is
    // dropped. showLoading picks the feedback style: a full-screen spinner and error panel, or a
    // silent update with a toast on failure.
    suspend fun loadDevices(showLoading: Boolean = true) {
        listGeneration += 1
        val generation = listGeneration
        if (showLoading) {
            isLoading = true
            loadError = null
        }
        try {
            val data = AuthRepository.deviceList()
            if (generation != listGeneration) {
                // A superseded call still clears the isLoading flag it raised before returning.
                if (showLoading) isLoading = false
                return
            }
            // A null device list becomes empty, which sends the body to the "no devices" branch
            // and hides the capacity card.
            devices = data.devices ?: emptyList()
            maxDevices = data.maxDevices ?: 5
            // Cleared on every successful apply, so a silent refresh also removes an error panel
            // left by an earlier failed load.
            loadError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A stale failure is ignored the same way a stale success is, so an old error can't
            // cover a newer result.
            if (generation != listGeneration) {
                if (showLoading) isLoading = false
                return
            }
            val message = friendlyLoadError(e)
            // A foreground load replaces the body with the retry panel. A background refresh keeps
            // the list it already has and only raises a toast.
            if (showLoading) loadError = message else ToastManager.error(message)
        }
        // Reached after a success or a handled failure. Cancellation leaves before this line.
        if (showLoading) isLoading = false
    }

    // The Unit key means the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadDevices() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F7FB)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 固定头部
            WarmHeader(
                title = "设备管理",
                icon = Icons.Filled.PhoneIphone,
                height = 200.dp,
                subtitle = "在这里查看并管理已登录的设备",
            )

            // 容量信息(固定在头部下方,不随列表滚动)
            if (devices.isNotEmpty()) {
                // maxOf(1, …) avoids dividing by zero if the server reports 0, and the cap keeps
                // the bar inside its track when over the limit. Example: 3 of 5 gives 0.6; 7 of 5
                // gives 1.4, capped to 1.
                val progress = (devices.size.toFloat() / maxOf(1, maxDevices)).coerceAtMost(1f)
                // True already at exactly the limit (5 of 5), which turns the bar to the danger
                // gradient.
                val isFull = devices.size >= maxDevices
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 14.dp)
                        .shadow(
                            elevation = Theme.cardShadowRadius,
                            shape = RoundedCornerShape(Theme.radiusMedium),
                            ambientColor = Theme.cardShadowColor,
                            spotColor = Theme.cardShadowColor,
                        )
                        .clip(RoundedCornerShape(Theme.radiusMedium))
                        .background(Theme.cardBackground)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Faint full-width track; the inner Box draws the filled part over it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Theme.primary.copy(alpha = 0.08f)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // fillMaxWidth(progress) sizes the fill as a fraction of the track, so 0.6
                        // covers 60% of it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress)
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(
                                    if (isFull) Brush.horizontalGradient(listOf(Theme.danger, Color(0xFFFF7A7A)))
                                    else Brush.horizontalGradient(listOf(Theme.primary, Theme.primaryLight)),
                                ),
                        )
                    }
                    Text(
                        text = "已登录 ${devices.size} / $maxDevices 台",
                        color = Color(0xFF888888),
                        fontSize = 12.sp,
                    )
                }
            }

            // 自适应高度的主体
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Branch order matters: a running foreground load hides everything, then an error,
                // then the empty state, and only then the list. A silent refresh never sets
                // loadError, so it can't reach the error branch.
                when {
                    isLoading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Theme.primary)
                        }
                    }
                    loadError != null -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = Theme.primaryLight,
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                text = loadError ?: "",
                                color = Theme.textSecondary,
                                fontSize = 13.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(Theme.radiusPill))
                                    .background(Theme.primary)
                                    .clickable { scope.launch { loadDevices() } }
                                    .padding(horizontal = 20.dp, vertical = 8.dp),
                            ) {
                                Text("重新加载", color = Color.White, fontSize = 13.sp)
                            }
                        }
                    }
                    // Shown when a successful load returned no devices. The capacity card above is
                    // hidden in this state too.
                    devices.isEmpty() -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Smartphone,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                                tint = Color.Gray.copy(alpha = 0.4f),
                            )
                            Spacer(Modifier.height(10.dp))
                            Text("暂无登录设备", color = Theme.textSecondary, fontSize = 13.sp)
                        }
                    }
                    else -> {
                        // PullToRefreshBox 内渲染设备列表;头部固定在外,只有列表区域可下拉刷新。
                        PullToRefreshBox(
                            isRefreshing = isRefreshing,
                            onRefresh = {
                                scope.launch {
                                    // The refresh indicator is driven by this flag rather than by
                                    // isLoading, so the list stays visible during the pull.
                                    isRefreshing = true
                                    try {
                                        // 不关闭全屏 loading 状态,仅刷新列表内容
                                        loadDevices(showLoading = false)
                                    } finally {
                                        // Runs in finally, so the indicator also stops when the
                                        // load fails or is cancelled.
                                        isRefreshing = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // The current-device check looks at the whole list for each row,
                                // because the fallback rule compares login times across all
                                // devices.
                                items(devices) { item ->
                                    val iscurrent = isCurrentDevice(devices, item)
                                    // The spinner shows only for the row whose guid matches
                                    // operatingGuid. The callback just opens the confirmation
                                    // dialog.
                                    DeviceRow(item, iscurrent, operatingGuid == item.guid) { kickTarget = item }
                                }
                            }
                        }
                    }
                }
            }

            // 底部说明
            Text(
                text = "同账号最多 ${maxDevices} 台设备同时登录",
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(vertical = 16.dp),
                color = Color(0xFFB0B0B0),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // Copied to a local val so it can be smart-cast to non-null; kickTarget is a delegated var and
    // can't be.
    val kickItem = kickTarget
    if (kickItem != null) {
        // Worked out at composition and captured by onConfirm, which uses it to choose between
        // signing out and removing the row locally.
        val isCurrent = isCurrentDevice(devices, kickItem)
        val deviceName = kickItem.deviceInfo ?: "未知设备"
        KickConfirmDialog(
            deviceName = deviceName,
            isCurrent = isCurrent,
            onDismiss = { kickTarget = null },
            onConfirm = {
                kickTarget = null
                operatingGuid = kickItem.guid
                scope.launch {
                    try {
                        // A null user or device guid is sent as an empty string.
                        AuthRepository.kickDevice(userInfo.value?.guid ?: "", kickItem.guid ?: "")
                        // Kicking your own device while signed in ends the session. Every other
                        // success only edits the local list.
                        if (isCurrent && userInfo.value != null) {
                            SessionManager.signOut()
                        } else {
                            // The bump makes any list request started before the kick drop its
                            // result, so a response taken before the kick can't bring the removed
                            // device back.
                            listGeneration += 1
                            // Matches on guid, so if the kicked item has a null guid, every device
                            // with a null guid is removed.
                            devices = devices.filter { it.guid != kickItem.guid }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Kick failures always appear as a toast, using the same message mapping
                        // as list loads.
                        ToastManager.error(friendlyLoadError(e))
                    } finally {
                        // Clears the row spinner after success, failure or cancellation.
                        operatingGuid = null
                    }
                }
            },
        )
    }
}

/**
 * An explicit isCurrent flag on the item decides the answer. If any device carries a flag but this
 * one doesn't, it is not current. Only when no device has a flag does the device with the greatest
 * loginTime count as this one. The times are compared as strings, which follows time order for
 * fixed-width "yyyy-MM-dd HH:mm:ss" text; a null time counts as "" and sorts lowest.
 */
internal fun isCurrentDevice(devices: List<DeviceInfoItem>, item: DeviceInfoItem): Boolean {
    item.isCurrent?.let { return it }
    if (devices.any { it.isCurrent != null }) return false
    // 无标记时把最近登录的设备视为本机
    val latest = devices.maxByOrNull { it.loginTime ?: "" } ?: return false
    // Compared by guid, so two items that both have a null guid count as equal here.
    return item.guid == latest.guid
}

/**
 * A message is passed through only from ApiException or UnauthorizedException, and only if it is
 * not blank. Any other exception type, or a blank message, falls back to the generic network text.
 */
internal fun friendlyLoadError(e: Exception): String =
    (e as? ApiException)?.message?.takeIf { it.isNotBlank() }
        ?: (e as? UnauthorizedException)?.message?.takeIf { it.isNotBlank() }
        ?: "网络不稳定，请稍后重试"

// ==================== 下线确认弹窗 ====================

@Composable
private fun KickConfirmDialog(
    deviceName: String,
    isCurrent: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, which clears kickTarget just like the
    // cancel button.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Theme.radiusLarge))
                .background(Theme.cardBackground)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 标题区
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Round, faintly tinted badge behind the logout icon.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Theme.danger.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Theme.danger,
                    )
                }
                // Dialog title; the description below switches its wording on isCurrent to warn
                // that kicking this device logs you out.
                Text(
                    text = "强制下线",
                    fontSize = 17.sp,
                    color = Theme.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            }

            // 描述
            Text(
                text = if (isCurrent) {
                    "「$deviceName」是当前设备，下线后会立即退出登录，需要重新输入账号密码登录。确定下线吗?"
                } else {
                    "确定要将「$deviceName」踢下线吗?"
                },
                fontSize = 13.sp,
                color = Theme.textSecondary,
                lineHeight = 19.sp,
            )

            // 按钮行
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 取消
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xFFF5F5F5))
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    // Cancel only dismisses and sends no request.
                    Text("取消", fontSize = 15.sp, color = Theme.textSecondary)
                }

                // 确认下线
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Theme.danger)
                        .clickable { onConfirm() },
                    contentAlignment = Alignment.Center,
                ) {
                    // Confirm goes to the screen's onConfirm, which closes the dialog before the
                    // kick request starts.
                    Text(
                        text = "下线",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                }
            }
        }
    }
}

// ==================== 设备行 ====================

@Composable
internal fun DeviceRow(
    item: DeviceInfoItem,
    isCurrent: Boolean,
    isKicking: Boolean,
    onKick: () -> Unit,
) {
    // The fallback name also feeds the platform check, and since it has none of the iOS keywords,
    // unnamed devices show as Android.
    val deviceName = item.deviceInfo ?: "未知设备"
    // One flag drives the icon, the tile gradient and the platform tag, so all three always agree.
    val isIos = isIosDevice(deviceName)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = Theme.cardShadowRadius,
                shape = RoundedCornerShape(Theme.radiusMedium),
                ambientColor = Theme.cardShadowColor,
                spotColor = Theme.cardShadowColor,
            )
            .clip(RoundedCornerShape(Theme.radiusMedium))
            .background(Theme.cardBackground)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 左侧图标
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (isIos) Brush.linearGradient(listOf(Color(0xFF1C1C1E), Color(0xFF3A3A3C)))
                    else Brush.linearGradient(listOf(Color(0xFF3DDC84), Color(0xFF2CB86C)))
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isIos) Icons.Filled.PhoneIphone else Icons.Filled.Smartphone,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }

        // 中间信息
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the
                // tags stay visible, while a short name takes only the space it needs.
                Text(
                    text = deviceName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                PlatformTag(isIos)
                // The "本机" badge appears only when isCurrentDevice said so for this row.
                if (isCurrent) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Theme.primary)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text("本机", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // A missing login time becomes "", which formatLoginTime shows as the unknown-time
            // text.
            Text(
                text = "上次登录:${formatLoginTime(item.loginTime ?: "")}",
                color = Theme.textTertiary,
                fontSize = 12.sp,
            )
        }

        // 下线
        if (isKicking) {
            // While this row's kick is in flight, the spinner replaces the button, so it can't be
            // tapped twice.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Theme.danger,
                strokeWidth = 2.dp,
            )
        } else {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Theme.radiusSmall))
                    .background(Theme.danger.copy(alpha = 0.08f))
                    .clickable { onKick() }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text(
                    "下线",
                    color = Theme.danger,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

// ==================== 平台小标签 ====================

@Composable
private fun PlatformTag(isIos: Boolean) {
    // Compact platform tag using the same colours as the row icon tile.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(
                if (isIos) Color(0xFF1C1C1E).copy(alpha = 0.08f)
                else Color(0xFF3DDC84).copy(alpha = 0.12f),
            )
            .padding(horizontal = 6.dp, vertical = 1.dp),
    ) {
        Text(
            text = if (isIos) "iOS" else "Android",
            color = if (isIos) Color(0xFF1C1C1E) else Color(0xFF2CB86C),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ==================== 辅助函数 ====================

private fun isIosDevice(info: String): Boolean {
    // The match ignores case because the text is lowercased before the substring checks.
    val lower = info.lowercase()
    // Plain substring tests: "iPhone 15 Pro" → "iphone 15 pro" contains "iphone" → true, and
    // "Pixel 8" → false. Any text containing "mac" or "ios" anywhere also counts.
    return "apple" in lower || "iphone" in lower || "ipad" in lower || "ios" in lower || "mac" in lower
}

/**
 * Drops the seconds from a "yyyy-MM-dd HH:mm:ss" value; an input ending "08:30:45" comes back
 * ending "08:30". Text that doesn't parse is returned unchanged.
 */
private fun formatLoginTime(raw: String): String {
    if (raw.isEmpty()) return "未知时间"
    return try {
        // Both formatters are local because SimpleDateFormat keeps mutable state. Both use the
        // default time zone, so the hour isn't shifted.
        val input = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // parse(String) reads from the start and may ignore trailing text, so a value with extra
        // characters after the seconds still formats.
        val date = input.parse(raw)
        val output = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // A failed parse throws ParseException instead of returning null; the catch handles it
        // either way.
        output.format(date!!)
    } catch (_: Throwable) {
        // Any failure falls back to showing the server's raw string.
        raw
    }
}

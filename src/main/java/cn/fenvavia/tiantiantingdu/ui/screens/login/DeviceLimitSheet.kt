/*
 * Shows a full-height bottom sheet that lists the devices signed in to the account when a login
 * hits the device limit, and lets the user sign one out. Tapping a row's button only records that
 * device in pendingKick, which opens a confirmation dialog. Confirming sets kickingGuid and
 * launches vm.kickAndRelogin in the composition's coroutine scope. Success closes the sheet;
 * failure raises a dialog whose only button also closes it. kickingGuid is shared between the list
 * and the dialog: it puts the spinner on the matching row and blocks a second kick while one is
 * running.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.data.DeviceLimitDevice
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun DeviceLimitSheet(
    vm: LoginViewModel,
    devices: List<DeviceLimitDevice>,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Guid of the device whose kick is in flight, or null when idle. The confirm handler returns
    // early while it is non-null, so at most one kick runs at a time.
    var kickingGuid by remember { mutableStateOf<String?>(null) }
    // Non-null while the confirmation dialog is open. Confirm, cancel and an outside dismissal all
    // reset it to null.
    var pendingKick by remember { mutableStateOf<DeviceLimitDevice?>(null) }
    var showRetryFailed by remember { mutableStateOf(false) }
    // skipPartiallyExpanded opens the sheet straight to full height, which suits the fillMaxHeight
    // column inside it.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe-down or a scrim tap calls onDismiss, just as the header's cancel text does.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = Theme.radiusLarge,
            topEnd = Theme.radiusLarge,
            bottomStart = 0.dp,
            bottomEnd = 0.dp,
        ),
        containerColor = Theme.background,
        dragHandle = null,
    ) {
        Column(modifier = Modifier.fillMaxHeight().statusBarsPadding()) {
            Box(
                modifier = Modifier.fillMaxWidth().height(44.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Aligned to the start edge inside a Box that centers its content, so the title
                // declared next stays centered while this text sits on the left.
                Text(
                    "取消",
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp).clickable(onClick = onDismiss),
                    color = Theme.primary,
                    fontSize = 17.sp,
                )
                Text("设备管理", color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("设备数量已达上限", color = Theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("请选择一台设备下线后，重新登录", color = Theme.textSecondary, fontSize = 12.sp)
            }

            Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
                // The count is shown against a fixed limit of five; three devices read as "3 / 5".
                Text(
                    "已登录 ${devices.size} / 5 台",
                    color = Theme.textSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                // The fraction is devices.size / 5f, so three devices give 0.6 and five fill the
                // bar at 1.0.
                LinearProgressIndicator(
                    progress = { devices.size / 5f },
                    modifier = Modifier.fillMaxWidth(),
                    color = androidx.compose.ui.graphics.Color.Red,
                )
            }

            // weight(1f) lets the list take the height left between the header block and the
            // footer note, keeping the note at the bottom while the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by guid so each row's state follows its device if the list
                // changes; guids must be unique because LazyColumn rejects duplicate keys.
                items(devices.size, key = { devices[it].guid }) { i ->
                    DeviceRow(
                        device = devices[i],
                        loading = kickingGuid == devices[i].guid,
                        onKick = { pendingKick = devices[i] },
                    )
                }
            }

            Text(
                "同账号最多 5 台设备同时登录",
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                textAlign = TextAlign.Center,
                color = Theme.textTertiary,
                fontSize = 11.sp,
            )
        }
    }

    // Shown whenever a device is pending. On confirm, the device is captured and pendingKick is
    // cleared first, so the dialog closes even when the early return fires because another kick is
    // still running.
    pendingKick?.let { device ->
        AlertDialog(
            onDismissRequest = { pendingKick = null },
            title = { Text("确认踢出") },
            text = { Text("确定要将\"${device.deviceInfo}\"踢下线吗？") },
            confirmButton = {
                TextButton(onClick = {
                    val target = device
                    pendingKick = null
                    if (kickingGuid != null) return@TextButton
                    kickingGuid = target.guid
                    scope.launch {
                        // Suspends until kickAndRelogin returns its Result. kickingGuid is cleared
                        // before branching, so the row spinner stops on both success and failure.
                        val result = vm.kickAndRelogin(target.guid)
                        kickingGuid = null
                        when {
                            // Success closes the whole sheet; any failure keeps it open and shows
                            // the retry-failed dialog.
                            result.isSuccess -> onDismiss()
                            else -> showRetryFailed = true
                        }
                    }
                }) { Text("确定", color = androidx.compose.ui.graphics.Color.Red) }
            },
            dismissButton = { TextButton(onClick = { pendingKick = null }) { Text("取消") } },
        )
    }

    if (showRetryFailed) {
        // The empty onDismissRequest ignores outside taps and back presses, so the user must press
        // the button, which both hides this dialog and closes the sheet.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("操作失败") },
            text = { Text("踢出设备后重试登录失败，请稍后再试") },
            confirmButton = {
                TextButton(onClick = { showRetryFailed = false; onDismiss() }) { Text("好") }
            },
        )
    }
}

/**
 * Draws one device as a card: an icon chosen from its description, its name, the formatted login
 * time, and a red kick button.
 */
@Composable
internal fun DeviceRow(
    device: DeviceLimitDevice,
    loading: Boolean,
    onKick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Theme.cardBackground, RoundedCornerShape(Theme.radiusMedium))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Theme.fieldBackground, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = deviceIcon(device.deviceInfo),
                contentDescription = null,
                tint = Theme.textSecondary,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(device.deviceInfo, color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(formatLoginTime(device.loginTime), color = Theme.textTertiary, fontSize = 11.sp)
        }
        // The button stops taking clicks while this row's kick is loading and shows a spinner in
        // place of its label. Other rows stay clickable, but the sheet's confirm guard still
        // refuses a second kick.
        Box(
            modifier = Modifier
                .background(androidx.compose.ui.graphics.Color(0xFFE53E3E), RoundedCornerShape(Theme.radiusPill))
                .clickable(enabled = !loading, onClick = onKick)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = androidx.compose.ui.graphics.Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("下线", color = androidx.compose.ui.graphics.Color.White, fontSize = 12.sp)
            }
        }
    }
}

/**
 * An empty input returns the unknown-time label. Otherwise the text is parsed with the seconds
 * pattern and re-printed without seconds. A null parse result or a thrown exception falls back to
 * the raw text behind the same "last login" prefix.
 */
private fun formatLoginTime(raw: String): String {
    if (raw.isEmpty()) return "未知时间"
    return try {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between calls.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val date: Date = fmt.parse(raw) ?: return "上次登录: $raw"
        "上次登录: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date)}"
    } catch (e: Exception) {
        "上次登录: $raw"
    }
}

/**
 * Matches lowercase substrings of the description. Apple terms are checked first, so text that
 * contains both "ios" and "android" gets the iPhone icon. Unmatched text also falls back to
 * PhoneIphone, so Smartphone appears only when an Android or brand keyword is present and no Apple
 * term is.
 */
private fun deviceIcon(info: String): ImageVector {
    val s = info.lowercase()
    return when {
        s.contains("apple") || s.contains("iphone") || s.contains("ipad") || s.contains("ios") -> Icons.Filled.PhoneIphone
        s.contains("android") || s.contains("huawei") || s.contains("xiaomi") || s.contains("oppo") || s.contains("vivo") -> Icons.Filled.Smartphone
        else -> Icons.Filled.PhoneIphone
    }
}

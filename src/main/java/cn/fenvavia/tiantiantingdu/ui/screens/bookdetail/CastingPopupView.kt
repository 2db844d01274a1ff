/*
 * Shows a casting panel whose state all comes from CastingManager flows, so every change there
 * recomposes the panel. A device search starts once when the panel enters composition, and the
 * effect's result is disposed when the panel leaves. The panel shows the file name or title, a
 * notice for a fallback source, subtitle chips, casting status with a stop action, any error,
 * search status and a device list. Tapping a device starts casting `videoUrl`, and the panel
 * closes only when that call reports success. The subtitle choice is hoisted: the chips only
 * report a tap, and the caller passes the new mode back in.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 投屏选设备面板：打开即搜索局域网里的电视，点选设备把 [videoUrl]（标题 [title]）投过去，成功后关闭；
 * 投屏中可停止投屏。关闭面板时释放引擎（见 [CastingPopupViewDisposable]）。
 */
@Composable
fun CastingPopupView(
    title: String,
    videoUrl: String,
    fileName: String?,
    isFallback: Boolean,
    subtitleMode: VideoSubtitleMode,
    onSubtitleModeChange: (VideoSubtitleMode) -> Unit,
    onClose: () -> Unit,
) {
    // Each value is a collected StateFlow, so the panel redraws whenever CastingManager changes
    // it, including changes made while another screen is in front.
    val devices by CastingManager.devices.collectAsState()
    val isSearching by CastingManager.isSearching.collectAsState()
    val searchInfo by CastingManager.searchInfo.collectAsState()
    val isCasting by CastingManager.isCasting.collectAsState()
    val isConnecting by CastingManager.isConnecting.collectAsState()
    val castError by CastingManager.castError.collectAsState()
    val deviceName by CastingManager.currentDeviceName.collectAsState()

    // Keyed on Unit, so the search runs once per entry into composition and not on every
    // recomposition. The returned result's dispose runs when the panel is removed.
    DisposableEffect(Unit) {
        CastingManager.search()
        CastingPopupViewDisposable()
    }

    Column(
        modifier = Modifier.fillMaxWidth().background(Theme.background).padding(Theme.spacingL),
        verticalArrangement = Arrangement.spacedBy(Theme.spacingM),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("投屏", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Theme.textPrimary)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.Close, "关闭", tint = Theme.textSecondary,
                modifier = Modifier.size(22.dp).clickable { onClose() })
        }
        // The file name is shown when one is given, and the title only when `fileName` is null.
        Text(fileName ?: title, fontSize = 13.sp, color = Theme.textSecondary)
        if (isFallback) {
            Text("当前为备用片源", fontSize = 12.sp, color = Theme.textTertiary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Theme.spacingS)) {
            // One chip per enum entry, in declaration order. The highlight follows the
            // `subtitleMode` argument, so a tap changes nothing visible until the caller passes
            // the new mode back.
            VideoSubtitleMode.entries.forEach { mode ->
                val selected = mode == subtitleMode
                Text(
                    mode.label,
                    fontSize = 13.sp,
                    color = if (selected) Color.White else Theme.textPrimary,
                    modifier = Modifier.clip(RoundedCornerShape(Theme.radiusPill))
                        .background(if (selected) Theme.primary else Theme.fieldBackground)
                        .clickable { onSubtitleModeChange(mode) }
                        .padding(horizontal = Theme.spacingM, vertical = Theme.spacingXS),
                )
            }
        }
        // A null device name shows as an empty string after the colon rather than "null".
        if (isCasting) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("正在投屏：${deviceName.orEmpty()}", fontSize = 14.sp, color = Theme.textPrimary,
                    modifier = Modifier.weight(1f))
                Text("停止投屏", fontSize = 14.sp, color = Theme.danger,
                    modifier = Modifier.clickable { CastingManager.stopCasting(true) })
            }
        }
        // The error line appears only while `castError` is non-null.
        castError?.let { Text(it, fontSize = 12.sp, color = Theme.danger) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While searching, the fixed searching text wins. Otherwise `searchInfo` is shown, or
            // the default label when it is empty.
            Text(if (isSearching) "正在搜索设备…" else searchInfo.ifEmpty { "可投屏设备" },
                fontSize = 13.sp, color = Theme.textSecondary, modifier = Modifier.weight(1f))
            // The spinner replaces the retry link while searching or connecting, so a new search
            // cannot be started during either.
            if (isSearching || isConnecting) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text("重新搜索", fontSize = 13.sp, color = Theme.primary,
                    modifier = Modifier.clickable { CastingManager.search() })
            }
        }
        // Rows cannot be clicked while `isConnecting`, so a second device cannot be chosen in the
        // middle of a connection.
        devices.forEach { device ->
            Text(
                device.name,
                fontSize = 15.sp,
                color = Theme.textPrimary,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Theme.radiusSmall))
                    .background(Theme.cardBackground)
                    .clickable(enabled = !isConnecting) {
                        // Only the first callback value, success, is used. On failure the panel
                        // stays open, so `castError` can be shown.
                        CastingManager.startCasting(device, videoUrl, title) { ok, _, _ -> if (ok) onClose() }
                    }
                    .padding(Theme.spacingM),
            )
        }
    }
}
